package UI.charting.data;

import java.util.List;

/**
 * Data object that represents all data for a bubble chart.
 */
public class BubbleData extends BarLineScatterCandleData<DataSet<Entry>> {

	public BubbleData(List<String> xVals, List<DataSet<Entry>> dataSets) {
		super(xVals, dataSets);
	}
}
