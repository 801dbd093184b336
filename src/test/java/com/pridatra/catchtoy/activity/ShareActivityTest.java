/*
 * Robolectric tests of ShareActivity against the local server. They check that the poster loads
 * and composes with an optional overlay, and that a failed request shows the error view. Sharing
 * must send the JPEG to WeChat, and the toolbar must close the screen. A userWait push must open
 * the queue dialog only while the screen is resumed.
 */
package com.pridatra.catchtoy.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.pridatra.catchtoy.Stand;
import com.pridatra.catchtoy.helper.WxApiHolder;
import com.pridatra.jiawawa.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * A userWait push; its roomName and message are the texts the dialog must show.
     */
    static final String USER_WAIT = "{\"action\":\"userWait\",\"roomName\":\"3号房\",\"message\":\"轮到你了\"}";
    Application app;

    @Before
    public void setUp() throws Exception {
        Stand.start();
        app = RuntimeEnvironment.getApplication();
        // Clears the cached WeChat API so that each test builds it again against its own
        // application and package manager.
        ReflectionHelpers.setStaticField(WxApiHolder.class, "wxApi", null);
    }

    ShareActivity openFromMain() throws Exception {
        // Goes through MainActivity's share view, so the route is tested too; the intent it
        // started then builds ShareActivity.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.share).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // Waits until the poster has loaded and the share layout is shown.
        Stand.waitFor(() -> share.mShareLayout.getVisibility() == View.VISIBLE);
        return share;
    }

    /**
     * Decodes the composed JPEG and returns the ARGB colour of one pixel.
     */
    static int pixel(byte[] jpeg, int x, int y) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(x, y);
    }

    @Test
    public void posterIsComposedPlainOrWithTheSavedOverlayAndRefreshReloads() throws Exception {
        ShareActivity share = openFromMain();
        assertNotNull(share.mShare.getDrawable());
        assertFalse(share.mRefreshLayout.isRefreshing());
        // With no user_config saved, the plain poster is red at (15,25); the delta of 8 allows for
        // JPEG loss.
        assertEquals(0xFF, Color.red(pixel(share.imageData, 15, 25)), 8);

        app.getSharedPreferences("app", 0).edit().putString("user_config", "{\"data\":{\"type\":1,"
                + "\"imageUrl\":\"http://localhost:8080/files/overlay.png\",\"x\":10,\"y\":20}}").commit();
        // Calls the swipe-refresh listener directly, as a swipe would; the layout must hide at
        // once while it reloads.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(share.mRefreshLayout, "mListener").onRefresh();
        assertEquals(View.GONE, share.mShareLayout.getVisibility());
        Stand.waitFor(() -> share.mShareLayout.getVisibility() == View.VISIBLE);
        // (15,25) now lies inside the overlay, which starts at (10,20), so its blue is about 0xF3;
        // (5,5) lies outside it and keeps the poster's red.
        assertEquals(0xF3, Color.blue(pixel(share.imageData, 15, 25)), 8);
        assertEquals(0xFF, Color.red(pixel(share.imageData, 5, 5)), 8);
    }

    @Test
    public void failedPosterRequestShowsTheErrorViewAndATapReloads() throws Exception {
        File poster = new File(Stand.folder, "poster.png");
        File hidden = new File(Stand.folder, "poster.hidden");
        // Without poster.png the server answers /poster with 404, so the request fails.
        assertTrue(poster.renameTo(hidden));
        // Built directly, without going through MainActivity.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        Stand.waitFor(() -> share.mNetworkException.getVisibility() == View.VISIBLE);
        assertFalse(share.mRefreshLayout.isRefreshing());

        // Restores the file before the tap so that the retry succeeds; the error view must hide as
        // soon as the retry starts.
        assertTrue(hidden.renameTo(poster));
        share.mNetworkException.performClick();
        assertEquals(View.GONE, share.mNetworkException.getVisibility());
        Stand.waitFor(() -> share.mShareLayout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void shareSendsTheJpegToWeChatFriendsOrTimeline() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registers a package named com.tencent.mm with the shadow package manager, so a WeChat
        // app appears installed.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        ShareActivity share = openFromMain();
        View[] controls = {share.mShareToFriend, share.mShareToCircle};
        // The friend control must use the session scene and the circle control the timeline scene.
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < 2; i++) {
            controls[i].performClick();
            // The request reaches WeChat as a started activity whose extras hold the scene, the
            // transaction "invite" and the same bytes as imageData.
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            assertEquals(scenes[i], sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertEquals("invite", sent.getStringExtra("_wxapi_basereq_transaction"));
            assertArrayEquals(share.imageData, sent.getByteArrayExtra("_wximageobject_imageData"));
        }
    }

    @Test
    public void toolbarNavigationClosesTheScreen() {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Clicks the toolbar's private navigation button view, which is found by reflection.
        ReflectionHelpers.<View>getField(share.mToolbar, "mNavButtonView").performClick();
        assertTrue(share.isFinishing());
    }

    DialogFragment queueDialog(ActivityController<ShareActivity> share) {
        // Finds the dialog by the tag "queue"; null means none is shown.
        return (DialogFragment) share.get().getSupportFragmentManager().findFragmentByTag("queue");
    }

    @Test
    public void userWaitOpensTheQueueDialogAndItsButtonClosesIt() throws Exception {
        // Launching StartActivity first opens the app's WebSocket, which push needs.
        Robolectric.buildActivity(StartActivity.class).setup();
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class).setup();
        Stand.push(USER_WAIT);
        Dialog dialog = queueDialog(share).getDialog();
        assertEquals("3号房", ((TextView) dialog.findViewById(R.id.queue_room)).getText().toString());
        assertEquals("轮到你了", ((TextView) dialog.findViewById(R.id.queue_message)).getText().toString());
        dialog.findViewById(R.id.queue_ok).performClick();
        // Runs the dismissal posted to the main looper before checking that the fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(queueDialog(share));
        share.pause();
    }

    @Test
    public void otherActionsErrorsAndPausedScreensOpenNoDialog() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class).setup();
        // An action other than userWait must open no dialog.
        Stand.push("{\"action\":\"roomList\"}");
        // Calls the screen's listener directly with error code -1, which must open no dialog
        // either.
        share.get().onMessage(-1, "connection lost");
        // Once the screen is paused, even a userWait push must not show the dialog.
        share.pause();
        Stand.push(USER_WAIT);
        assertNull(queueDialog(share));
    }
}
