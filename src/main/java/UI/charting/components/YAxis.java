package UI.charting.components;

import UI.charting.utils.ValueFormatter;

/**
 * A y axis, on the left or the right of the content area. The left axis decides the chart's y
 * range.
 */
public class YAxis extends AxisBase {

	public enum AxisDependency {
		LEFT, RIGHT
	}

	private final AxisDependency mDependency;

	private boolean mStartAtZero = true;

	private boolean mShowOnlyHighLow = false;

	/**
	 * Default: at most one fraction digit, so 2.25 shows as "2.3" and 2.0 as "2".
	 */
	private ValueFormatter mValueFormatter = new ValueFormatter() {
		@Override
		public String getFormattedValue(float value) {
			float rounded = Math.round(value * 10f) / 10f;
			return rounded == (int) rounded ? String.valueOf((int) rounded) : String.valueOf(rounded);
		}
	};

	public YAxis(AxisDependency dependency) {
		mDependency = dependency;
	}

	public AxisDependency getAxisDependency() {
		return mDependency;
	}

	/**
	 * True keeps zero inside the y range, however far the values are from it.
	 */
	public void setStartAtZero(boolean enabled) {
		mStartAtZero = enabled;
	}

	public boolean isStartAtZeroEnabled() {
		return mStartAtZero;
	}

	/**
	 * True labels only the lowest and the highest value of the data instead of evenly spaced
	 * levels.
	 */
	public void showOnlyHighLowLabel(boolean enabled) {
		mShowOnlyHighLow = enabled;
	}

	public boolean isShowOnlyHighLowEnabled() {
		return mShowOnlyHighLow;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		mValueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return mValueFormatter;
	}
}
