/*
 * Shows a titled row with three image buttons for a night-vision mode and reports taps as numeric
 * codes. init inflates the layout, binds the title and buttons, and starts with no button
 * highlighted; the two-argument constructor then reads the title from XML attributes. A tap only
 * calls the registered listener, with 2 for off, 1 for on or 0 for auto, and leaves the images
 * unchanged. The highlight moves only when the caller passes the chosen code to
 * setNightVisionModeUI.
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

public class PreferenceNightVision extends RelativeLayout implements View.OnClickListener{
    private TextView mTitle = null;
    private ImageView mButtonOff = null;
    private ImageView mButtonOn = null;
    private ImageView mButtonAuto = null;

    public PreferenceNightVision(Context context) {
        super(context);
        init();
    }

    /**
     * init must run before the attribute loop, because setTitleText writes to mTitle, which init
     * assigns.
     */
    public PreferenceNightVision(Context context , AttributeSet attrs){
        super(context, attrs);
        init();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference);

        int attr;
        for(int i = a.getIndexCount() - 1; i >= 0; --i) {
            attr = a.getIndex(i);
            switch (attr) {
                // Index 0 of the Preference styleable holds the title text; other attributes are
                // ignored.
                case 0:
                    setTitleText(a.getString(attr));
                    break;
            }
        }

        a.recycle();
    }

    private void init(){
        // Inflating with this as root adds the layout's views as children, so the findViewById
        // calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.preference_night_vision, this);

        int dimen = getResources().getDimensionPixelSize(R.dimen.pref_item_height);
        setMinimumHeight(dimen);
        setBackgroundResource(R.drawable.pref_bg_selector);

        mTitle = (TextView)findViewById(android.R.id.title);
        mButtonOff = (ImageView)findViewById(R.id.btn_off);
        mButtonOn = (ImageView)findViewById(R.id.btn_on);
        mButtonAuto = (ImageView)findViewById(R.id.btn_auto);

        mButtonOff.setOnClickListener(this);
        mButtonOn.setOnClickListener(this);
        mButtonAuto.setOnClickListener(this);

        setNightVisionModeUI(-1);
    }

    // -1: nothing selected, 0: auto, 1: on, 2: off
    public void setNightVisionModeUI(int nightVisionMode){
        // Each known code lights at most one image; for example 1 highlights the on image and dims
        // off and auto, while any code outside -1 to 2 leaves the current images as they are.
        switch(nightVisionMode){
            case 0:
                mButtonOff.setImageResource(R.drawable.btn_taggleoff_off);
                mButtonOn.setImageResource(R.drawable.btn_taggleoff_on);
                mButtonAuto.setImageResource(R.drawable.btn_taggleon_auto);
                break;
            case 1:
                mButtonOff.setImageResource(R.drawable.btn_taggleoff_off);
                mButtonOn.setImageResource(R.drawable.btn_taggleon_on);
                mButtonAuto.setImageResource(R.drawable.btn_taggleoff_auto);
                break;
            case 2:
                mButtonOff.setImageResource(R.drawable.btn_taggleon_off);
                mButtonOn.setImageResource(R.drawable.btn_taggleoff_on);
                mButtonAuto.setImageResource(R.drawable.btn_taggleoff_auto);
                break;
            case -1:
                mButtonOff.setImageResource(R.drawable.btn_taggleoff_off);
                mButtonOn.setImageResource(R.drawable.btn_taggleoff_on);
                mButtonAuto.setImageResource(R.drawable.btn_taggleoff_auto);
                break;
            default:
                break;
        }
    }

    private void setTitleText(String text){
        mTitle.setText(text);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps are dropped; the codes sent here match setNightVisionModeUI,
        // so a listener can pass its argument straight back.
        if(mOnNightVisionClickListener != null){
            if(v == mButtonOff){
                mOnNightVisionClickListener.onNightVisionClick(2);
            }else if(v == mButtonOn){
                mOnNightVisionClickListener.onNightVisionClick(1);
            }else if(v == mButtonAuto){
                mOnNightVisionClickListener.onNightVisionClick(0);
            }
        }
    }

    private OnNightVisionClickListener mOnNightVisionClickListener = null;
    public interface OnNightVisionClickListener{
        void onNightVisionClick(int type);
    }
    public void setOnNightVisionClickListener(OnNightVisionClickListener listener){
        mOnNightVisionClickListener = listener;
    }
}
