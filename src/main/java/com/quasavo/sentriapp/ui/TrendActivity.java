/*
 * Shows the current reading and a day, week or month line chart for one Quasavo's temperature,
 * humidity or CO2, with the sensor type taken from the intent URI and the Quasavo from the
 * "extras_quasavo_id" extra. onCreate checks its inputs, registers for sensor and trend callbacks
 * on the shared QuasavoController, asks for fresh sensor status, builds the views, and then
 * renders from the data cached in the Quasavo's TrendingDataWrapper. The scale buttons switch
 * mCurrentChartScale, clear the chart, and ask for new trend data only when the cached series is
 * empty or stale. The controller callbacks redraw from that same cache, and onDestroy removes both
 * listeners.
 */
package com.quasavo.sentriapp.ui;

import UI.MarkerViewImpl;
import UI.TouchDelegateComposite;
import UI.charting.charts.LineChart;
import UI.charting.charts.LineChartWrapper;
import UI.charting.data.LineData;
import UI.charting.data.LineDataSet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.lib.content.Co2LevelEnum;
import com.quasavo.lib.content.TrendingDataItem;
import com.quasavo.lib.content.Type;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TemperatureUtil;
import com.quasavo.lib.util.TrendingHelper;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.data.SensorData;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.data.TrendingDataWrapper;
import com.quasavo.sentriapp.util.Const;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Class representing the trending data for a Quasavo.
 */
