package UI.charting.data;

import java.util.List;

/**
 * Data object that represents all data for a line chart.
 */
public class LineData extends BarLineScatterCandleData<LineDataSet> {

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		super(xVals, dataSets);
	}
}
