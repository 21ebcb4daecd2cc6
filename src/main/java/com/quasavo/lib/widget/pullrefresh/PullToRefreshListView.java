/*
 * Pull-to-refresh wrapper around a plain list that can also load more on scroll. When scroll-load
 * is on and scrolling stops with the last row on screen, an extra footer row inside the list turns
 * to refreshing and the pull-up callback fires; onPullUpRefreshComplete resets that row so the
 * next stop at the end can fire again.
 */
package com.quasavo.lib.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.quasavo.lib.R;

/**
 * PullToRefreshBase around a ListView. With setScrollLoadEnabled(true) a loading row is added at
 * the end of the list, and scrolling to the end starts loading more
 * (OnRefreshListener.onPullUpToRefresh) until onPullUpRefreshComplete.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView>
    implements AbsListView.OnScrollListener {

  /**
   * Null until scroll-load is first enabled, then kept and reused across toggles.
   */
  private LoadingLayout mLoadMoreLayout;

  public PullToRefreshListView(Context context) {
    super(context);
  }

  public PullToRefreshListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected ListView createRefreshableView(Context context, AttributeSet attrs) {
    ListView listView = new ListView(context);
    // A list holds one scroll listener, so setting another on getRefreshableView ends scroll-load.
    listView.setOnScrollListener(this);
    return listView;
  }

  @Override
  protected boolean isReadyForPullDown() {
    return isFirstItemVisible(mRefreshableView);
  }

  @Override
  protected boolean isReadyForPullUp() {
    return isLastItemVisible(mRefreshableView);
  }

  public void setEmptyView(View emptyView) {
    mRefreshableView.setEmptyView(emptyView);
  }

  @Override
  public void setScrollLoadEnabled(boolean enabled) {
    // Returning on an unchanged value keeps the row from being added twice.
    if (enabled == isScrollLoadEnabled()) {
      return;
    }
    super.setScrollLoadEnabled(enabled);
    if (enabled) {
      if (mLoadMoreLayout == null) {
        mLoadMoreLayout = new LoadingLayout(getContext(), R.layout.layout_pullup_view,
            R.id.footer_layout);
      }
      mRefreshableView.addFooterView(mLoadMoreLayout, null, false);
    } else if (mLoadMoreLayout != null) {
      mRefreshableView.removeFooterView(mLoadMoreLayout);
    }
  }

  public void setFooterLoadingLayoutVisible(boolean visible) {
    if (mLoadMoreLayout != null) {
      mLoadMoreLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onPullUpRefreshComplete() {
    super.onPullUpRefreshComplete();
    if (mLoadMoreLayout != null) {
      mLoadMoreLayout.setState(ILoadingLayout.State.RESET);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // The row exists here, since scroll-load is only switched on through the override above; the
    // REFRESHING check stops a second idle stop at the end from firing before completion.
    if (isScrollLoadEnabled() && scrollState == SCROLL_STATE_IDLE
        && mLoadMoreLayout.getState() != ILoadingLayout.State.REFRESHING
        && isLastItemVisible(view)) {
      mLoadMoreLayout.setVisibility(View.VISIBLE);
      mLoadMoreLayout.setState(ILoadingLayout.State.REFRESHING);
      if (mRefreshListener != null) {
        mRefreshListener.onPullUpToRefresh(this);
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
  }

  static boolean isFirstItemVisible(AbsListView list) {
    Adapter adapter = list.getAdapter();
    if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
      return true;
    }
    // A first row scrolled partly above the top padding, say top -5 with padding 0, does not
    // count.
    return list.getFirstVisiblePosition() == 0
        && list.getChildAt(0).getTop() >= list.getPaddingTop();
  }

  static boolean isLastItemVisible(AbsListView list) {
    Adapter adapter = list.getAdapter();
    if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
      return true;
    }
    View last = list.getChildAt(list.getChildCount() - 1);
    // With footers added, the adapter returned wraps the data and counts them, so with scroll-load
    // on the last position is the loading row.
    return list.getLastVisiblePosition() == adapter.getCount() - 1
        && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
  }
}
