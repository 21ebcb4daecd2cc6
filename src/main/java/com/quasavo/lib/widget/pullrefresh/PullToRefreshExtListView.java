/*
 * Pull-to-refresh wrapper around an expandable list; the base class handles the gestures and this
 * class only reports when the list sits at its top or bottom.
 */
package com.quasavo.lib.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * PullToRefreshBase around an ExpandableListView.
 */
public class PullToRefreshExtListView extends PullToRefreshBase<ExpandableListView> {

  public PullToRefreshExtListView(Context context) {
    super(context);
  }

  public PullToRefreshExtListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
    // attrs is not passed on, so XML attributes set on this wrapper do not style the inner list.
    return new ExpandableListView(context);
  }

  @Override
  protected boolean isReadyForPullDown() {
    return PullToRefreshListView.isFirstItemVisible(mRefreshableView);
  }

  @Override
  protected boolean isReadyForPullUp() {
    return PullToRefreshListView.isLastItemVisible(mRefreshableView);
  }
}
