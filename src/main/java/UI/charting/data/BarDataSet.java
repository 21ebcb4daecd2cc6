package UI.charting.data;

import java.util.List;

/**
 * The entries of one bar series.
 */
public class BarDataSet extends DataSet<Entry> {

	public BarDataSet(List<Entry> yVals, String label) {
		super(yVals, label);
	}
}
