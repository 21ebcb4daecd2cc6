package UI.charting.utils;

import UI.charting.data.LineDataSet;
import UI.charting.interfaces.LineDataProvider;

/**
 * Tells down to which value the area below a line is filled.
 */
public interface FillFormatter {

	public float getFillLinePosition(LineDataSet dataSet, LineDataProvider chart);
}
