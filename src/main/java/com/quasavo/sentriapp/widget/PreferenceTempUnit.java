/*
 * Shows a titled row with Celsius and Fahrenheit image buttons and reports which one was tapped.
 * init inflates the layout, binds the views and highlights Celsius; the two-argument constructor
 * then applies a title from XML. Taps only call the listener, with 0 for Celsius or 1 for
 * Fahrenheit, so the highlight moves only when the caller passes that code to
 * setTemperatureUnitUI.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.sentriapp.R;

public class PreferenceTempUnit extends RelativeLayout implements View.OnClickListener{

    private ImageView mTempCButton = null;
    private ImageView mTempFButton = null;
    private TextView mTitle = null;

    public PreferenceTempUnit(Context context) {
        super(context);
        init();
    }

    public PreferenceTempUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called before the attribute loop so that mTitle is bound when setTitleText runs.
        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference);

        int attr;
        for (int i = a.getIndexCount() - 1; i >= 0; --i) {
            attr = a.getIndex(i);
            switch (attr) {
                // Index 0 of the Preference styleable is the title; all other indices fall
                // through.
                case 0:
                    setTitleText(a.getString(attr));
                    break;
                default:
                    break;
            }
        }

        a.recycle();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.preference_temp_unit, this);

        int dimen = getResources().getDimensionPixelSize(R.dimen.pref_item_height);
        setMinimumHeight(dimen);
        setBackgroundResource(R.drawable.pref_bg_selector);

        mTitle = (TextView)findViewById(android.R.id.title);
        mTempCButton = (ImageView)findViewById(R.id.btn_tempc);
        mTempFButton = (ImageView)findViewById(R.id.btn_tempf);

        mTempCButton.setOnClickListener(this);
        mTempFButton.setOnClickListener(this);

        setTemperatureUnitUI(0);
    }

    public void setTitleText(String text){
        mTitle.setText(text);
    }

    // 0: Celsius, 1: Fahrenheit
    public void setTemperatureUnitUI(int type){
        // Only 1 selects Fahrenheit; 0 and any other value, such as -1 or 5, fall to the default
        // and highlight Celsius, so the buttons always show one unit.
        switch(type){
            case 1:
                mTempCButton.setImageResource(R.drawable.btn_taggleoff_c);
                mTempFButton.setImageResource(R.drawable.btn_taggleon_f);
                break;
            default:
                mTempCButton.setImageResource(R.drawable.btn_taggleon_c);
                mTempFButton.setImageResource(R.drawable.btn_taggleoff_f);
                break;
        }
    }
    @Override
    public void onClick(View v) {
        // Without a listener a tap has no effect, and a tap on any view other than the two buttons
        // sends nothing.
        if(mOnTempUnitClickListener != null){
            if(v == mTempCButton){
                mOnTempUnitClickListener.onTempUnitClick(0);
            }else if(v == mTempFButton){
                mOnTempUnitClickListener.onTempUnitClick(1);
            }
        }
    }
    private OnTempUnitClickListener mOnTempUnitClickListener = null;
    public interface OnTempUnitClickListener{
        void onTempUnitClick(int type);
    }
    public void setOnTempUnitClickListener(OnTempUnitClickListener listener){
        mOnTempUnitClickListener = listener;
    }
}
