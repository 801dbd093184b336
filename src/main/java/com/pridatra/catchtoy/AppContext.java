/*
 * Application subclass that stores itself in a static field when created, so helpers without a
 * Context can reach one; init builds the shared WeChat API.
 */
package com.pridatra.catchtoy;

import android.app.Application;

import com.pridatra.catchtoy.helper.WxApiHolder;

public class AppContext extends Application {
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void init() {
        WxApiHolder.getWxApi(this);
    }
}
