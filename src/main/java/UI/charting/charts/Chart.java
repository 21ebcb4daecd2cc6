package UI.charting.charts;

import UI.charting.components.Legend;
import UI.charting.components.MarkerView;
import UI.charting.data.BarLineScatterCandleData;
import UI.charting.data.DataSet;
import UI.charting.data.Entry;
import UI.charting.interfaces.ChartInterface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * The view every chart builds on: its data and x values, the no-data text, the description, the
 * legend, and the highlighted entry with its marker. Subclasses draw the data itself.
 */
public abstract class Chart<T extends BarLineScatterCandleData<? extends DataSet<? extends Entry>>>
		extends View implements ChartInterface {

	/**
	 * getPaint: the paint of the no-data text.
	 */
	public static final int PAINT_INFO = 7;

	/**
	 * getPaint: the paint of the description.
	 */
	public static final int PAINT_DESCRIPTION = 11;

	protected T mData = null;

	protected final RectF mContentRect = new RectF();

	private String mNoDataText = "No chart data available.";

	private String mDescription = "";

	private Paint mInfoPaint;

	private Paint mDescPaint;

	private Paint mLegendPaint;

	private final Legend mLegend = new Legend();

	private MarkerView mMarkerView = null;

	private boolean mShowMarkerAtTheTop = false;

	private float mMarkerYOffsetDividor = 1f;

	private Entry mHighlighted = null;

	private int mHighlightedSet = -1;

	public Chart(Context context) {
		this(context, null);
	}

	public Chart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Chart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInfoPaint.setColor(Color.rgb(247, 189, 51));
		mInfoPaint.setTextAlign(Align.CENTER);
		mInfoPaint.setTextSize(dp(12f));
		mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDescPaint.setColor(Color.BLACK);
		mDescPaint.setTextAlign(Align.RIGHT);
		mDescPaint.setTextSize(dp(9f));
		mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLegendPaint.setColor(Color.BLACK);
		mLegendPaint.setTextSize(dp(9f));
	}

	protected float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	/**
	 * Replaces the data (null for none) and drops the highlight.
	 */
	public void setData(T data) {
		mData = data;
		mHighlighted = null;
		mHighlightedSet = -1;
		invalidate();
	}

	public T getData() {
		return mData;
	}

	/**
	 * Drops the data, so the chart shows its no-data text.
	 */
	public void clear() {
		setData(null);
	}

	/**
	 * True without data, x values or entries: the chart then shows only its no-data text.
	 */
	public boolean isEmpty() {
		return mData == null || mData.getXValCount() == 0 || mData.getEntryCount() == 0;
	}

	public void setNoDataText(String text) {
		mNoDataText = text;
		invalidate();
	}

	/**
	 * Shown in the bottom right corner; an empty text shows nothing.
	 */
	public void setDescription(String desc) {
		mDescription = desc;
		invalidate();
	}

	/**
	 * The paint for PAINT_INFO or PAINT_DESCRIPTION; null for any other number.
	 */
	public Paint getPaint(int which) {
		switch (which) {
		case PAINT_INFO:
			return mInfoPaint;
		case PAINT_DESCRIPTION:
			return mDescPaint;
		default:
			return null;
		}
	}

	public Legend getLegend() {
		return mLegend;
	}

	public void setMarkerView(MarkerView markerView) {
		mMarkerView = markerView;
	}

	/**
	 * True draws the marker above the top of the content area, at the highlighted x, instead of
	 * above the point itself.
	 */
	public void setShowMarkerAtTheTop(boolean enabled) {
		mShowMarkerAtTheTop = enabled;
	}

	/**
	 * The marker's y offset is divided by this, so 2 moves it only half its offset from the point.
	 */
	public void setMarkerYOffsetDividor(float value) {
		mMarkerYOffsetDividor = value;
	}

	/**
	 * The label of an x-index; null without data or outside the x values.
	 */
	public String getXValue(int index) {
		if (mData == null || index < 0 || index >= mData.getXValCount()) {
			return null;
		}
		return mData.getXVals().get(index);
	}

	@Override
	public int getXValCount() {
		return mData == null ? 0 : mData.getXValCount();
	}

	@Override
	public RectF getContentRect() {
		return mContentRect;
	}

	/**
	 * Highlights the entry of the data set at xIndex (the nearest one where the set has none
	 * there). An x-index outside the x values, a missing set or one whose highlight is off clears
	 * the highlight.
	 */
	public void highlightValue(int xIndex, int dataSetIndex) {
		mHighlighted = null;
		mHighlightedSet = -1;
		if (mData != null && xIndex >= 0 && xIndex < mData.getXValCount()
				&& dataSetIndex >= 0 && dataSetIndex < mData.getDataSets().size()) {
			DataSet<? extends Entry> set = mData.getDataSets().get(dataSetIndex);
			if (set != null && set.isHighlightEnabled()) {
				mHighlighted = set.getEntryForXIndex(xIndex);
				mHighlightedSet = mHighlighted != null ? dataSetIndex : -1;
			}
		}
		invalidate();
	}

	protected Entry getHighlightedEntry() {
		return mHighlighted;
	}

	protected int getHighlightedDataSetIndex() {
		return mHighlightedSet;
	}

	/**
	 * Sets the content area and draws the data, its axes and its highlight indicator.
	 */
	protected abstract void drawChart(Canvas canvas);

	/**
	 * The pixel (x, y) of an entry drawn by drawChart.
	 */
	protected abstract float[] getEntryPixel(Entry e);

	@Override
	protected void onDraw(Canvas canvas) {
		if (isEmpty()) {
			canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
			return;
		}
		drawChart(canvas);
		drawMarker(canvas);
		if (mDescription != null && mDescription.length() > 0) {
			canvas.drawText(mDescription, getWidth() - dp(4f), getHeight() - dp(4f), mDescPaint);
		}
		drawLegend(canvas);
	}

	private void drawMarker(Canvas canvas) {
		if (mMarkerView == null || mHighlighted == null) {
			return;
		}
		mMarkerView.refreshContent(mHighlighted, mHighlightedSet);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mMarkerView.measure(unspecified, unspecified);
		mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());

		float[] point = getEntryPixel(mHighlighted);
		float x = point[0] + mMarkerView.getXOffset();
		float y = (mShowMarkerAtTheTop ? mContentRect.top : point[1])
				+ mMarkerView.getYOffset() / mMarkerYOffsetDividor;
		// kept inside the view
		x = Math.max(0f, Math.min(x, getWidth() - mMarkerView.getWidth()));
		y = Math.max(0f, Math.min(y, getHeight() - mMarkerView.getHeight()));
		canvas.save();
		canvas.translate(x, y);
		mMarkerView.draw(canvas);
		canvas.restore();
	}

	/**
	 * Height of the legend row: none when the legend is off or no data set has a label.
	 */
	protected float getLegendHeight() {
		if (!mLegend.isEnabled() || mData == null) {
			return 0f;
		}
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			if (set != null && set.getLabel() != null) {
				return mLegendPaint.getFontSpacing() + dp(4f);
			}
		}
		return 0f;
	}

	private void drawLegend(Canvas canvas) {
		float height = getLegendHeight();
		if (height == 0f) {
			return;
		}
		float size = mLegendPaint.getTextSize();
		float x = dp(4f);
		float bottom = getHeight() - dp(4f);
		Paint square = new Paint();
		List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
		for (DataSet<? extends Entry> set : sets) {
			if (set == null || set.getLabel() == null) {
				continue;
			}
			square.setColor(set.getColor());
			canvas.drawRect(x, bottom - size, x + size, bottom, square);
			x += size + dp(3f);
			canvas.drawText(set.getLabel(), x, bottom, mLegendPaint);
			x += mLegendPaint.measureText(set.getLabel()) + dp(8f);
		}
	}
}
