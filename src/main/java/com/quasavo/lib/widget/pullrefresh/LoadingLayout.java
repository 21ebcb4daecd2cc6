package com.quasavo.lib.widget.pullrefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The header or footer of a PullToRefreshBase: one of the lib layouts layout_pulldown_view /
 * layout_pullup_view, whose content view (header_layout / footer_layout) is as tall as the pull
 * threshold. With two children (spinner, hint) the spinner shows only while refreshing and the
 * hint fades in with the pull; a lone child (the footer's spinner) always shows.
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {
  private final ViewGroup mContent;
  private State mState = State.NONE;

  LoadingLayout(Context context, int layoutId, int contentId) {
    super(context);
    LayoutInflater.from(context).inflate(layoutId, this);
    mContent = (ViewGroup) findViewById(contentId);
  }

  @Override
  public void setState(State state) {
    if (mState == state) {
      return;
    }
    mState = state;
    if (mContent.getChildCount() > 1) {
      boolean refreshing = state == State.REFRESHING;
      mContent.getChildAt(0).setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
      mContent.getChildAt(1).setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
    }
  }

  @Override
  public State getState() {
    return mState;
  }

  @Override
  public void onPull(float scrollDistance) {
    int size = getContentSize();
    if (mContent.getChildCount() > 1 && size > 0) {
      mContent.getChildAt(1).setAlpha(Math.min(1f, scrollDistance / size));
    }
  }

  @Override
  public int getContentSize() {
    // The layouts give the content a fixed height (pull_down_height), known before layout.
    ViewGroup.LayoutParams lp = mContent.getLayoutParams();
    return (lp != null && lp.height > 0) ? lp.height : mContent.getHeight();
  }
}
