/*
 * Pairs each supported provider key with a display name, a category string resource and a drawable
 * resource. The static retrieve methods scan values() in declaration order and compare the given
 * key with TextUtils.equals. They return a field from the first matching constant. A key missing
 * from the table gets a fallback instead of an exception: "Unknown" for the name and 0 for both
 * resource ids.
 */
package com.quasavo.sentriapp.util;

import android.text.TextUtils;

import com.quasavo.sentriapp.R;

public enum ProviderCategoryEnum {
    /**
     * The first argument is the key the retrieve methods match on. Matching is case-sensitive, so
     * "Wemo" would not find WEMO.
     */
    WEMO("wemo", "Belkin switch", R.string.smart_device_switch, R.drawable.ic_devices_switch),
    HUE("hue", "Philips Hue", R.string.smart_device_lighting, R.drawable.ic_devices_lighting),
    NEST("nest", "Nest thermostat", R.string.smart_device_thermo, R.drawable.ic_devices_nest),
    LOCKITRON("lockitron", "Lockitron", R.string.smart_device_door_lock, R.drawable.ic_devices_switch),
    HAIER_AC("haier_ac", "Haier AC", R.string.smart_device_thermo, R.drawable.ic_devices_nest);

    private String providerName;
    private String displayName;
    private int categoryStrId;
    private int drawableId;

    /**
     * Arguments arrive in the same order as in each constant above: provider key, display name,
     * category string id, drawable id.
     */
    private ProviderCategoryEnum(String pn, String dn, int strId, int drawId) {
        providerName = pn;
        displayName = dn;
        categoryStrId = strId;
        drawableId = drawId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getCategoryStrId() {
        return categoryStrId;
    }

    public String getProviderName() {
        return providerName;
    }

    public static String retrieveDisplayName(String pName) {
        String iconName = "Unknown";
        for (ProviderCategoryEnum pcEnum:
                ProviderCategoryEnum.values()) {
            if (TextUtils.equals(pcEnum.getProviderName(), pName)) {
                iconName = pcEnum.getDisplayName();
                break;
            }
        }
        return iconName;
    }

    public static int retrieveDisplayIconId(String pName) {
        // 0 comes back when no provider name matches. That includes a null key, because every
        // constant's provider name is non-null.
        int drawableId = 0;
        for (ProviderCategoryEnum pcEnum:
                ProviderCategoryEnum.values()) {
            if (TextUtils.equals(pcEnum.getProviderName(), pName)) {
                drawableId = pcEnum.getDrawableId();
                break;
            }
        }
        return drawableId;
    }

    public static int retrieveCategoryStrId(String pName) {
        int catStrId = 0;
        for (ProviderCategoryEnum pcEnum:
                ProviderCategoryEnum.values()) {
            if (TextUtils.equals(pcEnum.getProviderName(), pName)) {
                catStrId = pcEnum.getCategoryStrId();
                break;
            }
        }
        return catStrId;
    }

}