public class TrendActivity extends Activity implements  QuasavoController.SensorUpdateListener,
    QuasavoController.TrendUpdateListener {
    private static String TAG = "TrendActivity";

    private TextView mMainValueView = null;
    private ImageView mUnitView = null;
    private ImageView mMainValueBg = null;
    private TextView mTitleTextView = null;
    private TextView mDescriptionTextView = null;

    /**
     * Cleared on every scale switch and refilled by bindChart; its no-data text is the "loading"
     * string until points arrive.
     */
    private LineChartWrapper mChartWrapper = null;

    private TextView mLeftButton = null; // day
    private TextView mMiddleButton = null; // week
    private TextView mRightButton = null; // month
    private TextView mLeftDateView = null;
    private TextView mRightDateView = null;

    private ImageView mInfoIconButton = null;

    private QuasavoController mQuasavoController = null;

    /**
     * Holds "day", "week" or "month". It picks which cached series is read, which button is
     * highlighted and which scale is queried. Starting at "day" makes onCreate render the day
     * view.
     */
    private String mCurrentChartScale = "day";

    /**
     * Stays -1 until onCreate parses the URI; a negative result ends the activity.
     */
    private int mDataType = -1;

    /**
     * Replaced only for temperature. For humidity and CO2 the Fahrenheit default is passed along,
     * and getUnitImagResId ignores it for those types.
     */
    private int mTempUnit = TemperatureUtil.TemperatureUnit.FAHRENHEIT;

    private QuasavoData mQuasavoData = null;

    /**
     * Each flag is set by queryTrendData and never cleared, so the staleness check queries a scale
     * at most once per activity instance. An empty cache still queries regardless of the flag.
     */
    private boolean mIsDayTrendQueried = false;
    private boolean mIsWeekTrendQueried = false;
    private boolean mIsMonthTrendQueried = false;

    /**
     * Opens TrendInfoActivity with the URI for the current type, which that activity parses back
     * into a type; an unrecognised type falls back to the temperature URI.
     */
    private View.OnClickListener mOnInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(TrendActivity.this,
                    TrendInfoActivity.class);
            switch (mDataType) {
            case Type.Data.Trending.TEMPERATURE:
                intent.setData(Const.TrendUri.TEMP_URI); //$NON-NLS-1$
                break;
            case Type.Data.Trending.HUMIDITY:
                intent.setData(Const.TrendUri.HUMIDITY_URI);
                break;
            case Type.Data.Trending.CO2:
                intent.setData(Const.TrendUri.CO2_URI);
                break;
            default:
                intent.setData(Const.TrendUri.TEMP_URI); //$NON-NLS-1$
                break;
            }

            startActivity(intent);
        }
    };

    /**
     * The title doubles as a back control.
     */
    private View.OnClickListener onBackKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The month listener.
     */
    private View.OnClickListener mRightButtonClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the scale that is already selected does nothing.
            if (mCurrentChartScale != "month") {
                // The chart is cleared first so the previous scale's curve is not left on screen
                // while the new series is missing or being fetched.
                mChartWrapper.clear();
                mCurrentChartScale = "month";
                MobileDataCollector.getInstance(TrendActivity.this)
                    .updateSingleEvent(
                        "Mobile.Click.Trend.SCALE_MONTH");
                resetMinMaxDateText();
                setBottomTextFocus();
                // The query runs before setChartData, so any cached month data is drawn at once,
                // and onTrendUpdate redraws once new results come in.
                queryTrendDataIfNeeded("month");
                setChartData();
            }
        }
    };

    /**
     * The week listener.
     */
    private View.OnClickListener mMiddleButtonClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentChartScale != "week") {
                mChartWrapper.clear();
                mCurrentChartScale = "week";
                MobileDataCollector.getInstance(TrendActivity.this)
                    .updateSingleEvent(
                        "Mobile.Click.Trend.SCALE_WEEK");
                resetMinMaxDateText();
                setBottomTextFocus();
                // Same order as the month listener: check for a query first, then draw whatever is
                // cached for the week.
                queryTrendDataIfNeeded("week");
                setChartData();
            }
        }
    };

    /**
     * The day listener.
     */
    private View.OnClickListener mLeftButtonClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentChartScale != "day") {
                mChartWrapper.clear();
                mCurrentChartScale = "day";
                MobileDataCollector.getInstance(TrendActivity.this)
                    .updateSingleEvent(
                        "Mobile.Click.Trend.SCALE_DAY");
                resetMinMaxDateText();
                setBottomTextFocus();
                // Same order as the other scale listeners, for the day series.
                queryTrendDataIfNeeded("day");
                setChartData();
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finishes early when there is no URI, an unknown type, no matching Quasavo, no user or an
        // empty user token. In those cases no listener is registered and mQuasavoController stays
        // null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trend_activity);

        final Intent intent = getIntent();

        if ((intent == null) || (intent.getData() == null)) {
            /* active the finish due to the error input */
            SLog.d(TAG, "intent data = null, call finish"); //$NON-NLS-1$
            finish();
            return;
        }

        final Uri uri = intent.getData();
        mDataType = Util.getTrendTypeFromUri(uri);

        if (mDataType < 0) {
            SLog.d(TAG, "Can't determine type"); //$NON-NLS-1$
            finish();
            return;
        }

        final String quasavoId = intent
            .getStringExtra("extras_quasavo_id");

        mQuasavoData = QuasavoManager.getInstance(this).getQuasavoData(quasavoId);

        if (mQuasavoData == null) {
            SLog.d(TAG, "mQuasavoInfo == null, calling finish()"); //$NON-NLS-1$
            finish();
            return;
        }

        final QuasavoUser user = QuasavoUser.getCurrentUser(this);

        if (user == null) {
            SLog.d(TAG, "user is null, calling finish()"); //$NON-NLS-1$
            finish();
            return;
        }

        final String userToken = user.getUserToken();

        if (TextUtils.isEmpty(userToken)) {

            SLog.d(TAG, "userToken is null, call finish()");

            finish();
            return;
        }

        // Only the temperature view converts units, so the stored preference is read only in that
        // case.
        if (mDataType == Type.Data.Trending.TEMPERATURE) {
            mTempUnit = QuasavoManager.getInstance(this).getTemperatureUnit();
        }

        // Listeners are registered before the sensor status request, so the resulting callback
        // reaches onSensorUpdate.
        mQuasavoController = QuasavoController.getInstance(this);
        mQuasavoController.registerSensorUpdateListener(this);
        mQuasavoController.registerTrendUpdateListener(this);
        mQuasavoController.getSensorStatus(mQuasavoData.getQuasavoId());

        initUI();

        // First render uses cached values: current reading and description, then a day query if
        // the cache is empty or stale, then the chart for the day.
        setSensorData();
        queryTrendDataIfNeeded(mCurrentChartScale);
        setChartData();

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The controller is null when onCreate finished early, and in that case nothing was
        // registered.
        if (mQuasavoController != null) {
            mQuasavoController.unregisterTrendUpdateListener(this);
            mQuasavoController.unregisterSensorUpdateListener(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Records one entry event per known type; any other type records nothing.
        switch (mDataType) {
        case Type.Data.Trending.TEMPERATURE:
            MobileDataCollector.getInstance(getApplicationContext())
                .updateSingleEvent(
                    "Mobile.Enter.Trend.TEMP_C");
            break;
        case Type.Data.Trending.HUMIDITY:
            MobileDataCollector.getInstance(getApplicationContext())
                .updateSingleEvent(
                    "Mobile.Enter.Trend.HUMIDITY");
            break;
        case Type.Data.Trending.CO2:
            MobileDataCollector.getInstance(getApplicationContext())
                .updateSingleEvent(
                    "Mobile.Enter.Trend.AIR_QUALITY");
            break;
        }
    }

    /**
     * Picks the info icon for the type, with temperature's icon for anything unrecognised.
     */
    private void setInfoIconButton() {
        switch (mDataType) {
        case Type.Data.Trending.TEMPERATURE:
            mInfoIconButton.setImageResource(R.drawable.ic_act_tmp);
            break;

        case Type.Data.Trending.HUMIDITY:
            mInfoIconButton.setImageResource(R.drawable.ic_act_hum);
            break;

        case Type.Data.Trending.CO2:
            mInfoIconButton.setImageResource(R.drawable.ic_act_air);
            break;

        default:
            mInfoIconButton.setImageResource(R.drawable.ic_act_tmp);
            break;
        }
    }

    /**
     * Needs mDataType and mTempUnit set first, because the title, unit icon, background and marker
     * unit are all chosen from them. It finishes by highlighting the current scale and widening
     * the touch targets.
     */
    private void initUI() {
        mTitleTextView = (TextView) findViewById(R.id.sub_title);
        mTitleTextView.setOnClickListener(onBackKeyClickListener);
        mTitleTextView.setText(getTitleText(this, mDataType));

        mInfoIconButton = (ImageView) findViewById(R.id.right_icon);
        mInfoIconButton.setOnClickListener(mOnInfoClickListener);
        setInfoIconButton();

        mMainValueView = (TextView) findViewById(R.id.main_value);

        mUnitView = (ImageView) findViewById(R.id.unit_icon);
        mUnitView.setImageResource(getUnitImagResId(mDataType, mTempUnit));

        mMainValueBg = (ImageView) findViewById(R.id.main_value_icon);
        mMainValueBg.setImageResource(getMainValueBgResId(mDataType));


        mDescriptionTextView = (TextView) findViewById(R.id.main_description);

        final LineChart chart = (LineChart) findViewById(R.id.trend_chart);

        // The marker shows the tapped point's value with the same unit text used elsewhere for
        // this type and temperature unit.
        final MarkerViewImpl markView = new MarkerViewImpl(this, mDataType, chart);
        markView.setUnit(TrendingHelper.getSensorUnitText(this, mDataType, mTempUnit));

        mChartWrapper = new LineChartWrapper(this, chart,
                TrendingHelper.getMobileThemeColor(getResources(), mDataType), markView, -1);

        mChartWrapper.setNoDataText(getString(R.string.loading));

        mLeftDateView = (TextView) findViewById(R.id.left_date);
        mRightDateView = (TextView) findViewById(R.id.right_date);

        mLeftButton = (TextView) findViewById(R.id.left_button);
        mLeftButton.setText(R.string.day);
        mLeftButton.setOnClickListener(mLeftButtonClickListner);

        mMiddleButton = (TextView) findViewById(R.id.middle_button);
        mMiddleButton.setText(R.string.week);
        mMiddleButton.setOnClickListener(mMiddleButtonClickListner);

        mRightButton = (TextView) findViewById(R.id.right_button);
        mRightButton.setText(R.string.month);
        mRightButton.setOnClickListener(mRightButtonClickListner);

        setBottomTextFocus();

        improveTouchArea();

    }

    /**
     * Posted to the action bar so it runs after layout, when the title and icon have real bounds
     * to enlarge. Both views get margin, margin, 2×margin, 2×margin; with a 10 px padding that is
     * 10, 10, 20 and 20 px of extra hit area.
     */
    private void improveTouchArea() {
        final ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar);

        actionBar.post(new java.lang.Runnable() {
            @Override
            public void run() {
                final TouchDelegateComposite delegateComposite = new TouchDelegateComposite(
                    actionBar);

                final int margin = getResources().getDimensionPixelSize(
                    R.dimen.actionbar_title_vertical_padding);

                delegateComposite.addDelegate(TouchDelegateComposite
                    .createDelegate(mTitleTextView, margin, margin, margin * 2,
                        margin * 2));

                delegateComposite.addDelegate(TouchDelegateComposite
                    .createDelegate(mInfoIconButton, margin, margin, margin * 2,
                        margin * 2));

                actionBar.setTouchDelegate(delegateComposite);
            }
        });

    }

    /**
     * Temperature and any unrecognised type both get the temperature background.
     */
    public static int getMainValueBgResId(int dataType) {
        int resId = R.drawable.img_trend_curt;
        switch (dataType) {
        case Type.Data.Trending.HUMIDITY:
            resId = R.drawable.img_trend_curh;
            break;
        case Type.Data.Trending.CO2:
            resId = R.drawable.img_trend_cura;
            break;
        default:
            break;
        }
        return resId;
    }

    /**
     * Humidity and unrecognised types keep the percent icon; temperature picks the Fahrenheit or
     * Celsius icon from tempUnit, and CO2 uses ppm.
     */
    public static int getUnitImagResId(int dataType, int tempUnit) {
        int resId = R.drawable.ic_trend_percent;
        switch (dataType) {
        case Type.Data.Trending.TEMPERATURE:
            if (TemperatureUtil.TemperatureUnit.FAHRENHEIT == tempUnit) {
                resId = R.drawable.ic_trend_f;
            } else if (TemperatureUtil.TemperatureUnit.CELCIUS == tempUnit) {
                resId = R.drawable.ic_trend_c;
            }
            break;

        case Type.Data.Trending.CO2:
            resId = R.drawable.ic_trend_ppm;
            break;
        default:
            break;
        }
        return resId;
    }

    /**
     * Called from both setSensorData and setChartData, so a new reading or a new trend series each
     * refresh the sentence. It compares the current value with the cached series for the selected
     * scale.
     */
    private void setDescription() {
        final TrendingDataWrapper trendingDataWrapper = mQuasavoData
            .getTrendingDataWrapper();

        final LinkedList<TrendingDataItem> trendingData = trendingDataWrapper
            .getTrendingData(mDataType, mCurrentChartScale);

        // The trend points and the abnormal bound are in Fahrenheit, so a temperature is compared
        // in Fahrenheit whatever unit it is shown in.
        final String mainValue = mDataType == Type.Data.Trending.TEMPERATURE ? TrendingHelper.getTemperatureText(this,
            mQuasavoData.getSensorData().getTempF(), TemperatureUtil.TemperatureUnit.FAHRENHEIT) : getSensorValue(mQuasavoData.getSensorData());

        final String description = getDescriptionText(trendingData, mainValue);

        mDescriptionTextView.setText(description);

    }

    /**
     * Fits the text size to the formatted value's length. For example, "1200" (4 characters) gets
     * the 4-digit size, "100" the 3-digit size, and "72" or anything shorter the 2-digit size.
     */
    private void setSensorData() {

        final String sensorValue = getSensorValue(mQuasavoData.getSensorData());

        if (sensorValue.length() > 3) {
            mMainValueView
                .setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources()
                            .getDimensionPixelSize(
                                R.dimen.trending_main_value_text_size_4_digit));
        } else if (sensorValue.length() == 3) {
            mMainValueView
                .setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources()
                            .getDimensionPixelSize(
                                R.dimen.trending_main_value_text_size_3_digit));
        } else {
            mMainValueView
                .setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources()
                            .getDimensionPixelSize(
                                R.dimen.trending_main_value_text_size_2_digit));
        }

        mMainValueView.setText(sensorValue);

        setDescription();
    }

    /**
     * Redraws from the cache for the current scale: date labels, then the curve, then the
     * description, which depends on the same series.
     */
    private void setChartData() {
        final TrendingDataWrapper trendingDataWrapper = mQuasavoData
            .getTrendingDataWrapper();

        LinkedList<TrendingDataItem> dataItem = trendingDataWrapper
            .getTrendingData(mDataType, mCurrentChartScale);

        setMinMaxDateText(dataItem, mCurrentChartScale);

        bindChart(dataItem, mCurrentChartScale);

        setDescription();
    }

    /**
     * Decides whether to fetch new trend data. An empty cached series always triggers a query.
     * Otherwise a query goes out only if this scale has not been queried yet and its newest point
     * is older than the limit: 90 minutes for day, 36 hours for week and month.
     */
    private void queryTrendDataIfNeeded(String timeScale) {

        SLog.d(TAG, "queryTrendDataIfNeeded() scale = " + timeScale);

        final TrendingDataWrapper trendingDataWrapper = mQuasavoData
            .getTrendingDataWrapper();

        final LinkedList<TrendingDataItem> dataItems = trendingDataWrapper
            .getTrendingData(mDataType, mCurrentChartScale);

        if (dataItems.size() == 0) {
            queryTrendData(timeScale);
        } else {
            final long current = System.currentTimeMillis();
            // The last item is treated as the newest point, matching setMinMaxDateText, which uses
            // first and last as the ends of the range.
            final long theLastTime = dataItems.getLast().getTimepoint();
            long MilliSeconds = 0;
            boolean queried = false;
            if ("day".equals(timeScale)) {

                // 1000 * 60 * 90 = 5,400,000 ms, which fits in an int. For example, a last point
                // two hours old (7,200,000 ms) is past the limit, so a query is sent unless
                // mIsDayTrendQueried is already set.
                MilliSeconds = 1000 * 60 * 90; // 90 minutes

                queried = mIsDayTrendQueried;

            } else if ("week".equals(timeScale)) {
                MilliSeconds = 1000L * 60 * 60 * 36; // 36 hours

                queried = mIsWeekTrendQueried;
            } else if ("month".equals(timeScale)) {
                MilliSeconds = 1000L * 60 * 60 * 36; // 36 hours

                queried = mIsMonthTrendQueried;
            } else {
                // An unknown scale gets Long.MAX_VALUE, so current - theLastTime can never exceed
                // it and no query is sent.
                MilliSeconds = Long.MAX_VALUE;
            }

            if (queried == true) {
                SLog.d(TAG, timeScale + " trendData has already queried");
            } else if (current - theLastTime > MilliSeconds) {
                queryTrendData(timeScale);
            } else {
                SLog.d(TAG, timeScale + " trendData is new enough");
            }

        }
    }

    /**
     * Requests the series for the current scale up to the current time, using the current user's
     * token, and then marks that scale as queried. New data is expected to arrive through
     * onTrendUpdate.
     */
    private void queryTrendData(String timeScale) {

        SLog.d(TAG, "queryTrendData() scale = " + timeScale);

        final String userToken = QuasavoUser.getCurrentUser(this)
            .getUserToken();

        mQuasavoController.getSensorTrendData(userToken,
            mQuasavoData.getQuasavoId(), mDataType, mCurrentChartScale,
            System.currentTimeMillis());

        if ("day".equals(timeScale)) {
            mIsDayTrendQueried = true;
        } else if ("week".equals(timeScale)) {
            mIsWeekTrendQueried = true;
        } else if ("month".equals(timeScale)) {
            mIsMonthTrendQueried = true;
        }
    }

    // Bind LinkedList<TrendingDataItem> into LineChart.
    private void bindChart(LinkedList<TrendingDataItem> datas, String type) {

        if ((datas != null) && (datas.size() > 0)) {
            final ArrayList<LineDataSet> lineDataSetCollection = TrendingHelper
                .getLineDataSet(datas, mDataType, mTempUnit);

            final ArrayList<String> xVals = new ArrayList<String>();
            // The label format follows the device's 12- or 24-hour clock setting.
            final boolean _24HourFormat = CommonUtil.is24HourFormat(this);
            for (TrendingDataItem itemData : datas) {
                xVals.add(TrendingHelper.getLineChartXAxisLabelText(type,
                    itemData.getTimepoint(), false, _24HourFormat));
            }

            final LineData lineData = new LineData(xVals, lineDataSetCollection);

            mChartWrapper.setData(lineData);
        } else {
            SLog.d(TAG, "bindChart() no data"); //$NON-NLS-1$
        }

    }

    /**
     * Labels the left and right ends of the chart with the first and last timepoints, formatted
     * for the scale. An empty or null series clears both labels.
     */
    private void setMinMaxDateText(LinkedList<TrendingDataItem> trendingData,
                                   String timeScale) {
        if ((trendingData == null) || (trendingData.size() == 0)) {
            SLog.d(TAG, "no data for scale = " + timeScale); //$NON-NLS-1$
            resetMinMaxDateText();
            return;
        }

        final long minTimePoint = trendingData.getFirst().getTimepoint();
        final long maxTimePoint = trendingData.getLast().getTimepoint();

        final boolean _24HourFormat = CommonUtil.is24HourFormat(this);

        mLeftDateView.setText(TrendingHelper.getMinMaxDateText(this,
            minTimePoint, timeScale, _24HourFormat));
        mRightDateView.setText(TrendingHelper.getMinMaxDateText(this,
            maxTimePoint, timeScale, _24HourFormat));

    }

    private void resetMinMaxDateText() {
        mLeftDateView.setText(null);
        mRightDateView.setText(null);
    }

    /**
     * Gives the focus colour to the button for mCurrentChartScale and the rest colour to the other
     * two; a value outside the three scales changes no colours.
     */
    private void setBottomTextFocus() {
        final int restColor = getResources().getColor(
            R.color.trend_bottom_text_color_rest);
        final int focusColor = getResources().getColor(
            R.color.trend_bottom_text_color_focus);
        if ("day".equals(mCurrentChartScale)) {
            mLeftButton.setTextColor(focusColor);
            mMiddleButton.setTextColor(restColor);
            mRightButton.setTextColor(restColor);
        } else if ("week".equals(mCurrentChartScale)) {
            mLeftButton.setTextColor(restColor);
            mMiddleButton.setTextColor(focusColor);
            mRightButton.setTextColor(restColor);
        } else if ("month".equals(mCurrentChartScale)) {
            mLeftButton.setTextColor(restColor);
            mMiddleButton.setTextColor(restColor);
            mRightButton.setTextColor(focusColor);
        }
    }

    @Override
    public void onSensorUpdate() {
        setSensorData();
    }

    /*
     * (non-Javadoc)
     * @see com.quasavo.sentriapp.ctrl.QuasavoController.TrendUpdateListener#onTrendUpdate()
     */
    @Override
    public void onTrendUpdate() {
        setChartData();
    }

    /**
     * Returns null for an unrecognised type.
     */
    private static CharSequence getTitleText(Context context, int type) {
        String title = null;
        switch (type) {
        case Type.Data.Trending.TEMPERATURE:
            title = context.getString(R.string.temperature);
            break;

        case Type.Data.Trending.HUMIDITY:
            title = context.getString(R.string.humidity);
            break;

        case Type.Data.Trending.CO2:
            title = context.getString(R.string.air_quality);
            break;

        default:
            break;
        }

        return title;
    }

    /**
     * Formats the reading as text: temperature is converted from Fahrenheit to mTempUnit, while
     * humidity and CO2 use the plain sensor text. Any other type returns null.
     */
    private String getSensorValue(SensorData sensorData) {
        String value = null;

        switch (mDataType) {
        case Type.Data.Trending.TEMPERATURE:
            value = TrendingHelper.getTemperatureText(this,
                sensorData.getTempF(), mTempUnit);
            break;

        case Type.Data.Trending.HUMIDITY:
            value = TrendingHelper.getSensorText(this,
                sensorData.getHumidity());
            break;

        case Type.Data.Trending.CO2:
            value = TrendingHelper.getSensorText(this, sensorData.getCo2());
            break;

        }

        return value;
    }

    /**
     * Returns the default sensor text when the value does not parse as an integer. CO2 is rated by
     * level; temperature is checked against the abnormal bound first; otherwise the value is
     * compared with the trend series.
     */
    private String getDescriptionText(LinkedList<TrendingDataItem> trendingData,
                                      final String value) {

        SLog.d(TAG, "getDescriptionText()");

        String description = null;

        if (!CommonUtil.canBeConvertiedToInteger(value)) {
            description = getString(R.string.default_sensor_text);

            return description;
        }

        // For CO2, "850" becomes 850, which Co2LevelEnum then sorts into normal, poor or very
        // poor.
        final int sensorValue = Integer.valueOf(value);

        if (mDataType == Type.Data.Trending.CO2) {
            if (Co2LevelEnum.isNormal(sensorValue)) {

                description = CommonUtil.upperCaseFirstChar(getText(
                    R.string.normal).toString());
            } else if (Co2LevelEnum.isPoor(sensorValue)) {

                description = CommonUtil.upperCaseFirstChar(getText(
                    R.string.poor).toString());
            } else if (Co2LevelEnum.isVeryPoor(sensorValue)) {

                description = CommonUtil.upperCaseFirstChar(getText(
                    R.string.very_poor).toString());
            } else { // Abnormal
                // A CO2 value that fits none of the three levels gets the default text.
                description = getString(R.string.default_sensor_text);
            }
        } else {
            // An abnormal temperature gets "Abnormal" and skips the trend comparison.
            if ((mDataType == Type.Data.Trending.TEMPERATURE)
                && TrendingHelper.isTempFAbnormal(sensorValue)) {
                description = CommonUtil.upperCaseFirstChar(getText(
                    R.string.abnormal).toString());
                return description;
            }

            String comparisonText = TrendingHelper.getComparisonText(
                getResources(), sensorValue, trendingData, mDataType);
            // TrendingHelper returns null when it has no comparison to offer, for example when the
            // series cannot support one; the default text is used then.
            if (comparisonText == null) {
                description = getString(R.string.default_sensor_text);
            } else {
                description = CommonUtil.upperCaseFirstChar(getString(
                    R.string.trend_description_text, comparisonText));
            }
        }

        return description;
    }
}
