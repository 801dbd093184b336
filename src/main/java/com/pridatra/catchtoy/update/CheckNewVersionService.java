/*
 * Update check that runs on the IntentService worker thread. It fetches /version and compares its
 * versionCode with the installed one. It then either clears any recorded update, or downloads the
 * APK to external storage and records it through UpdateManager. Any failure is logged and leaves
 * the earlier record untouched.
 */
package com.pridatra.catchtoy.update;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridatra.catchtoy.util.Logger;
import com.pridatra.jiawawa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

/**
 * Asks the server for the newest version and downloads its APK when it is newer than this app,
 * then stops.
 */
public class CheckNewVersionService extends IntentService {
    /**
     * Used as the log tag and, through super, as the name of the worker thread.
     */
    static final String TAG = CheckNewVersionService.class.getSimpleName();

    public CheckNewVersionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            URL url = new URL(getString(R.string.server_url) + "/version");
            JsonObject version = new JsonParser().parse(new InputStreamReader(url.openStream(), "UTF-8"))
                    .getAsJsonObject();
            int versionCode = version.get("versionCode").getAsInt();
            // A server code not above the installed one clears the preferences, dropping an update
            // recorded by an earlier run; the tests rely on a server code of 1 wiping a forced 2.
            if (versionCode <= UpdateManager.installedVersionCode(this)) {
                UpdateManager.clearUpdate();
                return;
            }
            // The name carries the version, so versionCode 3 goes to jiawawa-3.apk; files of other
            // versions are left on disk.
            File apk = new File(Environment.getExternalStorageDirectory(), "jiawawa-" + versionCode + ".apk");
            InputStream in = new URL(version.get("apkUrl").getAsString()).openStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1. recordUpdate runs only after the
                // whole body is written, so an interrupted download is never recorded.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // apkUrl and force must be present: get returns null for a missing key and the call on
            // it throws an unchecked exception, which the catch does not cover.
            UpdateManager.recordUpdate(versionCode, version.get("force").getAsBoolean(), apk);
        } catch (IOException | PackageManager.NameNotFoundException e) {
            // Network, file and package-lookup failures only log, so the previous record stays as
            // it was.
            Logger.info(TAG, "version check failed: " + e.getMessage());
        }
    }
}
