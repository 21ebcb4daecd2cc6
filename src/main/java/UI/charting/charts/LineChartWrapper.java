/*
 * Configures a LineChart once, when the wrapper is built, into a fixed look: no legend, zoom, grid
 * lines, axis labels or right axis, theme-colored paints, and a gradient fill built from a base
 * color. Callers then pass LineData to setData, which restyles every data set with the theme
 * color, hands the data to the chart and highlights its middle x-value. The other public methods
 * forward directly to the wrapped chart.
 */
package UI.charting.charts;

import UI.charting.components.MarkerView;
import UI.charting.components.XAxis;
import UI.charting.components.YAxis;
import UI.charting.data.LineData;
import UI.charting.data.LineDataSet;
import UI.charting.utils.ValueFormatter;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import com.quasavo.lib.R;

import java.util.List;

public class LineChartWrapper {

	private static String TAG = "LineChartWrapper";

	private Context mContext = null;
	private LineChart mChart = null;

	private int mThemeColor = -1;
	private int mFillBaseColor = -1;
	private MarkerView mMarkerView = null;

	/**
	 * init() runs last, so every field it reads, including the context used for the color lookups,
	 * must already be assigned.
	 */
	public LineChartWrapper(Context context, LineChart lineChart,
			int themeColor, MarkerView markerView, int fillBaseColor) {
		mContext = context;
		mChart = lineChart;
		mThemeColor = themeColor;
		mFillBaseColor = fillBaseColor;
		mMarkerView = markerView;
		init();
	}

	private void init() {
		mChart.setDescription("");
		mChart.setDrawGridBackground(false);
		mChart.setFillGradient(mFillBaseColor);
		mChart.getAxisRight().setEnabled(false);

		// tint the chart paints 7 and 11 with the theme color
		Paint paint = mChart.getPaint(7);
		paint.setColor(mThemeColor);
		paint = mChart.getPaint(11);
		paint.setColor(mThemeColor);

		mChart.setMarkerView(mMarkerView);
		mChart.getLegend().setEnabled(false);
		mChart.setScaleEnabled(false);
		mChart.setPinchZoom(false);
		mChart.setDoubleTapToZoomEnabled(false);
		mChart.setShowMarkerAtTheTop(true);
		mChart.setRemoveHorizontalMargin(false);
		mChart.setRemoveVerticalMargin(true);

		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(false);
		xAxis.setDrawLabels(false);
		xAxis.setAxisLineColor(mContext.getResources().getColor(
				R.color.chart_axis_line_color));
		xAxis.setGridColor(mContext.getResources().getColor(
				R.color.chart_grid_line_color));

		YAxis yAxisLeft = mChart.getAxisLeft();
		yAxisLeft.setEnabled(false);
		yAxisLeft.setStartAtZero(false);
		yAxisLeft.setDrawGridLines(false);
		yAxisLeft
				.setGridColor(mContext.getResources().getColor(R.color.chart_grid_line_color));
		yAxisLeft.setDrawAxisLine(false);
		yAxisLeft
				.setAxisLineColor(mContext.getResources().getColor(R.color.chart_axis_line_color));
		yAxisLeft.enableGridDashedLine(10f, 5f, 0f);
		yAxisLeft.setDrawLabels(false);
		yAxisLeft.showOnlyHighLowLabel(false);
		// Rounds to the nearest whole number before printing; for example 2.5 becomes "3" and 12.4
		// becomes "12".
		ValueFormatter formater = new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return String.valueOf(Math.round(value));
			}
		};
		yAxisLeft.setValueFormatter(formater);

		YAxis yAxisRight = mChart.getAxisRight();
		yAxisRight.setEnabled(false);
	}

	public void invalidateChart() {
		mChart.invalidate();
	}

	public void setNoDataText(String text) {
		mChart.setNoDataText(text);
	}

	public void setMarkerYOffsetDividor(float value) {
		mChart.setMarkerYOffsetDividor(value);
	}

	/**
	 * A null argument clears the chart and sets no highlight. Otherwise each data set is restyled
	 * in place, so the caller's own LineData object is changed too.
	 */
	public void setData(LineData data) {
		if (data == null) {
			mChart.setData(null);
		}

		else {
			List<LineDataSet> dataSet = data.getDataSets();
			for (LineDataSet set : dataSet) {
				set.setColor(mThemeColor);
				set.setDrawCircles(false);
				set.setDrawCircleHole(false);
				set.setCircleColor(mThemeColor);
				set.setLineWidth(1.33f);
				set.setFillColor(mThemeColor);
				set.setDrawValues(false);
				set.setDrawFilled(true);
				set.setHighlightEnabled(true);

				// indicator
				set.setHighLightColor(mThemeColor);
				set.removeVerticleHighlight(true);
			}

			mChart.setData(data);
			// Must run after setData, because initialHighlight reads the data back from the chart
			// rather than taking it as an argument.
			initialHighlight();
		}
	}

	// highlights the middle x-value of the chart data
	private void initialHighlight() {
		LineData data = mChart.getData();
		if (data == null) {
			Log.d(TAG, "chart data = null");
		}

		else {
			// Missing or empty data only writes a debug log message, so no value is highlighted.
			int count = data.getXValCount();
			if (count <= 0) {
				Log.d(TAG, "no chart data");
			}

			else {
				if (count == 1) {
					mChart.highlightValue(0, 0);
				}

				else {
					// Picks the middle index, taking the earlier of the two middles when the count
					// is even: 4 values give ceil(2.0)-1 = 1, and 5 values give ceil(2.5)-1 = 2.
					int value = (int) Math.ceil(count / 2f) - 1;
					mChart.highlightValue(value, 0);
				}
			}
		}
	}

	public void clear() {
		mChart.clear();
	}

}
