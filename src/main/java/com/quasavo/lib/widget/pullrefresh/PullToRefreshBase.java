package com.quasavo.lib.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.quasavo.lib.R;

/**
 * A vertical layout of a header LoadingLayout, the refreshable view and a footer LoadingLayout.
 * Negative top and bottom padding hide the header and footer; a pull scrolls this layout to show
 * them. Pulled past the header's content size, releasing starts a refresh
 * (OnRefreshListener.onPullDownToRefresh) and keeps the header shown until
 * onPullDownRefreshComplete; pulling up at the end does the same with the footer
 * (onPullUpToRefresh, onPullUpRefreshComplete). Pull-down is always on; pull-up only after
 * setPullLoadEnabled(true).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

  public interface OnRefreshListener<V extends View> {
    void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

    void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
  }

  /** The layout moves this many times less than the finger. */
  private static final float FRICTION = 2.0f;

  protected final T mRefreshableView;
  protected OnRefreshListener<T> mRefreshListener;
  private final LoadingLayout mHeaderLayout;
  private final LoadingLayout mFooterLayout;
  private final int mTouchSlop;
  private boolean mPullLoadEnabled = false;
  private boolean mScrollLoadEnabled = false;
  private boolean mIsHandledTouchEvent = false;
  private float mLastY = -1;

  public PullToRefreshBase(Context context) {
    this(context, null);
  }

  public PullToRefreshBase(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    mHeaderLayout = new LoadingLayout(context, R.layout.layout_pulldown_view, R.id.header_layout);
    mFooterLayout = new LoadingLayout(context, R.layout.layout_pullup_view, R.id.footer_layout);
    mRefreshableView = createRefreshableView(context, attrs);

    addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setPadding(getPaddingLeft(), -mHeaderLayout.getContentSize(), getPaddingRight(),
        -mFooterLayout.getContentSize());
  }

  protected abstract T createRefreshableView(Context context, AttributeSet attrs);

  /** Whether the refreshable view shows its first row at the top, so a pull down may start. */
  protected abstract boolean isReadyForPullDown();

  /** Whether the refreshable view shows its last row at the bottom, so a pull up may start. */
  protected abstract boolean isReadyForPullUp();

  public T getRefreshableView() {
    return mRefreshableView;
  }

  public void setOnRefreshListener(OnRefreshListener<T> listener) {
    mRefreshListener = listener;
  }

  public void setPullLoadEnabled(boolean enabled) {
    mPullLoadEnabled = enabled;
  }

  /** Loading more when the list is scrolled to its end; the list subclass does the loading. */
  public void setScrollLoadEnabled(boolean enabled) {
    mScrollLoadEnabled = enabled;
  }

  protected boolean isScrollLoadEnabled() {
    return mScrollLoadEnabled;
  }

  public void onPullDownRefreshComplete() {
    if (mHeaderLayout.getState() == ILoadingLayout.State.REFRESHING) {
      mHeaderLayout.setState(ILoadingLayout.State.RESET);
      scrollTo(0, 0);
    }
  }

  public void onPullUpRefreshComplete() {
    if (mFooterLayout.getState() == ILoadingLayout.State.REFRESHING) {
      mFooterLayout.setState(ILoadingLayout.State.RESET);
      scrollTo(0, 0);
    }
  }

  private boolean isRefreshing() {
    return mHeaderLayout.getState() == ILoadingLayout.State.REFRESHING
        || mFooterLayout.getState() == ILoadingLayout.State.REFRESHING;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    int action = ev.getActionMasked();
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
      mIsHandledTouchEvent = false;
      return false;
    }
    if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
      return true;
    }
    if (action == MotionEvent.ACTION_DOWN) {
      mLastY = ev.getY();
      mIsHandledTouchEvent = false;
    } else if (action == MotionEvent.ACTION_MOVE && !isRefreshing()) {
      float dy = ev.getY() - mLastY;
      if (Math.abs(dy) > mTouchSlop) {
        mLastY = ev.getY();
        mIsHandledTouchEvent = (dy > 0 && isReadyForPullDown())
            || (dy < 0 && mPullLoadEnabled && isReadyForPullUp());
      }
    }
    return mIsHandledTouchEvent;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      mLastY = ev.getY();
      return true;
    case MotionEvent.ACTION_MOVE:
      float dy = ev.getY() - mLastY;
      mLastY = ev.getY();
      if (isRefreshing()) {
        return false;
      }
      if (getScrollY() < 0 || (getScrollY() == 0 && dy > 0 && isReadyForPullDown())) {
        pull(mHeaderLayout, dy / FRICTION, -1);
        return true;
      }
      if (mPullLoadEnabled
          && (getScrollY() > 0 || (getScrollY() == 0 && dy < 0 && isReadyForPullUp()))) {
        pull(mFooterLayout, dy / FRICTION, 1);
        return true;
      }
      return false;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      mIsHandledTouchEvent = false;
      if (getScrollY() < 0) {
        release(mHeaderLayout, -1);
      } else if (getScrollY() > 0) {
        release(mFooterLayout, 1);
      }
      return true;
    default:
      return false;
    }
  }

  /**
   * Moves the layout by delta (down is positive) and updates the loading layout of that side.
   * sign is -1 for the header (scrolled above zero) and 1 for the footer; the scroll never crosses
   * zero.
   */
  private void pull(LoadingLayout layout, float delta, int sign) {
    int y = getScrollY() - (int) delta;
    if (y * sign < 0) {
      y = 0;
    }
    scrollTo(0, y);
    int distance = Math.abs(y);
    layout.onPull(distance);
    layout.setState(distance > layout.getContentSize()
        ? ILoadingLayout.State.RELEASE_TO_REFRESH : ILoadingLayout.State.PULL_TO_REFRESH);
  }

  private void release(LoadingLayout layout, int sign) {
    if (layout.getState() != ILoadingLayout.State.RELEASE_TO_REFRESH) {
      layout.setState(ILoadingLayout.State.RESET);
      scrollTo(0, 0);
      return;
    }
    layout.setState(ILoadingLayout.State.REFRESHING);
    scrollTo(0, sign * layout.getContentSize());
    if (mRefreshListener != null) {
      if (sign < 0) {
        mRefreshListener.onPullDownToRefresh(this);
      } else {
        mRefreshListener.onPullUpToRefresh(this);
      }
    }
  }
}
