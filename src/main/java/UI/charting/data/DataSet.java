package UI.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one series of a chart, with its label and colour. Entries are kept in the order
 * given, which callers keep ascending by x-index.
 */
public class DataSet<E extends Entry> {

	protected List<E> mYVals;

	private String mLabel;

	private int mColor = Color.rgb(64, 128, 192);

	private boolean mHighlightEnabled = true;

	/**
	 * A null list gives an empty set; a null label leaves the set out of the legend.
	 */
	public DataSet(List<E> yVals, String label) {
		mYVals = yVals != null ? yVals : new ArrayList<E>();
		mLabel = label;
	}

	public List<E> getYVals() {
		return mYVals;
	}

	public int getEntryCount() {
		return mYVals.size();
	}

	public String getLabel() {
		return mLabel;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setHighlightEnabled(boolean enabled) {
		mHighlightEnabled = enabled;
	}

	public boolean isHighlightEnabled() {
		return mHighlightEnabled;
	}

	/**
	 * Smallest value; Float.MAX_VALUE for an empty set, so that it never wins a minimum.
	 */
	public float getYMin() {
		float min = Float.MAX_VALUE;
		for (E e : mYVals) {
			min = Math.min(min, e.getVal());
		}
		return min;
	}

	/**
	 * Largest value; -Float.MAX_VALUE for an empty set, so that it never wins a maximum.
	 */
	public float getYMax() {
		float max = -Float.MAX_VALUE;
		for (E e : mYVals) {
			max = Math.max(max, e.getVal());
		}
		return max;
	}

	/**
	 * The entry at xIndex; without one there, the entry with the nearest x-index (the lower one
	 * on a tie). Null for an empty set.
	 */
	public E getEntryForXIndex(int xIndex) {
		E best = null;
		for (E e : mYVals) {
			if (best == null || Math.abs(e.getXIndex() - xIndex) < Math.abs(best.getXIndex() - xIndex)) {
				best = e;
			}
		}
		return best;
	}
}
