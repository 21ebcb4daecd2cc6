/*
 * Exposes a line chart's data and fill settings: a fill formatter, plus a gradient switch that is
 * set from one color and read back.
 */
package UI.charting.interfaces;

import UI.charting.data.LineData;
import UI.charting.utils.FillFormatter;

public interface LineDataProvider extends BarLineScatterCandleDataProvider {

	public LineData getLineData();

	public FillFormatter getFillFormatter();

	public boolean isFillGradient();

	public void setFillFormatter(FillFormatter formatter);

	public void setFillGradient(int color);

	// get filled color
	public int getGradientColor();
}
