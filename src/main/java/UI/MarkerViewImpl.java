/*
 * Popup marker for a chart that shows the selected entry's value with a unit, then the chart's
 * x-axis label. The constructor inflates the marker layout, finds its text view, picks a
 * background by data type and keeps the chart. For each selected entry, refreshContent fills that
 * text view, and the offset overrides place the marker centred above the touched point.
 */
package UI;

import UI.charting.charts.Chart;
import UI.charting.components.MarkerView;
import UI.charting.data.CandleEntry;
import UI.charting.data.Entry;

import android.content.Context;
import android.widget.TextView;

import com.quasavo.lib.R;
import com.quasavo.lib.content.Type;

import java.text.NumberFormat;

/**
 * @hide
 */
public class MarkerViewImpl extends MarkerView
{
	private TextView mTextView = null;
	/**
	 * Appended directly after the formatted number, so the default empty unit shows the number
	 * alone.
	 */
	private String mUnit = "";
	private Chart mChart = null;
	public MarkerViewImpl(Context context, int dataType, Chart chart)
	{
		super(context, R.layout.trend_marker_view_impl);

		mTextView = (TextView)findViewById(R.id.tvContent);
		setBgDrawable(dataType);
		mChart = chart;
	}

	@Override
	public void refreshContent(Entry e, int dataSetIndex)
	{
		float value;
		// Candle entries are labelled with their high rather than their plain value.
		if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry)e;
            value = ce.getHigh();
        } else {
            value = e.getVal();
        }

		// With no chart the label part stays empty. For example, value 21.46, unit "%" and no
		// chart give " 21.5% /  " in an English locale.
		String xVal = "";
		if(mChart != null)
			xVal = mChart.getXValue(e.getXIndex());

		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(1);
		mTextView.setText(" " + formatter.format(value) + mUnit +" / "+ xVal+ " ");
	}

	public void setUnit(String unit)
	{
		mUnit = unit;
	}

	public void setChart(Chart chart)
	{
		mChart = chart;
	}

	@Override
	public int getXOffset()
	{
		// this will center the marker-view horizontally
		return -(getWidth() / 2);
	}

	@Override
	public int getYOffset()
	{
		// this will cause the marker-view to be above the selected value
		return -getHeight();
	}

	private void setBgDrawable(int dataType)
	{
		switch(dataType)
		{
			case Type.Data.Trending.CO2:
				mTextView.setBackgroundResource(R.drawable.ic_trend_notime_a);
				break;
			case Type.Data.Trending.TEMPERATURE:
				mTextView.setBackgroundResource(R.drawable.ic_trend_notime_t);
				break;
			case Type.Data.Trending.HUMIDITY:
				mTextView.setBackgroundResource(R.drawable.ic_trend_notime_h);
				break;
			// Any other data type keeps the background defined by the layout.
			default:
				break;
		}
	}
}
