package UI.charting.data;

import java.util.List;

/**
 * Data object that represents all data for a scatter chart.
 */
public class ScatterData extends BarLineScatterCandleData<DataSet<Entry>> {

	public ScatterData(List<String> xVals, List<DataSet<Entry>> dataSets) {
		super(xVals, dataSets);
	}
}
