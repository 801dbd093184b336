/*
 * Singleton holding the session token that loadSession reads from the "session" preferences.
 * isLoggedIn is false for a null or empty token, and it stays false until loadSession has run.
 */
package com.pridatra.catchtoy.session;

import android.content.Context;
import android.text.TextUtils;

import com.pridatra.catchtoy.AppContext;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private String token;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void loadSession() {
        token = AppContext.getInstance().getSharedPreferences("session", Context.MODE_PRIVATE)
                .getString("token", null);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }
}
