/*
 * Robolectric tests of StartActivity. With both permissions granted, the screen starts the version
 * check and, after a delay, routes to LoginActivity, or to MainActivity carrying push_data when a
 * token is stored. Missing permissions are requested, and a denial finishes the screen. Launching
 * opens the WebSocket. A forced update that has been downloaded replaces routing with the package
 * installer on the next launch.
 */
package com.pridatra.catchtoy.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pridatra.catchtoy.Stand;
import com.pridatra.catchtoy.update.CheckNewVersionService;
import com.pridatra.catchtoy.update.UpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The order matters: assertArrayEquals compares the requested array with this one element by
     * element.
     */
    static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};
    Application app;

    @Before
    public void setUp() throws Exception {
        Stand.start();
        app = RuntimeEnvironment.getApplication();
    }

    StartActivity launch(Intent intent) {
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    ActivityController<StartActivity> launchAndLeave(Intent intent) {
        // Leaves the activity created and started, but paused.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().pause();
    }

    /**
     * Advances the main looper's clock by the given seconds, then expects the screen to have
     * finished and returns the activity it started.
     */
    Intent routeAfter(int seconds, StartActivity start) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertTrue(start.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchRoutesToLoginOrToMainWithPushData() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<StartActivity> start = launchAndLeave(null);
        // Two seconds pass while paused; after resume, three more must be enough to route, and
        // exactly one activity may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent route = routeAfter(3, start.resume().get());
        assertEquals(LoginActivity.class.getName(), route.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With a token stored, the route is MainActivity and carries push_data through.
        app.getSharedPreferences("session", 0).edit().putString("token", "t1").commit();
        route = routeAfter(3, launch(new Intent(app, StartActivity.class).putExtra("push_data", "room 7")));
        assertEquals(MainActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("room 7", route.getStringExtra("push_data"));
    }

    @Test
    public void missingPermissionsAreRequestedThenDenialFinishesAndGrantRoutes() {
        StartActivity denied = launch(null);
        // Without grants, the screen requests both permissions with request code 120.
        assertEquals(120, shadowOf(denied).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        // One denial among the results is enough to show the toast and finish without starting the
        // version service.
        denied.onRequestPermissionsResult(120, PERMISSIONS, new int[]{0, -1});
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("session", 0).edit().putString("token", "t1").commit();
        ActivityController<StartActivity> granted = launchAndLeave(new Intent().putExtra("push_data", "room 7"));
        // Grants are added and earlier started activities are cleared before the result arrives;
        // the grant must start CheckNewVersionService at once.
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app).clearNextStartedActivities();
        granted.get().onRequestPermissionsResult(120, PERMISSIONS, new int[]{0, 0});
        assertEquals(CheckNewVersionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Routing still waits for resume and the 3 s delay, and it keeps push_data.
        Intent route = routeAfter(3, granted.resume().get());
        assertEquals("room 7", route.getStringExtra("push_data"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchOpensTheWebSocketThatDeliversPushes() throws Exception {
        launch(null);
        // Launching alone must connect WSManager; push fails the test if the frame does not reach
        // the main thread in time.
        Stand.push("{\"action\":\"hello\"}");
    }

    void checkVersion(Intent service, int versionCode, boolean force) throws Exception {
        // Writes the version.json the server returns and a three-byte APK, then runs the service
        // with the given intent and waits until it stops itself.
        Files.write(new File(Stand.folder, "version.json").toPath(), ("{\"versionCode\":" + versionCode + ",\"force\":"
                + force + ",\"apkUrl\":\"http://localhost:8080/files/update.apk\"}").getBytes());
        Files.write(new File(Stand.folder, "update.apk").toPath(), "apk".getBytes());
        CheckNewVersionService check = Robolectric.buildService(CheckNewVersionService.class, service).create()
                .startCommand(0, 1).get();
        Stand.waitFor(() -> shadowOf(check).isStoppedBySelf());
    }

    @Test
    public void downloadedForcedUpdateInstallsOnTheNextLaunchInsteadOfRouting() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        StartActivity first = launch(null);
        // Runs the service intent that the first launch started, against a forced version 2.
        checkVersion(shadowOf(app).getNextStartedService(), 2, true);
        routeAfter(3, first);

        StartActivity next = launch(null);
        // On the next launch, the installer intent follows after 1 s instead of a route.
        Intent install = routeAfter(1, next);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's file must hold the downloaded bytes.
        assertEquals("apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
        assertEquals("需安装新版应用", ShadowToast.getTextOfLatestToast());
        // Three more seconds must start nothing else, so routing is skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onlyANewerForcedDownloadedVersionIsAForcedUpdate() throws Exception {
        Intent service = new Intent(app, CheckNewVersionService.class);
        checkVersion(service, 2, false);
        // An unforced newer version is not a forced update.
        assertFalse(UpdateManager.isForceUpdate());
        checkVersion(service, 2, true);
        // A server code of 1 is not newer than the installed app, so the service clears the forced
        // 2 recorded just before.
        checkVersion(service, 1, true);
        assertFalse(UpdateManager.isForceUpdate());
        checkVersion(service, 3, true);
        // A forced 3 is newer, and it counts as ready only until its file, jiawawa-3.apk, is
        // deleted.
        assertTrue(UpdateManager.isForceUpdate());
        new File(Environment.getExternalStorageDirectory(), "jiawawa-3.apk").delete();
        assertFalse(UpdateManager.isForceUpdate());
    }
}
