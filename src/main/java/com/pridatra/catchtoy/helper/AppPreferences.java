/*
 * Singleton reader of the "app" SharedPreferences. getUserConfig returns the stored user_config
 * string, an empty string when none is saved, and needs AppContext.onCreate to have run first.
 */
package com.pridatra.catchtoy.helper;

import android.content.Context;

import com.pridatra.catchtoy.AppContext;

public class AppPreferences {
    private static final AppPreferences INSTANCE = new AppPreferences();

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    public String getUserConfig() {
        return AppContext.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE)
                .getString("user_config", "");
    }
}
