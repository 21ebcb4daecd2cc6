package UI.charting.interfaces;

import UI.charting.components.YAxis;
import UI.charting.utils.Transformer;

/**
 * Shared by renderers of axis-based charts: per-axis transformers, axis inversion and the visible
 * x-index range.
 */
public interface BarLineScatterCandleDataProvider extends ChartInterface {

	/**
	 * Returns a reference to the Transformer of the specified axis dependency.
	 */
	public Transformer getTransformer(YAxis.AxisDependency which);

	/**
	 * Returns whether the axis of the specified axis dependency is inverted.
	 */
	public boolean isInverted(YAxis.AxisDependency which);

	/**
	 * Returns the lowest x-index (value on the x-axis) that is still visible on
	 * the chart.
	 */
	public int getLowestVisibleXIndex();

	/**
	 * Returns the highest x-index (value on the x-axis) that is still visible on
	 * the chart.
	 */
	public int getHighestVisibleXIndex();

	/**
	 * Returns the maximum visible count.
	 */
	public int getMaxVisibleCount();

}
