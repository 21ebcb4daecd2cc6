package UI.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data of an axis-based chart: the x values (one label per x-index) and the data sets drawn
 * against them.
 */
public class BarLineScatterCandleData<T extends DataSet<? extends Entry>> {

	protected List<String> mXVals;

	protected List<T> mDataSets;

	public BarLineScatterCandleData() {
		this(new ArrayList<String>(), new ArrayList<T>());
	}

	public BarLineScatterCandleData(List<String> xVals) {
		this(xVals, new ArrayList<T>());
	}

	public BarLineScatterCandleData(String[] xVals) {
		this(Arrays.asList(xVals), new ArrayList<T>());
	}

	public BarLineScatterCandleData(String[] xVals, List<T> dataSets) {
		this(Arrays.asList(xVals), dataSets);
	}

	public BarLineScatterCandleData(List<String> xVals, List<T> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public List<T> getDataSets() {
		return mDataSets;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public int getXValCount() {
		return mXVals.size();
	}

	/**
	 * All entries of all data sets; a null data set counts none.
	 */
	public int getEntryCount() {
		int count = 0;
		for (T set : mDataSets) {
			if (set != null) {
				count += set.getEntryCount();
			}
		}
		return count;
	}

	public float getYMin() {
		float min = Float.MAX_VALUE;
		for (T set : mDataSets) {
			if (set != null) {
				min = Math.min(min, set.getYMin());
			}
		}
		return min;
	}

	public float getYMax() {
		float max = -Float.MAX_VALUE;
		for (T set : mDataSets) {
			if (set != null) {
				max = Math.max(max, set.getYMax());
			}
		}
		return max;
	}
}
