/*
 * Screen class with no behaviour of its own; StartActivity routes here when no session token is
 * stored.
 */
package com.pridatra.catchtoy.activity;

import com.pridatra.catchtoy.base.BaseActivity;

public class LoginActivity extends BaseActivity {
}
