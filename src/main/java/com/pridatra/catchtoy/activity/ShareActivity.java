/*
 * Shows a share poster fetched from the server and sends it to WeChat as an image, either to a
 * chat or to the timeline. loadPoster runs a task that asks PosterApi for the poster URL and then
 * loads that URL with Glide twice: once straight into the ImageView, and once as a bitmap. The
 * bitmap is copied, optionally overlaid with an image named in the stored user config, and
 * compressed to JPEG into imageData, which shareToWeChat sends. While resumed, the activity also
 * listens to the shared WebSocket manager and opens a queue dialog when a "userWait" action
 * arrives.
 */
package com.pridatra.catchtoy.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.pridatra.catchtoy.base.BaseActivity;
import com.pridatra.catchtoy.callback.PosterCallback;
import com.pridatra.catchtoy.helper.BindResponse;
import com.pridatra.catchtoy.bean.QueueOkInfo;
import com.pridatra.catchtoy.util.Logger;
import com.pridatra.catchtoy.util.NetworkUtils;
import com.pridatra.catchtoy.fragment.QueueDialogFragment;
import com.pridatra.catchtoy.helper.AppPreferences;
import com.pridatra.catchtoy.helper.WxApiHolder;
import com.pridatra.catchtoy.network.PosterApi;
import com.pridatra.catchtoy.network.websocket.WSListener;
import com.pridatra.catchtoy.network.websocket.WSManager;
import com.pridatra.jiawawa.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.ByteArrayOutputStream;

