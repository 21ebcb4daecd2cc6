package UI.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

/**
 * What the x and y axes share: whether the axis is drawn at all, and its grid lines, axis line and
 * labels with their colours.
 */
public abstract class AxisBase {

	private boolean mEnabled = true;
	private boolean mDrawGridLines = true;
	private boolean mDrawAxisLine = true;
	private boolean mDrawLabels = true;
	private int mGridColor = Color.GRAY;
	private int mAxisLineColor = Color.GRAY;
	private DashPathEffect mGridDashPathEffect = null;

	/**
	 * A disabled axis draws nothing: no grid lines, axis line or labels.
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setDrawGridLines(boolean enabled) {
		mDrawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return mDrawGridLines;
	}

	public void setDrawAxisLine(boolean enabled) {
		mDrawAxisLine = enabled;
	}

	public boolean isDrawAxisLineEnabled() {
		return mDrawAxisLine;
	}

	public void setDrawLabels(boolean enabled) {
		mDrawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return mDrawLabels;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	public int getGridColor() {
		return mGridColor;
	}

	public void setAxisLineColor(int color) {
		mAxisLineColor = color;
	}

	public int getAxisLineColor() {
		return mAxisLineColor;
	}

	/**
	 * Draws the grid lines dashed: lineLength drawn, spaceLength left out, starting phase pixels
	 * into the pattern.
	 */
	public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
		mGridDashPathEffect = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
	}

	/**
	 * Null for solid grid lines.
	 */
	public DashPathEffect getGridDashPathEffect() {
		return mGridDashPathEffect;
	}
}
