/*
 * Renders list rows from three caller-supplied lists of provider names, display names and icon
 * resource ids, where the same index is one row. The row count comes from the display-name list,
 * and each row shows that name and the matching icon. The provider-name list is not displayed;
 * getItemProviderName exposes it so a click can be mapped to its provider. Inflated rows keep a
 * holder in their tag, so recycled views skip findViewById.
 */
package com.quasavo.sentriapp.ui.smartdevices;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.sentriapp.R;

import java.util.List;

public class DevicesAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private List<String> mDeviceNameList;
    private List<String> mProviderNameList;
    private List<Integer> mDeviceIconRes;
    private Context mContext;
    
    /**
     * The lists are stored by reference, not copied, and are read on every call; they must be
     * equally long, or get throws for positions past the shorter list.
     */
    public DevicesAdapter(    
            Context context, 
            List<String> prividerNameList, 
            List<String> nameList, 
            List<Integer> iconRes) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mProviderNameList = prividerNameList;
        mDeviceNameList = nameList;
        mDeviceIconRes = iconRes;
    }
    
    /**
     * Resolves the resource id each time a row is bound.
     */
    private Drawable getDrawableByIndex(int index) {
        int id = mDeviceIconRes.get(index);
        Resources res = mContext.getResources();
        return res.getDrawable(id);
    }
    
    class BridgeListItem{
        private ImageView iconView;
        private TextView lableView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BridgeListItem listItem;
        // Inflates only when there is no view to recycle; the tag holds the holder for later
        // reuse.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.layout_devices_group_item, null);
            listItem = new BridgeListItem();
            listItem.iconView = (ImageView) convertView.findViewById(R.id.group_icon);
            listItem.lableView = (TextView) convertView.findViewById(R.id.group_text);
            convertView.setTag(listItem);
        }else {
            listItem = (BridgeListItem) convertView.getTag();
        }
        String name = mDeviceNameList.get(position);
        Drawable img = getDrawableByIndex(position);
        // The icon is set as the view background, so it stretches to the ImageView bounds.
        listItem.iconView.setBackground(img);
        listItem.lableView.setText(name);
        
        return convertView;
    }

    @Override
    public int getCount() {
        // The count comes from display names, so the provider and icon lists must be at least this
        // long.
        return mDeviceNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceNameList.get(position);
    }
    
    public String getItemProviderName(int position) {
        return mProviderNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every row; AddNewDevices identifies clicks by position instead.
        return 0;
    }

}
