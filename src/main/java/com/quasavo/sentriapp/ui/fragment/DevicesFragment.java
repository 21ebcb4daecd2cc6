/*
 * Shows the current Quasavo's smart devices in a pull-to-refresh expandable list, with one group
 * per raw device type. DeviceAdapter rebuilds its groups from SmartDeviceManager each time
 * onSmartDeviceListChanged runs, which happens on resume, on controller list updates and on
 * handler messages. Switch buttons and light rows change the device's local on/off state and send
 * its JSON through QuasavoController. Thermostat rows open a control activity. A pull-down goes
 * through mHandler: after a delay the host activity is asked for data, and a later message ends
 * the refresh indicator if no list update has done so.
 */
package com.quasavo.sentriapp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.lib.smartdevices.content.AuthState;
import com.quasavo.lib.smartdevices.content.Supports;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.QuasavoLightDevice;
import com.quasavo.lib.smartdevices.models.QuasavoThermoDevice;
import com.quasavo.lib.smartdevices.models.QuasavoToggleDevice;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshBase;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshExtListView;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.SmartDeviceManager;
import com.quasavo.sentriapp.ui.smartdevices.AddNewDevices;
import com.quasavo.sentriapp.ui.smartdevices.HaierACControlActivity;
import com.quasavo.sentriapp.ui.smartdevices.NestControlActivity;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.ProviderCategoryEnum;
import com.quasavo.sentriapp.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Lists the smart devices of the current Quasavo, one expandable group per device type. The host
 * activity must implement both Util.MainActivityCallback and Callback, because onAttach casts it
 * to each.
 */
public class DevicesFragment extends Fragment implements View.OnClickListener, QuasavoController.DeviceUpdateListener {
    private final static boolean LOCAL_DEBUG = false;
    private final static String TAG = DevicesFragment.class.getSimpleName();

    /**
     * Delay in milliseconds before the list is re-rendered after a switch click; the rebuild
     * rebinds the button and resets its loading tag.
     */
    private static final long DELAY_FOR_CLICK = 30;

    private View mRootView;

    private QuasavoController mQuasavoController;

    /**
     * Keyed by device id and holding the last timeout message posted for that device's switch; a
     * newer click for the same id replaces the entry.
     */
    private HashMap<String, Message> mTimeoutMsg = new HashMap<String, Message>();

    private LinearLayout mAddNewDevices;

    private PullToRefreshExtListView mDeviceListView;
    private DeviceAdapter mDeviceAdapter;

    private Util.MainActivityCallback mActivityCallback = null;
    private Callback mDevicesActivityCallback = null;

    private static final int VIEW_TYPE_GROUP = 100;
    private static final int VIEW_TYPE_CHILD = 101;

    /**
     * Message codes for mHandler; they are only ever sent through mHandler within this fragment.
     */
    private static final int WHAT_SET_DEVICE_TIMEOUT = 0;
    private static final int WHAT_ON_PULL_DOWN_REFRESH = 1;
    private static final int WHAT_CANCEL_REFRESH = 2;

