/*
 * Lists alert events in a pull-to-refresh list and leaves fetching to the host activity, which
 * must implement both Util.MainActivityCallback and the nested Callback. Pulling down asks the
 * activity for the newest events after a 1.5 s delay; pulling up asks for events older than the
 * last row. The activity's answers arrive through onEventGetLatest and onEventGetPrev, which
 * replace or extend the adapter data and end the refresh animation; each request also arms a 10 s
 * timeout that resets the list if no answer comes. All of this is sequenced through one Handler.
 * Tapping a snapshot opens AlertDetailActivity for a result, and public methods let the host apply
 * what comes back.
 */
package com.quasavo.sentriapp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshBase;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshListView;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ui.AlertAdapter;
import com.quasavo.sentriapp.ui.AlertDetailActivity;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;
import com.quasavo.sentriapp.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {
    private static final String TAG = AlertFragment.class.getSimpleName();

    private View mRootView;

    private AlertAdapter mDataAdapter;

    private PullToRefreshListView mEventList;

    /**
     * Message codes for mHandler: pull-down request, pull-up request, timeout, and choosing pull
     * or scroll loading after new data.
     */
    private final int WHAT_ON_PULL_DOWN_REFRESH = 0;
    private final int WHAT_ON_PULL_UP_REFRESH   = 1;
    private final int WHAT_CANCEL_REFRESH       = 2;
    private final int WHAT_SET_PULL_REFRESH     = 3;


    /**
     * Both fields point at the same activity once onAttach has run.
     */
    private Util.MainActivityCallback mActivityCallback = null;
    private Callback mAlertActivityCallback = null;

    @Override
    public void onPause() {
        SLog.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        SLog.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SLog.i(TAG, "onCreateView");
        // As in other fragments here, the root view is reused and first detached from its old
        // parent, since a view can have only one parent.
        if(mRootView != null){
            if(mRootView.getParent() != null){
                ((ViewGroup)mRootView.getParent()).removeView(mRootView);
            }
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.fragment_main_alert, container, false);

        mEventList = (PullToRefreshListView)mRootView.findViewById(R.id.event_list);
        mEventList.setOnRefreshListener(this);

        // The list shows this view whenever the adapter has no rows.
        mEventList.setEmptyView(mRootView.findViewById(R.id.empty_view));
        mEventList.getRefreshableView().setSelector(R.drawable.transparent_selector);

        // On a start the activity has no Quasavo yet: the stored current one names the cached list.
        mDataAdapter = new AlertAdapter(getActivity(),
                QuasavoAppSharedPrefs.getInstance(getActivity()).getQuasavoId(), mSnapshotClickListener);
        mEventList.getRefreshableView().setAdapter(mDataAdapter);

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException.
        mActivityCallback = (Util.MainActivityCallback)activity;
        mAlertActivityCallback = (Callback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        SLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Saves the current rows under the activity's current Quasavo id; before onCreateView there is
     * no adapter and nothing happens.
     */
    public void cacheAlertList(){
        if(mDataAdapter != null) {
            mDataAdapter.cacheAlertList(mActivityCallback.getQuasavoId());
        }
    }

    /**
     * Position is the row index, the same value the snapshot click sends to the detail screen.
     */
    public void setEventFalseAlarm(int position){
        if(mDataAdapter != null)
            mDataAdapter.setFalseAlarmAt(position,true);
    }

    public void backFromAlertDetail(Intent data) {
        SLog.i(TAG,"backFromAlertDetail");
        // Only an empty list is filled: the event passed back from the detail screen becomes its
        // single row. If rows already exist the returned event is ignored, and bad JSON is just
        // logged through printStackTrace.
        if(mDataAdapter != null && mDataAdapter.getCount() <= 0) {
            String eventStr = data.getStringExtra("extras_event_info");
            if (eventStr != null) {
                try {
                    JSONObject json = new JSONObject(eventStr);
                    EventInfo event = new EventInfo.EventInfoBuilder().fromJSON(json);
                    List<EventInfo> el = new ArrayList<EventInfo>();
                    el.add(event);
                    mDataAdapter.setData(el);
                    mDataAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pull to refresh callback
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        SLog.d(TAG, "on Pull Down Refresh");

        // The fetch itself starts in the handler after 1.5 s, not here.
        mHandler.sendEmptyMessageDelayed(WHAT_ON_PULL_DOWN_REFRESH, 1500);
        MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Alert.PULL_DOWN_REFRESH");
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        SLog.d(TAG, "on Pull Up Refresh");

        // Unlike pull-down, the older-events request is posted at once.
        mHandler.sendEmptyMessage(WHAT_ON_PULL_UP_REFRESH);
        MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Alert.PULL_UP_REFRESH");
    }

    public void onEventGetLatest(List<EventInfo> list) {
        // An answer has arrived, so the pending 10 s timeout is dropped.
        mHandler.removeMessages(WHAT_CANCEL_REFRESH);

        // A non-empty list replaces all rows; null or empty keeps the current rows and only ends
        // the pull-down animation.
        if (list != null && list.size() > 0) {
            SLog.d(TAG, "onEventGetLatest , count : " + list.size());

            if (mDataAdapter != null) {
                mDataAdapter.setData(list);
                mDataAdapter.notifyDataSetChanged();
            }

            if (mEventList != null)
                mEventList.onPullDownRefreshComplete();

            // Posted as a message so the load mode is chosen after the new rows are set on the
            // adapter.
            mHandler.sendEmptyMessage(WHAT_SET_PULL_REFRESH);
        } else if (mEventList != null) {
            mEventList.onPullDownRefreshComplete();
        }
    }
    public void onEventGetPrev(List<EventInfo> list) {
        mHandler.removeMessages(WHAT_CANCEL_REFRESH);

        // Null ends both animations and hides the footer loader, while an empty list still goes
        // through updateData and ends only the pull-up animation.
        if(list == null){
            resetRefreshView();
        }else {
            SLog.d(TAG, "onEventGetPrev , count : " + list.size());

            if (mDataAdapter != null) {
                mDataAdapter.updateData(list);
                mDataAdapter.notifyDataSetChanged();
            }

            if (mEventList != null)
                mEventList.onPullUpRefreshComplete();
        }
    }

    /**
     * Called by the timeout and by a null pull-up answer.
     */
    public void resetRefreshView(){
        if(mEventList != null){
            mEventList.onPullDownRefreshComplete();
            mEventList.onPullUpRefreshComplete();

            mEventList.setFooterLoadingLayoutVisible(false);
        }
    }

    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case WHAT_ON_PULL_DOWN_REFRESH :
                    SLog.d(TAG, "Handler Message : WHAT_ON_PULL_DOWN_REFRESH");
                    // Each request arms its own timeout, which onEventGetLatest or onEventGetPrev
                    // removes when the answer comes.
                    mHandler.sendEmptyMessageDelayed(WHAT_CANCEL_REFRESH,10000);
                    mAlertActivityCallback.getEventData();
                    break;
                case WHAT_ON_PULL_UP_REFRESH :
                    SLog.d(TAG, "Handler Message : WHAT_ON_PULL_UP_REFRESH");
                    mHandler.sendEmptyMessageDelayed(WHAT_CANCEL_REFRESH,10000);
                    // The last row is the anchor for older events; if getData returns null no
                    // request is made and the timeout later resets the list.
                    EventInfo last = mDataAdapter.getData(mDataAdapter.getCount()-1);
                    if(last != null) {
                        mAlertActivityCallback.getPreviousEventData(last);
                    }
                    break;
                case WHAT_CANCEL_REFRESH :
                    SLog.d(TAG, "Handler Message : WHAT_CANCEL_REFRESH");
                    resetRefreshView();
                    break;
                case WHAT_SET_PULL_REFRESH :
                    SLog.d(TAG, "Handler Message : WHAT_SET_PULL_REFRESH");
                    if(mEventList != null) {
                        // When the rows overflow the screen, pull loading is turned off and scroll
                        // loading on; when they fit, the reverse.
                        if(isMoreThanOnePage()) {
                            mEventList.setPullLoadEnabled(false);
                            mEventList.setScrollLoadEnabled(true);
                        }else {
                            mEventList.setPullLoadEnabled(true);
                            mEventList.setScrollLoadEnabled(false);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Measures every row with no size limit and adds their heights, returning true when the sum
     * reaches the root view's height. With a 1200 px root and 200 px rows, 5 rows give 1000 and
     * false, 6 rows give 1200 and true. It returns false while any of the three fields is null.
     */
    private boolean isMoreThanOnePage(){
        boolean isOutsideScreen = false;
        if(mRootView != null && mDataAdapter != null && mEventList != null) {
            View mView = null;
            int totalHeight = 0;
            for (int i = 0; i < mDataAdapter.getCount(); i++) {
                mView = mDataAdapter.getView(i, null, mEventList.getRefreshableView());
                mView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                totalHeight += mView.getMeasuredHeight();
            }
            if(mRootView != null && mRootView.getHeight() > totalHeight) {
                SLog.i(TAG,"Parent HEIGHT:"+mRootView.getHeight());
                SLog.i(TAG,"ListView HEIGHT:"+totalHeight);
            }else{
                isOutsideScreen = true;
            }
        }
        return isOutsideScreen;
    }

    /**
     * The host does the fetching, and the fragment expects the results through onEventGetLatest
     * and onEventGetPrev.
     */
    public interface Callback{
        void getEventData();
        void getPreviousEventData(EventInfo event);
    }
    private View.OnClickListener mSnapshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){

            // The clicked view's tag must hold the row position as an Integer.
            int position = ((int) v.getTag());
            SLog.i(TAG, "SnapshotClickListener , onClick , position= " + position);
            MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Alert.VIDEO_EVENT");
            if (mDataAdapter != null) {
                EventInfo event = mDataAdapter.getData(position);
                String jsonstr = event.toJSON().toString();

                // The extras carry the Quasavo id, the event as JSON and its position;
                // backFromAlertDetail reads the same event key. The request goes through the
                // activity with request code 0, so the activity receives the result.
                Intent intent = new Intent(getActivity(), AlertDetailActivity.class);
                intent.putExtra("extras_quasavo_id", mActivityCallback.getQuasavoId());
                intent.putExtra("extras_event_info", jsonstr);
                intent.putExtra("extras_event_info_position", position);
                getActivity().startActivityForResult(intent, 0);
            }

        }
    };

}
