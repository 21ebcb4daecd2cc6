package UI.charting.components;

import UI.charting.data.Entry;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/**
 * A view from a layout that the chart draws at its highlighted entry. The chart refreshes it
 * with the entry, lays it out at its own size and draws it at the entry's point moved by the
 * offsets.
 */
public abstract class MarkerView extends RelativeLayout {

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
	}

	/**
	 * Called before each drawing with the highlighted entry and the index of its data set.
	 */
	public abstract void refreshContent(Entry e, int dataSetIndex);

	/**
	 * Pixels from the point to the marker's left edge.
	 */
	public abstract int getXOffset();

	/**
	 * Pixels from the point to the marker's top edge.
	 */
	public abstract int getYOffset();
}
