package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.sentriapp.R;

/**
 * Row with a title only; the owner handles its click.
 * The title comes from the layout's title attribute.
 */
public class PreferenceOneText extends RelativeLayout {

    private TextView mTitle = null;

    public PreferenceOneText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init() runs first so the title view exists before the title attribute is applied.
        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference);
        for (int i = a.getIndexCount() - 1; i >= 0; --i) {
            int attr = a.getIndex(i);
            // Index 0 of the Preference styleable is the title text.
            if (attr == 0) {
                setTitleText(a.getString(attr));
            }
        }
        a.recycle();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.preference_one_text, this);

        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.pref_item_height));
        setBackgroundResource(R.drawable.pref_bg_selector);

        mTitle = (TextView) findViewById(android.R.id.title);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
    }
}
