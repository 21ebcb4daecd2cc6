/*
 * A full-width popup that lists quasavos by name and lets the user pick one. An ArrayAdapter
 * subclass fills each row with a name, highlights the row whose id equals the current id, and tags
 * the row with its position. A tapped row's tag is read back to index the shared list, the popup
 * is dismissed, and the chosen id is reported. A tap on the content view outside the rows only
 * dismisses. Every dismissal also reaches the listener through onPopWindowDimiss.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;

import java.util.ArrayList;

/**
 * Popup listing sentris, with the current one highlighted. A tapped row is reported through
 * OnQuasavoSwitchListener.
 */
public class DevicesListPopupWindow extends PopupWindow {

    private static final String TAG = DevicesListPopupWindow.class.getSimpleName();

    private Context mContext = null;

    private ArrayList<QuasavoNameData> mList = null;

    private ListView mPopListView = null;

    private OnQuasavoSwitchListener mListener = null;

    private String mCurrentQuasavoId = null;

    public DevicesListPopupWindow(Context context, ArrayList<QuasavoNameData> list,
            String currentQuasavoId, OnQuasavoSwitchListener listener) {
        // The layout is inflated with no parent, so its root layout params are ignored. The
        // popup's size comes from the MATCH_PARENT width and WRAP_CONTENT height given here.
        super(LayoutInflater.from(context).inflate(R.layout.layout_devices_popup_list, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContext = context;
        mList = list;
        mCurrentQuasavoId = currentQuasavoId;
        mListener = listener;
        View contentView = getContentView();
        // Rows have their own click listener, so this fires only for taps on the content view
        // outside them.
        contentView.setOnClickListener(mOnClickListener);
        mPopListView = (ListView) contentView.findViewById(R.id.devices_listview);
        mPopListView.setAdapter(
                new MyAdapter(mContext, R.layout.layout_devices_popup_item, R.id.text1, mList));

        // This also runs for the dismiss() in the item click, so the listener gets
        // onPopWindowDimiss before onQuasavoSwitched.
        setOnDismissListener(mOnDismissListener);
    }

    /**
     * Runs for every dismissal, both from mOnClickListener and from a row click.
     */
    private OnDismissListener mOnDismissListener = new OnDismissListener() {

        @Override
        public void onDismiss() {
            if (mListener != null) {
                mListener.onPopWindowDimiss(DevicesListPopupWindow.this);
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * With no listener it returns before dismiss(), so the popup stays open. The position is taken
     * from the tag set in getView, and a row without an Integer tag is ignored.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mListener == null) {
                return;
            }
            Object obj = view.getTag();
            int position = -1;
            if (obj != null && (obj instanceof Integer)) {
                position = (Integer) obj;
            }
            if (position >= 0) {
                SLog.i(TAG, "onItemClick : position = " + position + "  list size = " + mList.size());
                dismiss();
                mListener.onQuasavoSwitched(mList.get(position).getQuasavoId());
            }
        }
    };

    public static interface OnQuasavoSwitchListener {
        public void onQuasavoSwitched(String quasavoId);

        public void onPopWindowDimiss(PopupWindow popupWindow);
    }

    /**
     * A plain holder pairing a quasavo id with its display name.
     */
    public static class QuasavoNameData {
        private String mQuasavoId = null;

        private String mQuasavoName = null;

        public QuasavoNameData(String id, String nane) {
            this.mQuasavoId = id;
            this.mQuasavoName = nane;
        }

        public String getQuasavoId() {
            return mQuasavoId;
        }

        public String getQuasavoName() {
            return mQuasavoName;
        }
    }

    /**
     * getItem returns the name, so the default ArrayAdapter row shows the quasavo name in text1.
     */
    private class MyAdapter extends ArrayAdapter {

        /**
         * The same list instance as the outer mList, so the rows and the click handler index the
         * same data.
         */
        private ArrayList<QuasavoNameData> mList = null;

        public MyAdapter(Context context, int resource, int textViewResourceId,
                ArrayList<QuasavoNameData> list) {
            super(context, resource, textViewResourceId, list);
            mList = list;
        }

        @Override
        public String getItem(int position) {
            return mList.get(position).getQuasavoName();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass reuses convertView when it can and puts getItem(position) into the
            // text1 view.
            View v = super.getView(position, convertView, parent);
            SLog.i(TAG, "MyAdapter getView  , position = " + position);
            if (v == null) {
                // Something is wrong,return null;
                return null;
            }

            // With an empty current id the row gets no highlight, click listener or tag here, so a
            // freshly created row cannot be selected.
            if (TextUtils.isEmpty(mCurrentQuasavoId)) {
                SLog.w(TAG, "mCurrentQuasavoId is null, please check here");
            } else {
                // Both branches set a color because a recycled convertView may still carry the
                // highlight from another position.
                if (mCurrentQuasavoId.equals(mList.get(position).getQuasavoId())) {
                    // Hightlight the current quasavo.
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    // Restore color
                    v.setBackgroundColor(Color.WHITE);
                }
                v.setOnClickListener(mItemClickListener);
                // The tag is set again on every bind, so a recycled row reports its new position
                // to mItemClickListener.
                v.setTag(position);
            }
            return v;
        }

    }
}
