/*
 * Draws line data sets into a content area and handles touches that pick a highlighted entry.
 * Chart.onDraw calls drawChart only when there is data; drawChart first runs prepare, which pads
 * the y range, places the content area and prepares the one shared transformer, then draws
 * background, grid, series, axis lines, labels and highlight in that order. Every pixel position
 * comes from that transformer, which maps (x-index, value) pairs in place, so it must be prepared
 * before anything is drawn. The line, fill and label paints are shared by all steps, so each step
 * sets the colour, stroke, shader, dash or alignment it needs. A touch maps the finger's x to an
 * x-index through the same transformer and calls highlightValue, which redraws the view.
 */
package UI.charting.charts;

import UI.charting.components.XAxis;
import UI.charting.components.YAxis;
import UI.charting.data.Entry;
import UI.charting.data.LineData;
import UI.charting.data.LineDataSet;
import UI.charting.interfaces.LineDataProvider;
import UI.charting.utils.FillFormatter;
import UI.charting.utils.Transformer;
import UI.charting.utils.ValueFormatter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.List;

/**
 * Draws each data set as a line through its points, scaled into the content area, with the area
 * below it filled, its x labels, the axes and grid, and the highlighted point. Touching the chart
 * highlights the entry under the finger.
 */
public class LineChart extends Chart<LineData> implements LineDataProvider {

	/**
	 * Share of the y range left free above the highest and below the lowest value.
	 */
	private static final float Y_SPACE = 0.1f;

	/**
	 * Margin on each side of the content area, in dp, unless the matching remove flag is set.
	 */
	private static final float MARGIN_DP = 15f;

	/**
	 * Alpha out of 255 given to every fill colour, so fills are drawn at one third opacity.
	 */
	private static final int FILL_ALPHA = 85;

	/**
	 * Label and grid levels include both ends of the y range, so five levels make four equal
	 * intervals.
	 */
	private static final int Y_LABEL_COUNT = 5;

