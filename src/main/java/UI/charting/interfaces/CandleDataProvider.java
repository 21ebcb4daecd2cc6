/*
 * Lets callers fetch a chart's CandleData along with the shared axis queries.
 */
package UI.charting.interfaces;

import UI.charting.data.CandleData;

public interface CandleDataProvider extends BarLineScatterCandleDataProvider {

	public CandleData getCandleData();

}
