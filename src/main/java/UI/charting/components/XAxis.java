package UI.charting.components;

/**
 * The x axis: one label per x value, above or below the content area.
 */
public class XAxis extends AxisBase {

	public enum XAxisPosition {
		TOP, BOTTOM
	}

	private XAxisPosition mPosition = XAxisPosition.TOP;

	private boolean mAvoidFirstLastClipping = false;

	public void setPosition(XAxisPosition position) {
		mPosition = position;
	}

	public XAxisPosition getPosition() {
		return mPosition;
	}

	/**
	 * True moves the first and last labels inward where they would run past the view's edges.
	 */
	public void setAvoidFirstLastClipping(boolean enabled) {
		mAvoidFirstLastClipping = enabled;
	}

	public boolean isAvoidFirstLastClippingEnabled() {
		return mAvoidFirstLastClipping;
	}
}
