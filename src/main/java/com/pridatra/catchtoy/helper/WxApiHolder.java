/*
 * Lazily creates one WeChat IWXAPI for the process from the wx_app_id string and registers it. The
 * method is synchronized, so concurrent first calls create only one instance. The application
 * context is passed on instead of the caller's, so no activity is held by the static field.
 */
package com.pridatra.catchtoy.helper;

import android.content.Context;

import com.pridatra.jiawawa.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxApiHolder {
    private static IWXAPI wxApi;

    public static synchronized IWXAPI getWxApi(Context context) {
        if (wxApi == null) {
            String appId = context.getString(R.string.wx_app_id);
            wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
            wxApi.registerApp(appId);
        }
        return wxApi;
    }
}
