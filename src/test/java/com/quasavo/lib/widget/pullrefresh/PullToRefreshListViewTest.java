/*
 * Drives a PullToRefreshListView with synthetic touch drags under Robolectric and counts the
 * pull-down and pull-up callbacks in two fields. Drags move in 10-pixel steps. A short drag must
 * not fire anything. A long pull down fires onPullDownToRefresh and holds the view scrolled to
 * minus the pull_down_height dimension until onPullDownRefreshComplete. A long pull back up does
 * the same for pull-up loading, at plus that height.
 */
package com.quasavo.lib.widget.pullrefresh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
    /**
     * Written only by the listener, and zero at the start because JUnit makes a fresh test
     * instance for each test.
     */
    private int mPulledDown;
    private int mPulledUp;

    /** A short list, set up as the alert page does when its rows fit on one screen. */
    @Test
    public void pullPastThresholdRefreshesAndPullUpAtTheEndLoadsMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView list = new PullToRefreshListView(activity, null);
        activity.setContentView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPulledDown++;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPulledUp++;
            }
        });
        list.getRefreshableView().setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, new String[] {"alert 1", "alert 2"}));
        list.setPullLoadEnabled(true);
        list.setScrollLoadEnabled(false);
        // Runs pending main-looper work, such as layout and adapter binding, before the threshold
        // is read and the drags begin.
        shadowOf(Looper.getMainLooper()).idle();
        int threshold = activity.getResources()
                .getDimensionPixelSize(com.quasavo.lib.R.dimen.pull_down_height);

        drag(list, 50, 50 + threshold);         // moves the layout half as far: not enough
        assertEquals(0, mPulledDown);
        assertEquals(0, list.getScrollY());

        // With threshold t, a drag of t moves the layout about t/2, which is short of t. A drag of
        // 4t moves it about 2t, which is past t.
        drag(list, 50, 50 + 4 * threshold);
        assertEquals(1, mPulledDown);
        assertEquals(-threshold, list.getScrollY());   // header held open while refreshing
        list.onPullDownRefreshComplete();
        assertEquals(0, list.getScrollY());

        // Dragging from 50 + 4t back to 50 moves upward. With only two rows the list's end is
        // already in view, so this counts as a pull up.
        drag(list, 50 + 4 * threshold, 50);
        assertEquals(1, mPulledUp);
        assertEquals(threshold, list.getScrollY());
        list.onPullUpRefreshComplete();
        assertEquals(0, list.getScrollY());
        // The pull-up drag must not also have fired a second pull-down refresh.
        assertEquals(1, mPulledDown);
    }

    /**
     * Sends DOWN, then a MOVE every 10 pixels toward toY, then UP at toY, all at x = 100 with one
     * timestamp. Example: fromY 50 and toY 80 give MOVEs at 60, 70 and 80. The loop test flips
     * with the sign of step, so upward drags also stop at toY. When fromY equals toY, step is -10
     * and no MOVE is sent.
     */
    private static void drag(PullToRefreshListView view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        int step = fromY < toY ? 10 : -10;
        for (int y = fromY + step; step > 0 ? y <= toY : y >= toY; y += step) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
