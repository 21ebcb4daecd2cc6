/*
 * Backs a scrolling list of alert rows for one quasavo. The constructor asks AlertCacheHelper for
 * cached alerts and hands it mUiHandler, which applies the delivered list only if no list has been
 * set in the meantime. Callers then replace the list with setData or append to it with updateData.
 * getView binds each EventInfo to a recycled row, and cacheAlertList writes the current list back
 * through the same helper as JSON.
 */
package com.quasavo.sentriapp.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.content.MediaItem;
import com.quasavo.lib.content.MediaType;
import com.quasavo.lib.content.MediaValues;
import com.quasavo.lib.content.MessageBuilder;
import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.AlertCacheHelper;
import com.quasavo.sentriapp.util.images.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one quasavo's alerts, starting from the cached copy loaded when the adapter is built.
 */
public class AlertAdapter extends BaseAdapter {

    private static final String TAG = AlertAdapter.class.getSimpleName();

    private Context mContext = null;
    private List<EventInfo> mData = null;
    /**
     * Shared by the cache read in the constructor and the write in cacheAlertList.
     */
    private AlertCacheHelper mCacheHelper = new AlertCacheHelper();
    private String mQuasavoId;
    /**
     * Attached once to each row's snapshot view; getView stores the row position in that view's
     * tag for this listener to read.
     */
    private View.OnClickListener mSnapshotClickListener = null;

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that creates the
     * adapter. msg.obj must hold a List<EventInfo>.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SLog.d(TAG, "Get alerts from cache file");
            List<EventInfo> infoList = (List<EventInfo>) msg.obj;
            // The cached copy only stands in until the server's list has been set.
            if (mData == null) {
                setData(infoList);
                notifyDataSetChanged();
            }
        }
    };

    public AlertAdapter(Context context, String quasavoId, View.OnClickListener clickListener) {
        mContext = context;
        mQuasavoId = quasavoId;
        mSnapshotClickListener = clickListener;
        mCacheHelper.getAlerts(mContext, mUiHandler, quasavoId);
    }

    /**
     * Once a list is held, later calls copy into it rather than swapping the reference, so the
     * first list ever passed in is cleared and refilled. The list must not be null, because the
     * log line calls size() on it.
     */
    public void setData(List<EventInfo> list) {
        SLog.d(TAG, "setData , list count: " + list.size());
        if (mData != null) {
            mData.clear();
            mData.addAll(list);
        } else
            mData = list;
    }

    /**
     * Appends only: before setData or the cache delivery has run, mData is null and the new items
     * are dropped.
     */
    public void updateData(List<EventInfo> list) {
        SLog.d(TAG, "updateData , list count: " + list.size());
        if (mData != null) {
            mData.addAll(list);
        }
    }

    /**
     * No bounds check here, so an out-of-range position throws from List.get.
     */
    public EventInfo getData(int position) {
        return mData != null ? mData.get(position):null;
    }

    /**
     * Positions outside 0..size-1 and a missing list are ignored. For three alerts, 0 to 2 are
     * updated and 3 returns early.
     */
    public void setFalseAlarmAt(int position, boolean flase){
        SLog.d(TAG, "Position : " + position + " set Flase Alarm to " + flase);

        if (mData == null)
            return;

        if (position < 0 || position > (mData.size() - 1))
            return;

        EventInfo info = mData.get(position);
        info.setFalseAlarm(flase);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SLog.i(TAG, "Adapter getView , position : " + position);

        View v = convertView;
        if (v == null){
            v = LayoutInflater.from(mContext).inflate(R.layout.layout_event_list_item, null);
        }

        // The holder is cached in the row's tag, so the view lookups and the listener wiring run
        // once per inflated row, not on every bind.
        ViewHolder vh = (ViewHolder) v.getTag();
        if (vh == null) {
            vh = new ViewHolder();
            vh.mEventIcon = (ImageView) v.findViewById(R.id.event_icon);
            vh.mEventDescription = (TextView) v.findViewById(R.id.event_content);
            vh.mEventTime = (TextView) v.findViewById(R.id.time);
            vh.mEventSnapshot = (ImageView) v.findViewById(R.id.event_snapshot);
            vh.mEventSnapshot.setOnClickListener(mSnapshotClickListener);
            v.setTag(vh);

        }

        // getCount reports 0 while mData is null, so the list never asks for a row in that state.
        EventInfo info = mData.get(position);

        if (MessageEnum.haveSnapshotByType(info.getDataType())) {
            // A recycled row may still show the previous alert's play badge, so it is cleared
            // first. The default image stays as the background until a snapshot loads.
            vh.mEventSnapshot.setImageResource(0);
            vh.mEventSnapshot.setBackgroundResource(R.drawable.img_alerts_defaultimage);
            MediaValues mvs = info.getMediaValues();
            if (mvs != null && mvs.size() > 0) {
                for (MediaItem item : mvs) {
                    SLog.i(TAG, "Media type: " + item.getType().toString() +
                            "   bucket id:" + item.getBucket_id() +
                            "  bucket path:" + item.getBucket_path());
                    // && binds tighter than ||, so a VIDEO item always gets the play badge, while
                    // an AUDIO item gets it only with a non-empty bucket path.
                    if (item.getType().getType() == MediaType.VIDEO.getType() ||
                            item.getType().getType() == MediaType.AUDIO.getType() &&
                                    item.getBucket_path().length() > 0) {
                        vh.mEventSnapshot.setImageResource(R.drawable.btn_play_video_selector);
                    }
                    if(item.getType().getType() == MediaType.SNAPSHOT.getType()) {
                        // The snapshot goes into the background, so a play badge set as the image
                        // from another item in the same list shows on top of it.
                        ImageLoader.getInstance(mContext)
                                .setBackgroundImage(item.getBucket_path(), item.getBucket_id(), item.getBucket_path()
                                , vh.mEventSnapshot);
                    }
                }
            }

            vh.mEventSnapshot.setVisibility(View.VISIBLE);
            vh.mEventSnapshot.setTag(Integer.valueOf(position));

        } else{
            vh.mEventSnapshot.setVisibility(View.GONE);
        }

        // The icon and text are chosen by message id, while the snapshot decision above uses the
        // data type.
        vh.mEventIcon.setImageResource(MessageEnum.type2IconResId(info.getMessageId()));

        String description = mContext.getApplicationContext().getResources().
                getString(MessageEnum.type2TitleResId(info.getMessageId()));

        String title = MessageBuilder.buildTitle(mContext, info.getMessageId(), info.getMessageValues());

        vh.mEventDescription.setText(title);

        String pattern = "";
        // The time pattern follows the device's 12- or 24-hour setting.
        if(CommonUtil.is24HourFormat(mContext)) {
            pattern = mContext.getResources().getString(R.string.alert_time_format_time_pattern_24);
        } else {
            pattern = mContext.getResources().getString(R.string.alert_time_format_time_pattern_12);
        }

        String time = CommonUtil.formatTime(pattern, info.getReportedTime());
        vh.mEventTime.setText(time);

        // Both branches set the icon state because a recycled row keeps the enabled flag from its
        // last alert. The false-alarm suffix is appended to the time text set just above.
        if (info.isFalseAlarm()) {
            vh.mEventIcon.setEnabled(false);
            CharSequence text = vh.mEventTime.getText();
            vh.mEventTime.setText(text + mContext.getResources().getString(R.string.alert_false_alarm_text));
        } else {
            vh.mEventIcon.setEnabled(true);
        }

        return v;
    }

    /**
     * No cacheAlerts call is made for a missing or empty list, so whatever was cached before is
     * left as it is.
     */
    public void cacheAlertList(String quasavoId) {
        if(mData != null && mData.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for(EventInfo info : mData){
                jsonArray.put(info.toJSON());
            }

            mCacheHelper.cacheAlerts(mContext, jsonArray, quasavoId);
        }
    }

    public List<EventInfo> alertListFromJSON(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Row views looked up once per inflated row and reused on every later bind.
     */
    private class ViewHolder {
        ImageView mEventIcon;
        TextView mEventDescription;
        TextView mEventTime;
        ImageView mEventSnapshot;
    }

}
