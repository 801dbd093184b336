/*
 * Splash screen that decides where the app goes next. onCreate connects the WebSocket manager,
 * initialises the app context and keeps any "push_data" extra. Each onResume cancels the pending
 * step and checks permissions. If they are held, it either schedules a forced-update install after
 * one second, or loads the session and after three seconds opens MainActivity (passing push_data
 * on) or LoginActivity. mPending holds the delayed Runnable posted on mStartBg so that onPause and
 * the next onResume can cancel it.
 */
package com.pridatra.catchtoy.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pridatra.catchtoy.base.BaseActivity;
import com.pridatra.catchtoy.AppContext;
import com.pridatra.catchtoy.session.SessionManager;
import com.pridatra.catchtoy.util.Logger;
import com.pridatra.catchtoy.network.websocket.WSManager;
import com.pridatra.catchtoy.update.CheckNewVersionService;
import com.pridatra.catchtoy.update.UpdateManager;
import com.pridatra.jiawawa.R;

public class StartActivity extends BaseActivity {
    /**
     * Null when the launch intent has no extras or no "push_data" key; it is forwarded only when
     * non-empty.
     */
    String pushData;
    Runnable mPending;

    @Bind(R.id.start_bg)
    ImageView mStartBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        ButterKnife.bind(this);

        WSManager.getInstance().connect();

        AppContext.getInstance().init();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pushData = extras.getString("push_data");
        }
    }

    /**
     * Returns true only when both permissions are already held, or below API 23. Otherwise it
     * requests both and returns false, and the onResume after the grant continues the launch.
     */
    private boolean checkPermissionsAndStart() {
        boolean authorized = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED)) {
                // The update check service starts on every resume where both permissions are
                // already held.
                startService(new Intent(StartActivity.this, CheckNewVersionService.class));
            } else {
                // 120 is the request code matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 120);
                authorized = false;
            }

        } else {
            startService(new Intent(StartActivity.this, CheckNewVersionService.class));
        }
        return authorized;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 120:
                // i counts the grants before the first denial, so it equals the length only if all
                // were granted; {GRANTED, DENIED} stops at i=1 and fails. An empty result array
                // gives i=0, which equals the length, so it passes.
                int i = 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    i++;
                }
                if (i == grantResults.length) {
                    startService(new Intent(StartActivity.this, CheckNewVersionService.class));

                    // Unlike the onResume path, this skips loadSession, the forced-update check
                    // and push_data.
                    mStartBg.postDelayed(mPending = new Runnable() {
                        @Override
                        public void run() {
                            if (SessionManager.getInstance().isLoggedIn()) {
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                            } else {
                                startActivity(new Intent(StartActivity.this, LoginActivity.class));
                            }
                            StartActivity.this.finish();
                        }
                    }, 3000L);

                } else {
                    // Any denial shows a toast asking for the permissions and closes the splash.
                    Toast.makeText(getApplicationContext(), "请授予权限", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops a delayed step from an earlier resume or permission result, so only one navigation
        // is queued.
        mStartBg.removeCallbacks(mPending);
        if (checkPermissionsAndStart()) {
            // A forced update replaces the normal launch: after one second the installer is
            // started, the user is told, and the splash closes without opening another screen.
            if (UpdateManager.isForceUpdate()) {
                mStartBg.postDelayed(mPending = new Runnable() {
                    @Override
                    public void run() {
                        UpdateManager.installUpdate(StartActivity.this);

                        Toast.makeText(getApplicationContext(), "需安装新版应用", Toast.LENGTH_SHORT).show();
                        StartActivity.this.finish();
                    }
                }, 1000L);
            } else {
                // The session is loaded before the delay, so isLoggedIn reflects the stored state
                // when the Runnable runs three seconds later.
                SessionManager.getInstance().loadSession();

                mStartBg.postDelayed(mPending = new Runnable() {
                    @Override
                    public void run() {
                        if (SessionManager.getInstance().isLoggedIn()) {
                            Intent mainIntent = new Intent(StartActivity.this, MainActivity.class);
                            // The push payload is copied into the main screen's extras under the
                            // same "push_data" key.
                            if (!TextUtils.isEmpty(pushData)) {
                                Logger.info("Push data", pushData);

                                Bundle bundle = new Bundle();
                                bundle.putString("push_data", pushData);
                                mainIntent.putExtras(bundle);
                                startActivity(mainIntent);
                            } else {
                                startActivity(mainIntent);
                            }
                        } else {
                            startActivity(new Intent(StartActivity.this, LoginActivity.class));
                        }
                        StartActivity.this.finish();
                    }
                }, 3000L);
            }
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels the pending navigation; the next onResume schedules it again
        // with the full delay.
        mStartBg.removeCallbacks(mPending);
        super.onPause();
    }
}
