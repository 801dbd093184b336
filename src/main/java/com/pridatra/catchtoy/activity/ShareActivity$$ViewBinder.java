/*
 * Copies views from the layout into the fields of a ShareActivity. bind looks up each of seven
 * view ids in the source through the ButterKnife finder, casts the view and stores it in the
 * matching field. unbind clears those same seven fields to null.
 */
package com.pridatra.catchtoy.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.pridatra.jiawawa.R;

public class ShareActivity$$ViewBinder<T extends ShareActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source, and the quoted field name is
    // the text it reports in that case; castView then gives the view the field's type.
    view = finder.findRequiredView(source, R.id.share_img, "field 'mShare'");
    target.mShare = finder.castView(view, R.id.share_img, "field 'mShare'");
    view = finder.findRequiredView(source, R.id.network_exception_layout, "field 'mNetworkException'");
    target.mNetworkException = finder.castView(view, R.id.network_exception_layout, "field 'mNetworkException'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mRefreshLayout'");
    target.mRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'mRefreshLayout'");
    view = finder.findRequiredView(source, R.id.share_layout, "field 'mShareLayout'");
    target.mShareLayout = finder.castView(view, R.id.share_layout, "field 'mShareLayout'");
    view = finder.findRequiredView(source, R.id.share_to_circle, "field 'mShareToCircle'");
    target.mShareToCircle = finder.castView(view, R.id.share_to_circle, "field 'mShareToCircle'");
    view = finder.findRequiredView(source, R.id.share_to_friend, "field 'mShareToFriend'");
    target.mShareToFriend = finder.castView(view, R.id.share_to_friend, "field 'mShareToFriend'");
  }

  @Override
  public void unbind(T target) {
    // Every field set in bind is cleared here, so the activity no longer holds references to its
    // views after unbinding.
    target.mShare = null;
    target.mNetworkException = null;
    target.mToolbar = null;
    target.mRefreshLayout = null;
    target.mShareLayout = null;
    target.mShareToCircle = null;
    target.mShareToFriend = null;
  }
}
