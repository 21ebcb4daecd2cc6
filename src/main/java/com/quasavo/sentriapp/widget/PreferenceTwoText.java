package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.sentriapp.R;

/**
 * Row with a title and, under it, a summary such as the Quasavo name or the account email.
 * The title comes from the layout's title attribute.
 */
public class PreferenceTwoText extends RelativeLayout {

    private TextView mTitle = null;
    private TextView mSummary = null;

    public PreferenceTwoText(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.preference_two_text);
    }

    /** A row of this kind laid out by another layout with the same two text views. */
    protected PreferenceTwoText(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        // init() runs first so the title view exists before the title attribute is applied.
        init(layout);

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

    private void init(int layout) {
        LayoutInflater.from(getContext()).inflate(layout, this);

        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.pref_item_height));
        setBackgroundResource(R.drawable.pref_bg_selector);

        mTitle = (TextView) findViewById(android.R.id.title);
        mSummary = (TextView) findViewById(android.R.id.summary);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
    }

    public void setSummaryText(String text) {
        mSummary.setText(text);
    }
}
