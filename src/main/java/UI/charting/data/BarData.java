package UI.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Data object that represents all data for a bar chart.
 */
public class BarData extends BarLineScatterCandleData<BarDataSet> {

	/**
	 * Stored as a fraction, not a percent. setGroupSpace(80) gives this 0.8.
	 */
	private float mGroupSpace = 0.8f;

	public BarData() {
		super();
	}

	public BarData(List<String> xVals) {
		super(xVals);
	}

	public BarData(List<String> xVals, BarDataSet dataSet) {
		super(xVals, toList(dataSet));
	}

	public BarData(List<String> xVals, List<BarDataSet> dataSets) {
		super(xVals, dataSets);
	}

	public BarData(String[] xVals) {
		super(xVals);
	}

	public BarData(String[] xVals, BarDataSet dataSet) {
		super(xVals, toList(dataSet));
	}

	public BarData(String[] xVals, List<BarDataSet> dataSets) {
		super(xVals, dataSets);
	}

	/**
	 * Wraps the single set in a new list. A null set becomes a one-element list holding null.
	 */
	private static List<BarDataSet> toList(BarDataSet dataSet) {
		List<BarDataSet> sets = new ArrayList<BarDataSet>();
		sets.add(dataSet);
		return sets;
	}

	/**
	 * Returns the space that is left out on the left and right side of each
	 * BarEntry group.
	 */
	public float getGroupSpace() {
		if (mDataSets.size() <= 1) {
			// with at most one dataset there are no groups, so no group space
			return 0f;
		} else {
			return mGroupSpace;
		}
	}

	/**
	 * Sets the space that is left out on the left and right side of each
	 * BarEntry group. default: 0.8f
	 * 
	 * @param percent
	 *            - given in percent, 0 == no space, 50 == 50% space
	 */
	public void setGroupSpace(float percent) {
		// Converts the percent to a fraction, so 50 gives 0.5. Nothing checks the range, so 150
		// gives 1.5.
		mGroupSpace = percent / 100f;
	}

	/**
	 * Returns true if there is more than one dataset, so that the bars at the
	 * same x-position form a group.
	 */
	public boolean isGrouped() {
		return mDataSets.size() > 1;
	}
}
