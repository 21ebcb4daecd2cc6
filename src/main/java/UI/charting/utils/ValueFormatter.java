package UI.charting.utils;

/**
 * Turns a value into the text an axis label or a value label shows.
 */
public interface ValueFormatter {

	public String getFormattedValue(float value);
}
