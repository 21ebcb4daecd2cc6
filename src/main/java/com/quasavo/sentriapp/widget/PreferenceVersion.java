package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quasavo.sentriapp.R;

/**
 * Row with a title and the app version at its end.
 * The title comes from the layout's title attribute.
 */
public class PreferenceVersion extends PreferenceTwoText {

    public PreferenceVersion(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.preference_version);
    }
}
