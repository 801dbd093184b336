/*
 * Shows the main layout, and openShare starts ShareActivity; the tests reach openShare by clicking
 * the view with id share, and then take the next started intent as the one that builds
 * ShareActivity.
 */
package com.pridatra.catchtoy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pridatra.catchtoy.base.BaseActivity;
import com.pridatra.jiawawa.R;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void openShare(View view) {
        startActivity(new Intent(this, ShareActivity.class));
    }
}
