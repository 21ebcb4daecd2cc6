package UI.charting.components;

/**
 * The row below the chart that names each labelled data set beside a square of its colour.
 */
public class Legend {

	private boolean mEnabled = true;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
}