/**
 * OnClickListener serves the toolbar navigation icon, the error view and both share buttons;
 * WSListener receives the queue messages.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener, WSListener {
    static final String TAG = ShareActivity.class.getSimpleName();

    /**
     * Written by the PosterApi success callback and read in showPoster; it keeps its last value
     * across reloads.
     */
    String posterUrl;
    /**
     * JPEG bytes of the composed poster at quality 100. It stays null until the first composition
     * finishes, and shareToWeChat passes it on as it is.
     */
    byte[] imageData;
    /**
     * Working copy of the poster and the canvas that draws on it; they exist only while a
     * composition runs, and the bitmap is recycled and nulled once imageData is written.
     */
    Canvas canvas;
    Bitmap bitmap;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mRefreshLayout;
    @Bind(R.id.network_exception_layout)
    RelativeLayout mNetworkException;
    @Bind(R.id.share_layout)
    LinearLayout mShareLayout;
    @Bind(R.id.share_img)
    ImageView mShare;
    @Bind(R.id.share_to_circle)
    LinearLayout mShareToCircle;
    @Bind(R.id.share_to_friend)
    LinearLayout mShareToFriend;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Binding must come before initViews, which dereferences every bound field.
        ButterKnife.bind(this);

        initViews();

        loadPoster();
    }

    private void registerWsListener() {
        // Added in onResume and removed in onPause, so queue messages are handled only while this
        // screen is in the foreground.
        WSManager.getInstance().addListener(this);
    }

    private void initViews() {
        mToolbar.setTitle(getTitle());
        mToolbar.setNavigationOnClickListener(this);
        mNetworkException.setOnClickListener(this);
        mShareToCircle.setOnClickListener(this);
        mShareToFriend.setOnClickListener(this);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPoster();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerWsListener();
    }

    @Override
    protected void onPause() {
        WSManager.getInstance().removeListener(this);
        super.onPause();
    }

    /**
     * Each call starts a new task. The share layout stays hidden and the spinner runs until a
     * composition sets imageData or the request fails. This is called from onCreate,
     * pull-to-refresh and a tap on the network error view.
     */
    final void loadPoster() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // fetchPoster is called with a callback and this method returns right after, so
                // onPostExecute sees whatever posterUrl holds at that moment.
                return fetchPosterUrl(voids);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showPoster(aVoid);
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before the background step, so the old share
                // buttons are hidden for the whole reload.
                mShareLayout.setVisibility(View.GONE);
                mRefreshLayout.setRefreshing(true);
            }

            protected Void fetchPosterUrl(Void... voids) {
                PosterApi.fetchPoster(new PosterCallback() {
                    @Override
                    public void onSuccess(int code, String url, final String posterUrl) {
                        // Only stores and logs the URL; all display work is left to showPoster.
                        ShareActivity.this.posterUrl = posterUrl;
                        Logger.info(TAG, "getPoster--->" + ShareActivity.this.posterUrl);
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // Posted to the UI thread because the callback's thread is not assumed. It
                        // stops the spinner and shows the error view, which reloads when tapped.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRefreshLayout.setRefreshing(false);
                                mNetworkException.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
                return null;
            }

            protected void showPoster(Void aVoid) {
                // The task can finish after the user has left, so no views or Glide requests are
                // touched once the activity is finishing or destroyed.
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                // With an empty URL, the error view is also shown when neither Wi-Fi nor mobile
                // data is connected. Otherwise nothing here changes the spinner or the hidden
                // share layout.
                if (TextUtils.isEmpty(posterUrl)) {
                    if (!NetworkUtils.isWifiConnected() &&
                            !NetworkUtils.isMobileConnected()) {
                        mNetworkException.setVisibility(View.VISIBLE);
                    }
                } else {
                    // This load only displays the poster; the second load below fetches the same
                    // URL as a Bitmap for composing the shared image.
                    Glide.with(getApplicationContext()).load(posterUrl).into(mShare);

                    Glide.with(getApplicationContext()).load(posterUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                            // createBitmap with only a size and config returns a new mutable
                            // bitmap that a Canvas can draw into. The decoded one is copied onto
                            // it with an identity Matrix, so it is drawn at the origin, unscaled.
                            ShareActivity.this.bitmap =
                                    Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                            canvas = new Canvas(ShareActivity.this.bitmap);
                            canvas.drawBitmap(bitmap, new Matrix(), null);

                            // The overlay is drawn only when the stored config parses, data.type
                            // is 1 and data.imageUrl is non-empty; every other case compresses the
                            // plain copy.
                            String user_config = AppPreferences.getInstance().getUserConfig();
                            if (!TextUtils.isEmpty(user_config)){
                                final BindResponse response = new Gson().fromJson(user_config, BindResponse.class);
                                if (response != null && response.data.type == 1 && !TextUtils.isEmpty(response.data.imageUrl)) {
                                    // draw the configured overlay image onto the poster before sharing
                                    Glide.with(getApplicationContext()).load(response.data.imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                            // The overlay is drawn at its own size with its
                                            // top-left corner at (data.x, data.y) in poster
                                            // pixels; for example, x=40 and y=600 place it 40 px
                                            // from the left edge and 600 px down.
                                            canvas.drawBitmap(bitmap, response.data.x, response.data.y, null);
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // The spinner stops and the buttons appear only after
                                            // imageData holds this composition.
                                            ShareActivity.this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                            imageData = baos.toByteArray();

                                            mRefreshLayout.setRefreshing(false);
                                            mShareLayout.setVisibility(View.VISIBLE);

                                            // Its bytes are already in imageData, so the working
                                            // bitmap is recycled and dropped; the next reload
                                            // creates a new one.
                                            ShareActivity.this.bitmap.recycle();
                                            ShareActivity.this.bitmap = null;
                                        }
                                    });
                                } else {
                                    // Same finish as the overlay path, with nothing extra drawn.
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    ShareActivity.this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    imageData = baos.toByteArray();

                                    mRefreshLayout.setRefreshing(false);
                                    mShareLayout.setVisibility(View.VISIBLE);

                                    ShareActivity.this.bitmap.recycle();
                                    ShareActivity.this.canvas = null;
                                    ShareActivity.this.bitmap = null;
                                }
                            } else {
                                // No user config is stored, so the poster is shared exactly as
                                // fetched.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                ShareActivity.this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                imageData = baos.toByteArray();

                                mRefreshLayout.setRefreshing(false);
                                mShareLayout.setVisibility(View.VISIBLE);

                                ShareActivity.this.bitmap.recycle();
                                ShareActivity.this.canvas = null;
                                ShareActivity.this.bitmap = null;
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    @Override
    public void onMessage(int code, String text) {
        Logger.debug(TAG, "type:" + code + "data:" + text);
        // Code 0 carries JSON text whose "action" field picks the handler, and code -1 is a socket
        // error that is only logged. Any other code is ignored.
        switch (code) {
            case 0:
                String action = new JsonParser().parse(text)
                        .getAsJsonObject()
                        .get("action")
                        .getAsString();
                switch (action) {
                    case "userWait":
                        // For "userWait", the whole text is parsed a second time into QueueOkInfo.
                        gotoCatch(new Gson().fromJson(text, QueueOkInfo.class));
                        break;
                    default:
                        // unknown message
                        break;
                }
                break;
            case -1:
                Logger.debug(TAG, "WebSocket exception");
                break;
        }
    }

    private void gotoCatch(QueueOkInfo info) {
        QueueDialogFragment queueDialogFragment = QueueDialogFragment.newInstance(info);
        queueDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The tag check keeps repeated userWait messages from stacking dialogs. commitNow makes
        // the fragment findable at once for the next message, and AllowingStateLoss lets the
        // commit go through even after state has been saved.
        if (getSupportFragmentManager().findFragmentByTag("queue") == null) {
            getSupportFragmentManager().beginTransaction().add(queueDialogFragment, "queue")
                    .commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        // The toolbar navigation view has none of these ids, so it reaches the default branch and
        // goes back.
        switch (v.getId()) {
            case R.id.share_to_friend:
                Logger.info(TAG,"to Friend");
                // Session sends to a single WeChat chat; Timeline, below, posts to the user's
                // WeChat timeline.
                shareToWeChat(SendMessageToWX.Req.WXSceneSession);
                break;
            case R.id.share_to_circle:
                Logger.info(TAG,"to Circle");
                shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
                break;
            case R.id.network_exception_layout:
                // The error view is hidden first, and the new task's onPreExecute then starts the
                // spinner again.
                mNetworkException.setVisibility(View.GONE);
                loadPoster();
                break;
            default:
                onBackPressed();
                break;
        }
    }

    /**
     * Wraps the current imageData in a WXImageObject and sends it through the API instance from
     * WxApiHolder. scene picks the chat or the timeline, and transaction tags the request with
     * "invite".
     */
    private void shareToWeChat(int scene) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXImageObject(imageData);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;
        req.transaction = "invite";

        WxApiHolder.getWxApi(this).sendReq(req);
    }


}