	/**
	 * Only the left axis's start-at-zero setting shapes the y range; the right axis labels the
	 * same levels.
	 */
	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
	private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);

	/**
	 * All data sets are drawn against the one y range of the left axis, so both axes share it.
	 */
	private final Transformer mTransformer = new Transformer();

	/**
	 * Padded y range from prepare; the fill formatter, the label levels and getYChartMin read it.
	 */
	private float mYChartMin = 0f;
	private float mYChartMax = 0f;

	private boolean mDrawGridBackground = true;
	private boolean mRemoveHorizontalMargin = false;
	private boolean mRemoveVerticalMargin = false;
	private boolean mScaleEnabled = true;
	private boolean mPinchZoom = false;
	private boolean mDoubleTapToZoom = true;
	private int mMaxVisibleCount = 100;

	private boolean mFillGradient = false;
	private int mGradientColor = Color.WHITE;

	/**
	 * Fills down to the bottom of the y range.
	 */
	private FillFormatter mFillFormatter = new FillFormatter() {
		@Override
		public float getFillLinePosition(LineDataSet dataSet, LineDataProvider chart) {
			// The padded minimum, not zero: with start-at-zero on and positive data it lies a
			// tenth of the range below zero.
			return chart.getYChartMin();
		}
	};

	/**
	 * Shared by every drawing step, which is why each step sets the paint state it relies on.
	 */
	private final Paint mGridBackgroundPaint = new Paint();
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineChart(Context context) {
		super(context);
		init();
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLabelPaint.setColor(Color.DKGRAY);
		mLabelPaint.setTextSize(dp(10f));
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	/**
	 * False keeps a margin left and right of the content area.
	 */
	public void setRemoveHorizontalMargin(boolean remove) {
		mRemoveHorizontalMargin = remove;
	}

	/**
	 * False keeps a margin above and below the content area.
	 */
	public void setRemoveVerticalMargin(boolean remove) {
		mRemoveVerticalMargin = remove;
	}

	/**
	 * The whole x range is always shown: this chart has no zoom gestures, so the three zoom
	 * settings are only kept.
	 */
	public void setScaleEnabled(boolean enabled) {
		mScaleEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		mPinchZoom = enabled;
	}

	public void setDoubleTapToZoomEnabled(boolean enabled) {
		mDoubleTapToZoom = enabled;
	}

	@Override
	public LineData getLineData() {
		return mData;
	}

	@Override
	public FillFormatter getFillFormatter() {
		return mFillFormatter;
	}

	@Override
	public void setFillFormatter(FillFormatter formatter) {
		mFillFormatter = formatter;
	}

	/**
	 * The fill then fades from each data set's fill colour at the top of the content area to this
	 * colour at its bottom.
	 */
	@Override
	public void setFillGradient(int color) {
		mFillGradient = true;
		mGradientColor = color;
	}

	@Override
	public boolean isFillGradient() {
		return mFillGradient;
	}

	@Override
	public int getGradientColor() {
		return mGradientColor;
	}

	@Override
	public Transformer getTransformer(YAxis.AxisDependency which) {
		// The axis is ignored; both axes get the same transformer.
		return mTransformer;
	}

	/**
	 * No axis of this chart is drawn upside down.
	 */
	@Override
	public boolean isInverted(YAxis.AxisDependency which) {
		return false;
	}

	@Override
	public int getLowestVisibleXIndex() {
		// The fractional x-index at the content area's left edge, rounded up so a partly hidden
		// index is left out, and never below 0.
		return Math.max(0, (int) Math.ceil(mTransformer.pixelToXIndex(mContentRect.left)));
	}

	@Override
	public int getHighestVisibleXIndex() {
		// Rounded down at the right edge and capped at the last x value.
		return Math.min(getXValCount() - 1,
				(int) Math.floor(mTransformer.pixelToXIndex(mContentRect.right)));
	}

	/**
	 * Values are written at the points only while a data set has fewer entries than this.
	 */
	@Override
	public int getMaxVisibleCount() {
		return mMaxVisibleCount;
	}

	@Override
	public float getYChartMin() {
		return mYChartMin;
	}

	@Override
	public float getYChartMax() {
		return mYChartMax;
	}

	/**
	 * Must run before any drawing in a pass, since every pixel position depends on the range and
	 * rect it sets.
	 */
	private void prepare() {
		float min = mData.getYMin();
		float max = mData.getYMax();
		// Example: values 20 to 80 become 0 to 80, range 80, so the chart spans -8 to 88.
		if (mAxisLeft.isStartAtZeroEnabled()) {
			min = Math.min(0f, min);
			max = Math.max(0f, max);
		}
		float range = max - min;
		// A flat series (say 5 to 5 with start-at-zero off) would give a zero range; it becomes 4
		// to 6, padded to 3.8 to 6.2.
		if (range == 0f) {
			range = 2f;
			min -= 1f;
			max += 1f;
		}
		mYChartMin = min - range * Y_SPACE;
		mYChartMax = max + range * Y_SPACE;

		float h = mRemoveHorizontalMargin ? 0f : dp(MARGIN_DP);
		float v = mRemoveVerticalMargin ? 0f : dp(MARGIN_DP);
		boolean labels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
		// The x labels get their own row, above or below the content area depending on the axis
		// position.
		float labelRow = labels ? mLabelPaint.getFontSpacing() + dp(4f) : 0f;
		boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
		// Example: a 400 by 300 view at density 1, labels at the bottom with a 14 px row and no
		// legend, gives the rect (15, 15, 385, 271).
		mContentRect.set(h, v + (top ? labelRow : 0f), getWidth() - h,
				getHeight() - v - (top ? 0f : labelRow) - getLegendHeight());
		// Prepared only once the y range and content rect are final.
		mTransformer.prepare(this);
	}

	@Override
	protected float[] getEntryPixel(Entry e) {
		float[] pt = new float[] { e.getXIndex(), e.getVal() };
		mTransformer.pointValuesToPixel(pt);
		return pt;
	}

	@Override
	protected void drawChart(Canvas canvas) {
		// Grid is drawn before the series so lines sit on top of it, and the highlight last so it
		// sits on top of everything.
		prepare();
		if (mDrawGridBackground) {
			canvas.drawRect(mContentRect, mGridBackgroundPaint);
		}
		drawGrid(canvas);
		for (LineDataSet set : mData.getDataSets()) {
			// Empty sets are skipped, since drawDataSet reads the first point unconditionally.
			if (set != null && set.getEntryCount() > 0) {
				drawDataSet(canvas, set);
			}
		}
		drawAxisLines(canvas);
		drawXLabels(canvas);
		drawYLabels(canvas, mAxisLeft);
		drawYLabels(canvas, mAxisRight);
		drawHighlight(canvas);
	}

	private void drawDataSet(Canvas canvas, LineDataSet set) {
		List<Entry> entries = set.getYVals();
		// Pairs of (x-index, value) are flattened so the transformer converts all points in one
		// call.
		float[] pts = new float[entries.size() * 2];
		for (int i = 0; i < entries.size(); i++) {
			pts[2 * i] = entries.get(i).getXIndex();
			pts[2 * i + 1] = entries.get(i).getVal();
		}
		mTransformer.pointValuesToPixel(pts);

		Path line = new Path();
		line.moveTo(pts[0], pts[1]);
		for (int i = 2; i < pts.length; i += 2) {
			line.lineTo(pts[i], pts[i + 1]);
		}

		if (set.isDrawFilledEnabled()) {
			// Only the y of this point is used: the fill base is a horizontal line at the
			// formatter's value.
			float[] base = new float[] { 0f, mFillFormatter.getFillLinePosition(set, this) };
			mTransformer.pointValuesToPixel(base);
			Path fill = new Path(line);
			// The fill follows the line, then drops to the base under the last point and runs back
			// under the first.
			fill.lineTo(pts[pts.length - 2], base[1]);
			fill.lineTo(pts[0], base[1]);
			fill.close();
			if (mFillGradient) {
				// With a shader set, the paint colour contributes only its alpha, so opaque black
				// lets the gradient's own alpha 85 show.
				mFillPaint.setColor(Color.BLACK);
				mFillPaint.setShader(new LinearGradient(0f, mContentRect.top, 0f, mContentRect.bottom,
						withAlpha(set.getFillColor()), withAlpha(mGradientColor), Shader.TileMode.CLAMP));
			} else {
				mFillPaint.setShader(null);
				mFillPaint.setColor(withAlpha(set.getFillColor()));
			}
			canvas.drawPath(fill, mFillPaint);
		}

		mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
		mLinePaint.setColor(set.getColor());
		// The series line is drawn solid whatever dash the shared paint last carried.
		mLinePaint.setPathEffect(null);
		canvas.drawPath(line, mLinePaint);

		if (set.isDrawCirclesEnabled()) {
			// The fill step may have left a gradient shader on this paint; without clearing it the
			// circles would be drawn with the gradient.
			mFillPaint.setShader(null);
			for (int i = 0; i < pts.length; i += 2) {
				mFillPaint.setColor(set.getCircleColor());
				canvas.drawCircle(pts[i], pts[i + 1], dp(4f), mFillPaint);
				if (set.isDrawCircleHoleEnabled()) {
					mFillPaint.setColor(Color.WHITE);
					canvas.drawCircle(pts[i], pts[i + 1], dp(2f), mFillPaint);
				}
			}
		}

		if (set.isDrawValuesEnabled() && entries.size() < mMaxVisibleCount) {
			// The left axis's formatter writes the values of every data set, 6 dp above each
			// point.
			ValueFormatter formatter = mAxisLeft.getValueFormatter();
			mLabelPaint.setTextAlign(Align.CENTER);
			for (int i = 0; i < entries.size(); i++) {
				canvas.drawText(formatter.getFormattedValue(entries.get(i).getVal()), pts[2 * i],
						pts[2 * i + 1] - dp(6f), mLabelPaint);
			}
		}
	}

	/**
	 * Any alpha in the given colour is replaced, not combined.
	 */
	private int withAlpha(int color) {
		return Color.argb(FILL_ALPHA, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Every how many x values a label (and x grid line) is drawn, so that labels do not overlap.
	 */
	private int getXLabelStep() {
		int count = getXValCount();
		if (count < 2) {
			return 1;
		}
		float widest = 0f;
		for (String label : mData.getXVals()) {
			if (label != null) {
				widest = Math.max(widest, mLabelPaint.measureText(label));
			}
		}
		// Pixels between neighbouring x values; example: 11 values over 500 px give 50, and a
		// widest label of 80 px plus 4 gives ceil(1.68), a step of 2.
		float spacing = mContentRect.width() / (count - 1);
		return Math.max(1, (int) Math.ceil((widest + dp(4f)) / spacing));
	}

	private void drawGrid(Canvas canvas) {
		mLinePaint.setStrokeWidth(dp(0.5f));
		if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
			mLinePaint.setColor(mXAxis.getGridColor());
			// The grid dash stays on the paint for the y grid too unless that axis sets its own;
			// it is cleared at the end.
			mLinePaint.setPathEffect(mXAxis.getGridDashPathEffect());
			int step = getXLabelStep();
			for (int i = 0; i < getXValCount(); i += step) {
				float[] pt = new float[] { i, 0f };
				mTransformer.pointValuesToPixel(pt);
				drawLine(canvas, pt[0], mContentRect.top, pt[0], mContentRect.bottom);
			}
		}
		for (YAxis axis : new YAxis[] { mAxisLeft, mAxisRight }) {
			if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
				mLinePaint.setColor(axis.getGridColor());
				mLinePaint.setPathEffect(axis.getGridDashPathEffect());
				for (float value : getYLabelValues(axis)) {
					float[] pt = new float[] { 0f, value };
					mTransformer.pointValuesToPixel(pt);
					drawLine(canvas, mContentRect.left, pt[1], mContentRect.right, pt[1]);
				}
			}
		}
		mLinePaint.setPathEffect(null);
	}

	/**
	 * As a path, so that a dash effect applies.
	 */
	private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1) {
		Path path = new Path();
		path.moveTo(x0, y0);
		path.lineTo(x1, y1);
		canvas.drawPath(path, mLinePaint);
	}

	private float[] getYLabelValues(YAxis axis) {
		if (axis.isShowOnlyHighLowEnabled()) {
			// The data's own low and high, not the padded range, so these labels sit inside the
			// chart.
			return new float[] { mData.getYMin(), mData.getYMax() };
		}
		float[] values = new float[Y_LABEL_COUNT];
		for (int i = 0; i < Y_LABEL_COUNT; i++) {
			// Example: range -8 to 88 gives levels -8, 16, 40, 64 and 88.
			values[i] = mYChartMin + (mYChartMax - mYChartMin) * i / (Y_LABEL_COUNT - 1);
		}
		return values;
	}

	private void drawAxisLines(Canvas canvas) {
		mLinePaint.setStrokeWidth(dp(1f));
		if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
			mLinePaint.setColor(mXAxis.getAxisLineColor());
			float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? mContentRect.top
					: mContentRect.bottom;
			drawLine(canvas, mContentRect.left, y, mContentRect.right, y);
		}
		if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
			mLinePaint.setColor(mAxisLeft.getAxisLineColor());
			drawLine(canvas, mContentRect.left, mContentRect.top, mContentRect.left, mContentRect.bottom);
		}
		if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
			mLinePaint.setColor(mAxisRight.getAxisLineColor());
			drawLine(canvas, mContentRect.right, mContentRect.top, mContentRect.right,
					mContentRect.bottom);
		}
	}

	private void drawXLabels(Canvas canvas) {
		if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
			return;
		}
		mLabelPaint.setTextAlign(Align.LEFT);
		Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
		// At the top, descent is subtracted so descenders end 2 dp above the area; at the bottom,
		// ascent is negative, so subtracting it puts the text's top 2 dp below.
		float baseline = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
				? mContentRect.top - dp(2f) - fm.descent
				: mContentRect.bottom + dp(2f) - fm.ascent;
		int step = getXLabelStep();
		for (int i = 0; i < getXValCount(); i += step) {
			String label = mData.getXVals().get(i);
			if (label == null) {
				continue;
			}
			float[] pt = new float[] { i, 0f };
			mTransformer.pointValuesToPixel(pt);
			float width = mLabelPaint.measureText(label);
			// Left alignment with a computed left edge centres each label on its x while allowing
			// the clamp below.
			float left = pt[0] - width / 2f;
			if (mXAxis.isAvoidFirstLastClippingEnabled()) {
				left = Math.max(0f, Math.min(left, getWidth() - width));
			}
			canvas.drawText(label, left, baseline, mLabelPaint);
		}
	}

	private void drawYLabels(Canvas canvas, YAxis axis) {
		if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
			return;
		}
		boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
		mLabelPaint.setTextAlign(left ? Align.LEFT : Align.RIGHT);
		// Labels sit just inside the content area, against the axis they belong to.
		float x = left ? mContentRect.left + dp(2f) : mContentRect.right - dp(2f);
		float ascent = -mLabelPaint.ascent();
		for (float value : getYLabelValues(axis)) {
			float[] pt = new float[] { 0f, value };
			mTransformer.pointValuesToPixel(pt);
			// above its grid line, or below it where above would leave the view
			float baseline = pt[1] - dp(2f) < ascent ? pt[1] + dp(2f) + ascent : pt[1] - dp(2f);
			canvas.drawText(axis.getValueFormatter().getFormattedValue(value), x, baseline,
					mLabelPaint);
		}
	}

	private void drawHighlight(Canvas canvas) {
		Entry e = getHighlightedEntry();
		if (e == null) {
			return;
		}
		// A non-null highlighted entry always comes with a valid data set index from
		// highlightValue, and setData clears both.
		LineDataSet set = mData.getDataSets().get(getHighlightedDataSetIndex());
		float[] pt = getEntryPixel(e);
		mLinePaint.setColor(set.getHighLightColor());
		mLinePaint.setStrokeWidth(dp(1f));
		if (!set.isVerticalHighlightRemoved()) {
			drawLine(canvas, pt[0], mContentRect.top, pt[0], mContentRect.bottom);
		}
		// Clears any gradient the fill step left, so the dot is a solid highlight colour.
		mFillPaint.setShader(null);
		mFillPaint.setColor(set.getHighLightColor());
		canvas.drawCircle(pt[0], pt[1], dp(3f), mFillPaint);
	}

	/**
	 * A touch or drag highlights, at the x-index under the finger, the entry of the data set whose
	 * point is nearest to the finger.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEmpty()) {
			// Not consuming the touch lets the parent handle it while there is nothing to
			// highlight.
			return false;
		}
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			// Up and cancel are still consumed, so the view keeps receiving the gesture it
			// accepted on down.
			return true;
		}
		int xIndex = Math.round(mTransformer.pixelToXIndex(event.getX()));
		// A finger beyond the content area's edges selects the first or last x-index.
		xIndex = Math.max(0, Math.min(xIndex, getXValCount() - 1));
		int nearest = -1;
		float distance = Float.MAX_VALUE;
		List<LineDataSet> sets = mData.getDataSets();
		for (int i = 0; i < sets.size(); i++) {
			LineDataSet set = sets.get(i);
			Entry e = set != null && set.isHighlightEnabled() ? set.getEntryForXIndex(xIndex) : null;
			// Only vertical distance counts, and a strict comparison keeps the earlier set on a
			// tie.
			if (e != null && Math.abs(getEntryPixel(e)[1] - event.getY()) < distance) {
				distance = Math.abs(getEntryPixel(e)[1] - event.getY());
				nearest = i;
			}
		}
		// With no highlightable entry at that index, the existing highlight stays as it was.
		if (nearest >= 0) {
			highlightValue(xIndex, nearest);
		}
		return true;
	}
}
