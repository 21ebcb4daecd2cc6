/*
 * Lets callers fetch a chart's ScatterData along with the shared axis queries.
 */
package UI.charting.interfaces;

import UI.charting.data.ScatterData;

public interface ScatterDataProvider extends BarLineScatterCandleDataProvider {

	public ScatterData getScatterData();
}
