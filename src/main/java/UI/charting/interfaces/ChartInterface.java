package UI.charting.interfaces;

import android.graphics.RectF;

/**
 * What a Transformer and the renderers read from any chart: the area the data is drawn in, the
 * y range shown and the number of x values.
 */
public interface ChartInterface {

	/**
	 * The area inside the margins and label rows, in pixels of the view.
	 */
	public RectF getContentRect();

	/**
	 * The value at the bottom of the content area.
	 */
	public float getYChartMin();

	/**
	 * The value at the top of the content area.
	 */
	public float getYChartMax();

	public int getXValCount();
}
