/*
 * Shows how to read one trend type (temperature, humidity or CO2), chosen by the intent URI that
 * TrendActivity sets: a title, an icon and two intro paragraphs. It finishes straight away when
 * the type cannot be parsed. Tapping the title closes it, and onResume records an entry event for
 * the type.
 */
package com.quasavo.sentriapp.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.lib.content.Type;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TrendingHelper;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.Util;

/**
 * Class representing the instructions on how to read trend information for a Quasavo.
 */
public class TrendInfoActivity extends Activity {

    private static String TAG = "TrendInfoActivity";

    private TextView mTitleTextView = null;
    private TextView mIntro1TextView = null;
    private TextView mIntro2TextView = null;
    private ImageView mIconView = null;

    private int mDataType = -1;

    private View.OnClickListener onBackKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trend_info_activity);

        Uri uri = getIntent().getData();

        // A negative type means the URI was not recognised, and the activity closes before any
        // view is touched.
        mDataType = Util.getTrendTypeFromUri(uri);

        if (mDataType < 0) {
            SLog.d(TAG, "Can't determine type"); //$NON-NLS-1$
            finish();
            return;
        }

        mTitleTextView = (TextView) findViewById(R.id.sub_title);
        mTitleTextView.setOnClickListener(onBackKeyClickListener);
        mTitleTextView.setText(TrendingHelper.getTitleTextResId(mDataType));

        mIconView = (ImageView) findViewById(R.id.trend_icon);

        mIconView.setImageResource(getIconResourceId());

        mIntro1TextView = (TextView) findViewById(R.id.intro1);
        // The trailing newline here and the leading newline in the second paragraph put a blank
        // line between the two intro blocks.
        mIntro1TextView.setText(getText(
                TrendingHelper.getIntro1TextResourceId(mDataType)) + "\n");

        mIntro2TextView = (TextView) findViewById(R.id.intro2);
        mIntro2TextView.setText("\n" + getText(TrendingHelper.getIntro2TextResourceId(mDataType)));

    }

    /**
     * Falls back to the temperature icon for any other type.
     */
    private int getIconResourceId() {
        int resourceId = R.drawable.ic_trendinfo_temp;
        switch (mDataType) {
        case Type.Data.Trending.TEMPERATURE:
            resourceId = R.drawable.ic_trendinfo_temp;
            break;

        case Type.Data.Trending.HUMIDITY:
            resourceId = R.drawable.ic_trendinfo_hum;
            break;

        case Type.Data.Trending.CO2:
            resourceId = R.drawable.ic_trendinfo_air;
            break;

        }

        return resourceId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the three known types record an event.
        if (mDataType == Type.Data.Trending.TEMPERATURE) {
            MobileDataCollector.getInstance(getApplicationContext())
                .updateSingleEvent("Mobile.Enter.Trend.INFO_TEMP");

        } else if (mDataType == Type.Data.Trending.HUMIDITY) {
            MobileDataCollector.getInstance(getApplicationContext())
                .updateSingleEvent("Mobile.Enter.Trend.INFO_HUMIDITY");

        } else if (mDataType == Type.Data.Trending.CO2) {
            MobileDataCollector.getInstance(getApplicationContext())
            .updateSingleEvent("Mobile.Enter.Trend.INFO_AIR_QUALITY");
        }
    }

}