    private View.OnClickListener mOnClickAddDevicesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click is logged before the view check, so any view using this listener is
            // counted.
            MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Device.ADD_NEW_DEVICE");
            if (v == mAddNewDevices) {
                Intent intent = new Intent(DevicesFragment.this.getActivity(), AddNewDevices.class);
                String quasavoId = mActivityCallback.getQuasavoId();
                // AddNewDevices is only started when a Quasavo id is known; with an empty id the
                // click does nothing beyond logging.
                if (!TextUtils.isEmpty(quasavoId)) {
                    intent.putExtra("extras_quasavo_id", mActivityCallback.getQuasavoId());
                    startActivityForResult(intent, 0);
                }
            }
        }
    };

    private PullToRefreshBase.OnRefreshListener<ExpandableListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
            // The real work is deferred 1.5 s through the handler, which then asks the activity
            // for data and arms an 8 s cancel; in the worst case the spinner stops about 9.5 s
            // after the pull.
            mHandler.sendEmptyMessageDelayed(WHAT_ON_PULL_DOWN_REFRESH, 1500);
            MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Device.PULL_DOWN_REFRESH");
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        }
    };

    private View.OnClickListener OnSwitchBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The loading tag blocks repeat clicks while a previous toggle is still waiting for
            // the list to be re-rendered; getChildView sets it back to false on every bind.
            Boolean is_loading = (Boolean) v.getTag(R.id.device_ctrl_btn_tag_is_loading);
            if (is_loading != null && is_loading)
                return;

            // The device is attached to the button by getChildView for switch rows only, so a null
            // tag or a missing controller makes the click a no-op.
            QuasavoToggleDevice toggleDevice = (QuasavoToggleDevice) v.getTag(R.id.device_ctrl_btn_tag_data);
            if (mQuasavoController == null || toggleDevice == null)
                return;

            // toggle changes the local model first, so the JSON built next carries the new state
            // that is sent to the controller.
            toggleDevice.toggle();
            JSONObject json = toggleDevice.toJSON();
            if (json != null) {
                SLog.d(TAG, json.toString());
            }
            MobileDataCollector.getInstance(getActivity()).clickSwitchButtonEvent(toggleDevice);
            mQuasavoController.setSmartDevice(mActivityCallback.getQuasavoId(), json);
            ((ImageView) v).setImageResource(R.drawable.device_control_btn_waiting);
            v.setTag(R.id.device_ctrl_btn_tag_is_loading, true);

            // The message carries the button view as obj and is also stored per device id so it
            // can be looked up later.
            Message msg = mHandler.obtainMessage(WHAT_SET_DEVICE_TIMEOUT, v);
            mHandler.sendMessageDelayed(msg, DELAY_FOR_CLICK);
            mTimeoutMsg.put(toggleDevice.getDeviceId(), msg);
        }
    };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment; all list and view work in handleMessage relies on that being the UI
     * thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A full rebuild also rebinds every switch button, clearing its waiting image and
                // loading flag.
                case WHAT_SET_DEVICE_TIMEOUT:
                    onSmartDeviceListChanged(false);
                    break;

                case WHAT_ON_PULL_DOWN_REFRESH:
                    // The cancel is armed before the data request so the refresh indicator is
                    // cleared after 8 s even if no list update arrives.
                    sendEmptyMessageDelayed(WHAT_CANCEL_REFRESH, 8000);
                    mDevicesActivityCallback.getSmartDeviceConserveData();
                    break;

                // Stops both refresh indicators; onSmartDeviceListChanged may already have
                // completed the pull-down one.
                case WHAT_CANCEL_REFRESH:
                    resetRefreshView();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * View holder for group rows, stored on the row under the smart_device_view_holder tag key.
     */
    private class GroupHolder {
        ImageView groupIcon;
        TextView groupName;
    }

    /**
     * Group order is the ascending order of device type numbers, and a group position is the index
     * of its type among the map's keys.
     */
    private class DeviceAdapter extends BaseExpandableListAdapter {
        /**
         * Maps a device name to its {group index, child index} pair; devices with the same name
         * overwrite each other, so the last one listed wins.
         */
        private HashMap<String, int[]> mDeviceMap = new HashMap<String, int[]>();
        /**
         * Device type to its group; TreeMap keeps keys sorted so group positions are stable for a
         * given set of types.
         */
        private TreeMap<Integer, GroupContainer> mAllDeviceList = new TreeMap<Integer, GroupContainer>();

        public DeviceAdapter() {
        }

        private void clearData() {
            mDeviceMap.clear();
            mAllDeviceList.clear();
        }

        @SuppressWarnings("unused")
        private void dumpAll(Map<Integer, GroupContainer> map) {
            SLog.d(TAG, "==========================================-{ dumpAll");
            for (Integer groupType : map.keySet()) {
                GroupContainer groupContainer = map.get(groupType);
                SLog.d(TAG,"key=" + groupType);
                for (BaseSmartDevice d : groupContainer) {
                    SLog.d(TAG, "  name=" + d.getName());
                }
            }
            SLog.d(TAG, "==========================================-} dumpAll");
        }

        // Type 9 devices are shown like thermostats (type 3)
        private int processType(int type) {
            if (type == Supports.Type.HAIER_AC) {
                type = Supports.Type.TEMPERATURE;
            }
            return type;
        }

        /**
         * Rebuilds both maps from the manager's complete list for the current Quasavo id.
         */
        private void setData() {
            // Both maps are cleared first, so tempMap starts empty and every rebuild reflects only
            // the manager's current list.
            SmartDeviceManager deviceManager = SmartDeviceManager.getInstance(getActivity());
            List<BaseSmartDevice> deviceList = deviceManager.getCompleteSmartDeviceList(getActivity(), mActivityCallback.getQuasavoId());
            clearData();

            Map<Integer, GroupContainer> tempMap = new TreeMap<Integer, GroupContainer>();
            tempMap.putAll(mAllDeviceList);

            for (BaseSmartDevice sd : deviceList) {
                int type = sd.getType();
                String providerName = sd.getProvider();
                // Icon and category name come from the provider; only the first device seen for a
                // type sets them for that group.
                int categoryStrId = ProviderCategoryEnum.retrieveCategoryStrId(providerName);
                int iconResId = ProviderCategoryEnum.retrieveDisplayIconId(providerName);
                String categoryName = getActivity().getResources().getString(categoryStrId);

                // Types 6, 7 and 8 are not listed
                if (type == Supports.Type.HUE_AP
                        || type == Supports.Type.NEST_THERMO
                        || type == Supports.Type.NEST_NO_THERMO) {
                    continue;
                }

                // Groups are keyed by the raw type, not processType, so a type 9 device gets its
                // own group even though its row is drawn as a thermostat.
                GroupContainer groupContainer = null;
                if (!tempMap.containsKey(type)) {
                    groupContainer = new GroupContainer(iconResId, type, categoryName);
                } else {
                    groupContainer = tempMap.get(type);
                }
                groupContainer.add(sd);
                tempMap.put(type, groupContainer);
            }

            // Example: devices a (type 2), b (type 1), c (type 2) give groups {1:[b], 2:[a, c]},
            // so group 0 is type 1 and group 1 is type 2.
            mAllDeviceList = new TreeMap<Integer, GroupContainer>(tempMap);

            int groupIdx = 0;
            for (Integer type : mAllDeviceList.keySet()) {
                GroupContainer groupContainer = mAllDeviceList.get(type);
                int childIdx = 0;
                for (BaseSmartDevice d : groupContainer) {
                    // Continuing the example, b maps to {0,0}, a to {1,0} and c to {1,1},
                    // following TreeMap key order and list order within a group.
                    mDeviceMap.put(d.getName(), new int[] { groupIdx, childIdx });
                    childIdx++;
                }
                groupIdx++;
            }
        }

        /**
         * Returns -1 when there is no map or the position is negative; otherwise it reads the type
         * at that index of the sorted keys, e.g. keys {1, 3} and position 1 give 3.
         */
        private int getTypeByGroupPosition(int groupPosition) {
            int retType = -1;
            if (mAllDeviceList != null) {
                // The key array is rebuilt on every call, so each lookup costs time in proportion
                // to the number of groups.
                Integer[] typeAry = mAllDeviceList.keySet().toArray(new Integer[1]);
                retType = groupPosition <= typeAry.length && groupPosition >= 0 ? typeAry[groupPosition] : -1;
            }
            return retType;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Tells the list that rows may differ in enabled state; which children react to clicks
            // is decided by isChildSelectable.
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            int type = getTypeByGroupPosition(groupPosition);
            // Assumes the position is within getGroupCount, so the type maps to an existing group.
            GroupContainer groupContainer = mAllDeviceList.get(type);
            return groupContainer.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int type = getTypeByGroupPosition(groupPosition);
            GroupContainer groupContainer = mAllDeviceList.get(type);
            return groupContainer.size();
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            // Every child and group reports the same combined id, 0, so these ids do not tell rows
            // apart; hasStableIds is false as well.
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            int type = getTypeByGroupPosition(groupPosition);
            GroupContainer groupContainer = mAllDeviceList.get(type);
            return groupContainer.categoryName;
        }

        @Override
        public int getGroupCount() {
            return mAllDeviceList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            BaseSmartDevice smartDevice = getSmartDevice(groupPosition, childPosition);
            // Mapping through processType lets type 9 devices reuse the thermostat layout and
            // click handling.
            return processType(smartDevice.getType());
        }

        @Override
        public int getChildTypeCount() {
            // Child types handled by getChildView are 1, 2 and 3, so types 0..3 are declared.
            return 4;
        }

        /**
         * Finds the icon and name views once and stores them as a GroupHolder under the holder tag
         * key, which getGroupView reads back.
         */
        private View ensureGroupHolder(View view) {
            if (null != view) {
                Object objTag = view.getTag();
                if (null == objTag || !(objTag instanceof GroupHolder)) {
                    GroupHolder gh = new GroupHolder();
                    gh.groupIcon = (ImageView) view.findViewById(R.id.group_icon);
                    gh.groupName = (TextView) view.findViewById(R.id.group_text);
                    view.setTag(R.id.smart_device_view_holder, gh);
                }
            }
            return view;
        }

        /**
         * Group and child rows are recycled through the same list, so the view-type tag set at the
         * end of getGroupView and getChildView is what tells them apart.
         */
        private boolean isGroupConvertView(View convertView) {
            boolean retVal = false;
            if (convertView != null) {
                int viewType = (Integer) convertView.getTag(R.id.smart_device_view_type);
                if (viewType == VIEW_TYPE_GROUP) {
                    retVal = true;
                }
            }
            return retVal;
        }

        private boolean isChildConvertView(View convertView) {
            boolean retVal = false;
            if (convertView != null) {
                int viewType = (Integer) convertView.getTag(R.id.smart_device_view_type);
                if (viewType == VIEW_TYPE_CHILD) {
                    retVal = true;
                }
            }
            return retVal;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View groupView = null;

            // A recycled child row is never reused as a group row; a fresh group layout is
            // inflated instead.
            if (convertView != null && isGroupConvertView(convertView)) {
                groupView = convertView;
            } else {
                groupView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_devices_group_item, null);
            }

            groupView = ensureGroupHolder(groupView);
            GroupHolder groupHolder = (GroupHolder) groupView.getTag(R.id.smart_device_view_holder);

            // Each view is checked before use, so a missing group, holder, icon view or drawable
            // only leaves that part of the row unset.
            int type = getTypeByGroupPosition(groupPosition);
            GroupContainer groupContainer = mAllDeviceList.get(type);
            if (groupContainer != null) {
                int iconResId = groupContainer.iconResId;
                String categoryName = groupContainer.categoryName;
                if (groupHolder != null) {
                    if (groupHolder.groupIcon != null) {
                        Drawable drawable = getActivity().getResources().getDrawable(iconResId);
                        if (drawable != null)
                            groupHolder.groupIcon.setImageDrawable(drawable);
                    }
                    if (groupHolder.groupName != null)
                        groupHolder.groupName.setText(categoryName);
                }
            }
            // The tag is set on every bind so later recycling checks can recognise this view as a
            // group row.
            groupView.setTag(R.id.smart_device_view_type, VIEW_TYPE_GROUP);
            return groupView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View childView = null;
            // The layout is picked by the processed type, so a type 9 device follows the
            // thermostat branch below.
            int childType = getChildType(groupPosition, childPosition);

            if (!isChildConvertView(convertView)) {
                childView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_devices_child_item, null);
            } else {
                childView = convertView;
            }

            TextView deviceName = (TextView) childView.findViewById(R.id.device_name);
            ImageView controlBtn = (ImageView) childView.findViewById(R.id.control_btn);
            TextView emptyValueView = (TextView) childView.findViewById(R.id.empty_value);

            BaseSmartDevice smartDevice = getSmartDevice(groupPosition, childPosition);
            String name = smartDevice.getName();
            // Availability drives the enabled state of the name, the button and the whole row,
            // which lets the selectors draw unavailable devices differently.
            boolean isAvailable = smartDevice.isAvailable();

            deviceName.setText(name);
            deviceName.setEnabled(isAvailable);
            controlBtn.setEnabled(isAvailable);
            childView.setEnabled(isAvailable);

            // Each branch casts the model to the class for that type, so a device's type number
            // must match its model class.
            switch (childType) {
                case Supports.Type.SWITCH: // switch
                    QuasavoToggleDevice switchD = (QuasavoToggleDevice) smartDevice;
                    controlBtn.setVisibility(View.VISIBLE);
                    controlBtn.setImageResource(switchD.getIsOn() ? R.drawable.btn_taggle_on_selector : R.drawable.btn_taggle_off_selector);
                    // Only switch rows carry the device and click listener on the button; light
                    // rows are toggled by clicking the whole row in mOnChildClickListener.
                    controlBtn.setTag(R.id.device_ctrl_btn_tag_data, smartDevice);
                    controlBtn.setTag(R.id.device_ctrl_btn_tag_is_loading, false);
                    controlBtn.setOnClickListener(OnSwitchBtnClickListener);
                    emptyValueView.setVisibility(View.GONE);
                    break;

                case Supports.Type.LIGHT: // light
                    QuasavoLightDevice light = (QuasavoLightDevice) smartDevice;
                    controlBtn.setVisibility(View.VISIBLE);
                    controlBtn.setImageResource(light.getIsOn() ? R.drawable.btn_taggle_on_selector : R.drawable.btn_taggle_off_selector);
                    emptyValueView.setVisibility(View.GONE);
                    break;

                // Thermostats show a reading instead of a button; without a device id the reading
                // view is hidden too.
                case Supports.Type.TEMPERATURE: // thermostat
                    QuasavoThermoDevice thermo = (QuasavoThermoDevice) smartDevice;
                    String deviceId = thermo.getDeviceId();

                    controlBtn.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(deviceId)) {
                        emptyValueView.setVisibility(View.GONE);
                    } else {
                        // A scale of "F", in any letter case, shows the Fahrenheit value with the
                        // degree-Fahrenheit sign; any other scale shows Celsius cast to long,
                        // which drops any fractional part, with the degree-Celsius sign.
                        String currentTempValue = "F".equalsIgnoreCase(thermo.getScale()) ? thermo.getTempF() + "\u2109" : (long) thermo.getTempC() + "\u2103";
                        emptyValueView.setText(currentTempValue);
                        emptyValueView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Types other than switch, light and thermostat get no row view, and the tag step
                // below is skipped.
                default:
                    childView = null;
                    break;
            }

            // The view-type tag lets the next getChildView call reuse this row through
            // isChildConvertView.
            if (childView != null) {
                childView.setTag(R.id.smart_device_view_type, VIEW_TYPE_CHILD);
                childView.invalidate();
            }
            return childView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Only thermostats and lights with a non-empty device id are selectable, so switch
            // rows react only through their button.
            boolean isSelectable = false;
            BaseSmartDevice smartDevice = getSmartDevice(groupPosition, childPosition);
            if (smartDevice != null) {
                isSelectable = (smartDevice instanceof QuasavoThermoDevice || smartDevice instanceof QuasavoLightDevice)
                        && !TextUtils.isEmpty(smartDevice.getDeviceId());
            }
            return isSelectable;
        }

        private BaseSmartDevice getSmartDevice(int groupPosition, int childPosition) {
            int type = getTypeByGroupPosition(groupPosition);
            GroupContainer groupContainer = mAllDeviceList.get(type);
            return groupContainer.get(childPosition);
        }
    };

    /**
     * A group of devices that also carries the group's icon, raw type and display name; list order
     * is the order the devices were added in setData.
     */
    static class GroupContainer extends ArrayList<BaseSmartDevice> {
        private int iconResId;
        private int groupType;
        private String categoryName;

        public GroupContainer(int iconResId, int type, String categoryName) {
            this.iconResId = iconResId;
            groupType = type;
            this.categoryName = categoryName;
        }

        @Override
        public String toString() {
            return "GroupContainer{categoryName='" + categoryName + "', iconResId=" + iconResId + ", groupType="
                    + groupType + "}";
        }
    }

    /**
     * Handles row clicks for the two selectable kinds; returning true marks the click as consumed.
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            boolean retVal = false;
            if (mDeviceAdapter != null) {
                // The child type comes from processType, so type 9 devices land in the thermostat
                // branch.
                int childType = mDeviceAdapter.getChildType(groupPosition, childPosition);
                switch (childType) {
                    case Supports.Type.TEMPERATURE: // thermostat
                        QuasavoThermoDevice thermostat = (QuasavoThermoDevice) mDeviceAdapter.getSmartDevice(groupPosition, childPosition);
                        String deviceId = thermostat.getDeviceId();
                        String provider = thermostat.getProvider();

                        // A thermostat without an id opens nothing and the click is reported as
                        // not handled.
                        if (TextUtils.isEmpty(deviceId)) {
                            retVal = false;
                            break;
                        }

                        // Provider "haier_ac" opens the AC screen with provider, id and Quasavo id
                        // as extras; any other provider opens the Nest screen with the structure
                        // and thermostat JSON passed as strings.
                        if ("haier_ac".equals(provider)) {
                            Intent intent = new Intent(getActivity(), HaierACControlActivity.class);
                            intent.putExtra("KEY_PROVIDER", thermostat.getProvider());
                            intent.putExtra("KEY_ID", thermostat.getDeviceId());
                            intent.putExtra("KEY_QUASAVO_ID", mActivityCallback.getQuasavoId());
                            startActivity(intent);
                        } else {
                            JSONObject structureJsonObj = thermostat.getStructureJsonObj();
                            JSONObject thermostatJsonObj = thermostat.getThermostatJsonObj();
                            Intent intent = new Intent(getActivity(), NestControlActivity.class);
                            // Each JSON extra is added only when present, so the Nest screen may
                            // receive neither, one or both.
                            if (structureJsonObj != null)
                                intent.putExtra("structure_json", structureJsonObj.toString());
                            if (thermostatJsonObj != null)
                                intent.putExtra("thermo_json", thermostatJsonObj.toString());
                            startActivity(intent);
                            MobileDataCollector.getInstance(getActivity()).clickNestButtonEvent(thermostat, "Mobile.Click.Device.NEST_BUTTON");
                        }
                        retVal = true;
                        break;

                    case Supports.Type.LIGHT: // light
                        QuasavoLightDevice lightDevice = (QuasavoLightDevice) mDeviceAdapter.getSmartDevice(groupPosition, childPosition);
                        if (mQuasavoController != null && lightDevice != null) {
                            // The light's state is flipped locally and the clicked row's icon is
                            // updated at once; unlike switches, no timeout message is posted.
                            lightDevice.toggle();
                            ImageView controlBtn = (ImageView)v.findViewById(R.id.control_btn);
                            controlBtn.setImageResource(lightDevice.getIsOn() ? R.drawable.btn_taggle_on_selector : R.drawable.btn_taggle_off_selector);
                            JSONObject json = lightDevice.toJSON();
                            SLog.d(TAG, "setLightToggle = " + (json == null ? "setLightToggle is NULL !!" : json.toString()));
                            // Sends the new state for the current Quasavo id; the JSON is logged
                            // first and may be null.
                            mQuasavoController.setSmartDevice(mActivityCallback.getQuasavoId(), json);
                            MobileDataCollector.getInstance(getActivity()).clickLightButtonEvent(lightDevice);
                            retVal = true;
                        }
                        break;

                    default:
                        break;
                }
            }
            return retVal;
        }
    };

    /**
     * Implemented by the host activity; called from the handler 1.5 s after a pull-down so the
     * activity can reload device data.
     */
    public static interface Callback {
        void getSmartDeviceConserveData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts run on attach, so the activity must implement both interfaces before the
        // fragment is attached.
        mActivityCallback = (Util.MainActivityCallback) activity;
        mDevicesActivityCallback = (Callback) activity;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume so changes made in other screens show up; the
        // null-adapter guard covers a resume before the view exists.
        onSmartDeviceListChanged(false);
    }

    @Override
    public void onSmartDeviceConserveListChanged() {
        // A controller update rebuilds the list but leaves pending switch timeouts in place.
        onSmartDeviceListChanged(false);
    }

    @Override
    public void onSmartDeviceNewListChanged() {
        // Not handled
    }

    @Override
    public void onNestAuthTokenChanged(String token, long expiresIn) {
        // Not handled
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is fetched once here and used for every setSmartDevice call from this
        // fragment.
        mQuasavoController = QuasavoController.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation; it must be detached from its old parent
        // first, because a view that still has a parent cannot be added to a new container.
        if (mRootView != null) {
            ViewGroup p = (ViewGroup) mRootView.getParent();
            if (p != null) {
                p.removeView(mRootView);
            }
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.fragment_main_devices, container, false);

        // Adapter and listeners are created only with the first root view, so reuse of the root
        // keeps the same adapter and its data.
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView = (PullToRefreshExtListView) mRootView.findViewById(R.id.device_list);
        mDeviceListView.setOnRefreshListener(mOnRefreshListener);

        mDeviceListView.getRefreshableView().setEmptyView(mRootView.findViewById(R.id.empty_view));
        mDeviceListView.getRefreshableView().setAdapter(mDeviceAdapter);
        mDeviceListView.getRefreshableView().setOnChildClickListener(mOnChildClickListener);

        mAddNewDevices = (LinearLayout) mRootView.findViewById(R.id.add_new_device);
        mAddNewDevices.setOnClickListener(mOnClickAddDevicesListener);
        return mRootView;
    }

    public void onSmartDeviceListChanged(boolean forceCleanTimeoutMsg) {
        // The adapter exists only after onCreateView, so earlier calls are logged and ignored;
        // when it exists, mDeviceListView exists too.
        if (mDeviceAdapter == null) {
            SLog.d(TAG, "onSmartDeviceListChange mDeviceAdapter is null");
            return;
        }
        // setData must run before notifyDataSetChanged so the list reads the new group map when it
        // redraws.
        mDeviceAdapter.setData();
        mDeviceAdapter.notifyDataSetChanged();
        mDeviceListView.onPullDownRefreshComplete();
        // Every group is expanded after each rebuild, so all devices stay visible and the user's
        // collapsed state is not kept.
        for (int i = 0; i < mDeviceAdapter.getGroupCount(); i++) {
            mDeviceListView.getRefreshableView().expandGroup(i);
        }
        // When forced, every pending switch timeout is removed at once, not just one device's.
        if (forceCleanTimeoutMsg) {
            this.mHandler.removeMessages(WHAT_SET_DEVICE_TIMEOUT);
        }
    }

    @Override
    public void onSmartDeviceAuthStateChanged(String provider, AuthState authState) {
        // Not handled
    }

    @Override
    public void onClick(View v) {
        // Not handled
    }

    /**
     * Clean TimeoutMsg By deviceID
     * @param deviceId
     */
    private void cleanTimeoutMsg(String deviceId) {
        // Looks up the message stored by the switch listener for this id; nothing is removed when
        // no message was recorded.
        Message msg = mTimeoutMsg.get(deviceId);
        if (msg != null) {
            mHandler.removeMessages(WHAT_SET_DEVICE_TIMEOUT, msg);
        }
    }

    /**
     * Safe to call before the view exists; it then does nothing.
     */
    public void resetRefreshView() {
        if (mDeviceListView != null) {
            mDeviceListView.onPullDownRefreshComplete();
            mDeviceListView.onPullUpRefreshComplete();
        }
    }
}
