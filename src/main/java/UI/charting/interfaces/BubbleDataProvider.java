/*
 * Lets callers fetch a chart's BubbleData along with the shared axis queries.
 */
package UI.charting.interfaces;

import UI.charting.data.BubbleData;

public interface BubbleDataProvider extends BarLineScatterCandleDataProvider {

	public BubbleData getBubbleData();
}
