package UI.charting.data;

import java.util.List;

/**
 * Data object that represents all data for a candle chart.
 */
public class CandleData extends BarLineScatterCandleData<DataSet<CandleEntry>> {

	public CandleData(List<String> xVals, List<DataSet<CandleEntry>> dataSets) {
		super(xVals, dataSets);
	}
}
