package UI.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * A data set drawn as a line: its width and circles, the filled area below it, the values at its
 * points and the look of its highlighted point.
 */
public class LineDataSet extends DataSet<Entry> {

	private float mLineWidth = 1f;

	private boolean mDrawCircles = true;

	private boolean mDrawCircleHole = true;

	private int mCircleColor = Color.rgb(64, 128, 192);

	private boolean mDrawFilled = false;

	private int mFillColor = Color.rgb(64, 128, 192);

	private boolean mDrawValues = true;

	private int mHighLightColor = Color.rgb(255, 187, 115);

	private boolean mVerticalHighlightRemoved = false;

	public LineDataSet(List<Entry> yVals, String label) {
		super(yVals, label);
	}

	/**
	 * In dp.
	 */
	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setDrawCircles(boolean enabled) {
		mDrawCircles = enabled;
	}

	public boolean isDrawCirclesEnabled() {
		return mDrawCircles;
	}

	/**
	 * A hole only shows in a circle that is drawn.
	 */
	public void setDrawCircleHole(boolean enabled) {
		mDrawCircleHole = enabled;
	}

	public boolean isDrawCircleHoleEnabled() {
		return mDrawCircleHole;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}

	public int getCircleColor() {
		return mCircleColor;
	}

	public void setDrawFilled(boolean filled) {
		mDrawFilled = filled;
	}

	public boolean isDrawFilledEnabled() {
		return mDrawFilled;
	}

	/**
	 * The chart draws the fill translucent, so the line stays visible over it.
	 */
	public void setFillColor(int color) {
		mFillColor = color;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return mDrawValues;
	}

	public void setHighLightColor(int color) {
		mHighLightColor = color;
	}

	public int getHighLightColor() {
		return mHighLightColor;
	}

	/**
	 * True leaves out the vertical line through the highlighted point; the point itself is still
	 * marked.
	 */
	public void removeVerticleHighlight(boolean remove) {
		mVerticalHighlightRemoved = remove;
	}

	public boolean isVerticalHighlightRemoved() {
		return mVerticalHighlightRemoved;
	}
}
