package UI.charting.utils;

import UI.charting.interfaces.ChartInterface;

import android.graphics.RectF;

/**
 * Maps values to pixels and back: x-index 0 to the left of the content area and the last x-index
 * to its right (a single x value to its middle), the chart's y range from the bottom of the content
 * area to its top.
 */
public class Transformer {

	private float mScaleX = 0f;
	private float mOffsetX = 0f;
	private float mScaleY = 0f;
	private float mYMin = 0f;
	private float mBottom = 0f;

	/**
	 * Reads the chart's current content area and ranges; call again after either changes.
	 */
	public void prepare(ChartInterface chart) {
		RectF content = chart.getContentRect();
		int xRange = chart.getXValCount() - 1;
		if (xRange > 0) {
			mScaleX = content.width() / xRange;
			mOffsetX = content.left;
		} else {
			mScaleX = 0f;
			mOffsetX = content.centerX();
		}
		float yRange = chart.getYChartMax() - chart.getYChartMin();
		mScaleY = yRange > 0f ? content.height() / yRange : 0f;
		mYMin = chart.getYChartMin();
		mBottom = content.bottom;
	}

	/**
	 * Converts (x-index, value) pairs in place into (x, y) pixels.
	 */
	public void pointValuesToPixel(float[] pts) {
		for (int i = 0; i + 1 < pts.length; i += 2) {
			pts[i] = mOffsetX + pts[i] * mScaleX;
			pts[i + 1] = mBottom - (pts[i + 1] - mYMin) * mScaleY;
		}
	}

	/**
	 * The (fractional) x-index at a pixel column; 0 when there is a single x value.
	 */
	public float pixelToXIndex(float x) {
		return mScaleX > 0f ? (x - mOffsetX) / mScaleX : 0f;
	}
}
