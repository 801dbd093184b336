/*
 * Reads and writes the update record in the "update" SharedPreferences: version code, force flag
 * and APK path. CheckNewVersionService writes or clears the record. isForceUpdate decides from it
 * whether a forced update is ready, and installUpdate hands the saved APK to the package
 * installer.
 */
package com.pridatra.catchtoy.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pridatra.catchtoy.AppContext;

import java.io.File;

/**
 * Keeps the downloaded update that CheckNewVersionService recorded.
 */
public class UpdateManager {
    private static SharedPreferences preferences() {
        return AppContext.getInstance().getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    /**
     * Package-private; both the service and isForceUpdate compare server codes against this value.
     */
    static int installedVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * apply writes to disk asynchronously, but preferences() readers in the same process see the
     * new values at once.
     */
    static void recordUpdate(int versionCode, boolean force, File apk) {
        preferences().edit().putInt("version_code", versionCode).putBoolean("force", force)
                .putString("apk", apk.getPath()).apply();
    }

    /**
     * Removes all three keys, so isForceUpdate then reports false.
     */
    static void clearUpdate() {
        preferences().edit().clear().apply();
    }

    public static boolean isForceUpdate() {
        SharedPreferences preferences = preferences();
        try {
            // All three conditions must hold: forced, newer than installed, and the file still
            // present. For example, a record of 3, forced, with jiawawa-3.apk present gives true,
            // while deleting that file gives false.
            return preferences.getBoolean("force", false)
                    && preferences.getInt("version_code", 0) > installedVersionCode(AppContext.getInstance())
                    && new File(preferences.getString("apk", "")).exists();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package counts as no forced update.
            return false;
        }
    }

    public static void installUpdate(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(preferences().getString("apk", ""))),
                "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context, such as the application, start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
