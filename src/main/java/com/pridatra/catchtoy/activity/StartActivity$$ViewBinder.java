/*
 * Binds the required start_bg view of a StartActivity to its mStartBg field in bind, failing when
 * it is absent, and clears that field in unbind.
 */
package com.pridatra.catchtoy.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.pridatra.jiawawa.R;

public class StartActivity$$ViewBinder<T extends StartActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.start_bg, "field 'mStartBg'");
    target.mStartBg = finder.castView(view, R.id.start_bg, "field 'mStartBg'");
  }

  @Override
  public void unbind(T target) {
    target.mStartBg = null;
  }
}
