/*
 * Draws a circular thermostat dial as an Android View and turns taps on its up/down buttons into
 * stepped heat and cool setpoints. The constructors read XML attributes, then ask subclass hooks
 * for bitmap resource ids and decode those bitmaps. onMeasure derives the centre, radius and every
 * hit and text rectangle from the view size and the pointer bitmap, and onDraw paints rings,
 * buttons and temperature or status text from the current mode and state. Touches go through
 * onTouchEvent to setProgressInternal, which clamps integer progress values, moves pointer angles,
 * notifies the OnValueChangeListener and, after a button release, calls the subclass
 * clickButtonUpDownEvent.
 */
package com.quasavo.lib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quasavo.lib.R;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TypefaceManager;

public abstract class AbsThermostatSeekBar extends View {
	/**
	 * Built per instance, so each subclass gets the literal prefix joined directly to its own
	 * simple class name, with no separator.
	 */
	private final String TAG = "AbsThermostatSeekBar"
			+ this.getClass().getSimpleName();
	private final static boolean LOCAL_DEBUG = false;

	/**
	 * Progress 0 maps to this Celsius temperature and MIN_TEMP_F to Fahrenheit; every conversion
	 * method adds these as offsets.
	 */
	private int MIN_TEMP_C = 9;
	private int MIN_TEMP_F = 50;
	private int C_MAX_PROGRESS = 46;
	/**
	 * The full range is the maximum plus 6 and is used only as the divisor that turns progress
	 * into degrees of arc; setMaxTempProgress recomputes it so the two stay in step.
	 */
	private int C_FULL_MAX_PROGRESS = C_MAX_PROGRESS + 6;
	private int F_MAX_PROGRESS = 40;
	private int F_FULL_MAX_PROGRESS = F_MAX_PROGRESS + 6;
	/**
	 * Setpoints held as integer progress steps, not temperatures; setProgressInternal keeps them
	 * within 0 and getMaxProgress().
	 */
	private int mProgressCool;
	private int mProgressHeat;

	// dark color constants
	private int mDarkColor = Color.argb(40, 255, 255, 255);

	//
	// reg color constants application color palette
	//
	final static private int sRangeOutsideColor = Color.argb(255, 229, 229, 229);
	final static private int sHeatOutsideColor = Color.argb(255, 250, 238, 224);
	final static private int sCoolOutsideColor = Color.argb(255, 220, 250, 253);
	final static private int sOffOutsideColor = Color.argb(255, 229, 229, 229);

	// color ring color constants
	final static private int sOffColor = Color.argb(255, 179, 179, 179);;
	final static private int sBlueColor = Color.argb(255, 47, 128, 213);
	final static private int sSkyBlueColor = Color.argb(255, 106, 214, 215);
	final static private int sRedColor = Color.argb(255, 206, 36, 79);;
	final static private int sGrayColor = Color.argb(255, 166, 166, 166);
	final static private int sWhiteColor = Color.argb(255, 255, 255, 255);
	final static private int sOrangeColor = Color.argb(255, 231, 110, 53);

	// Text color constants
	final static private int sTextOnColor = Color.argb(255, 61, 61, 61);
	final static private int sTextOnColorD = Color.argb(255, 255, 255, 255);
	final static private int sTextOffColor = Color.argb(255, 184, 184, 184);
	private final static int sTextOffColorD = Color.argb(255, 139, 138, 138);

	// Pointer color constants
	final static private int sPointCoolColor = Color.argb(255, 111, 209, 220);
	final static private int sPointHeatColor = Color.argb(255, 255, 98, 131);

	// Sweep gradient colors and positions per view mode
	private final int[] mCoolOutside = { sCoolOutsideColor, sCoolOutsideColor,
			sCoolOutsideColor, sCoolOutsideColor, sCoolOutsideColor,
			sCoolOutsideColor };
	/**
	 * These dark arrays read mDarkColor, which works because that field is declared and
	 * initialised above them; moving it below would fill them with 0 (transparent).
	 */
	private final int[] mCoolOutsideD = { mDarkColor, mDarkColor, mDarkColor,
			mDarkColor, mDarkColor, mDarkColor };
	private final int[] mCoolColor = { sSkyBlueColor, sSkyBlueColor,
			sBlueColor, sBlueColor, sBlueColor, sSkyBlueColor };
	/**
	 * Each positions array must have the same length as the colors array it is paired with,
	 * because SweepGradient rejects mismatched lengths: six stops here and for heat, seven for
	 * range, two for off.
	 */
	private final float[] mCoolPos = { 0.0f, 0.15f, 0.35f, 0.5f, 0.65f, 1.0f };
	private final int[] mHeatOutside = { sHeatOutsideColor, sHeatOutsideColor,
			sHeatOutsideColor, sHeatOutsideColor, sHeatOutsideColor,
			sHeatOutsideColor };
	private final int[] mHeatOutsideD = { mDarkColor, mDarkColor, mDarkColor,
			mDarkColor, mDarkColor, mDarkColor };
	private final int[] mHeatColor = { sRedColor, sRedColor, sOrangeColor,
			sOrangeColor, sRedColor, sRedColor };
	private final float[] mHeatPos = { 0.0f, 0.15f, 0.35f, 0.5f, 0.65f, 1.0f };
	private final int[] mRangeOutside = { sRangeOutsideColor,
			sRangeOutsideColor, sRangeOutsideColor, sRangeOutsideColor,
			sRangeOutsideColor, sRangeOutsideColor, sRangeOutsideColor };
	private final int[] mRangeOutsideD = { mDarkColor, mDarkColor, mDarkColor,
			mDarkColor, mDarkColor, mDarkColor, mDarkColor };
	private final int[] mRangeColor = { sRedColor, sRedColor, sBlueColor,
			sBlueColor, sBlueColor, sRedColor, sRedColor };
	private final float[] mRangePos = { 0.0f, 0.15f, 0.35f, 0.5f, 0.65f,
			0.85f, 1.0f };
	private final int[] mOffOutSide = { sOffOutsideColor, sOffOutsideColor };
	private final int[] mOffColors = { sOffColor, sOffColor };
	private final float[] mOffPos = { 0.0f, 1.0f };

	/**
	 * Decoded once in initDrawable and reused on every draw; button bitmaps are chosen per mode
	 * and press state in onDraw.
	 */
	private Bitmap mBmpPointerCool;
	private Bitmap mBmpPointerHeat;
	private Bitmap mBmpBtnUp_Normal;
	private Bitmap mBmpBtnUp_Press;
	private Bitmap mBmpBtnUp_Off;
	private Bitmap mBmpBtnDown_Normal;
	private Bitmap mBmpBtnDown_Press;
	private Bitmap mBmpBtnDown_Off;
	/**
	 * Filled in onMeasure and read by onDraw, onTouchEvent and setProgressInternal, so they are
	 * zero until the first measure pass.
	 */
	private float mCenterX, mCenterY;
	private float mRadius;
	private int mWidth, mHeight;
	/**
	 * Pointer anchor points on the ring, recomputed whenever a setpoint or the view size changes.
	 */
	private float mMarkCoolX1, mMarkHeatX2, mMarkCoolY1, mMarkHeatY2;
	/**
	 * Half the pointer bitmap's width and height; onMeasure subtracts twice these so the dial
	 * leaves room for the pointer at the edges.
	 */
	private float mPointerX, mPointerY;
	/**
	 * Resource ids that the subclass hooks must assign before initDrawable decodes them.
	 */
	protected int mDrawablePointer;
	protected int mDrawableUpNormal;
	protected int mDrawableUpPress;
	protected int mDrawableUpDisabled;
	protected int mDrawableDownNormal;
	protected int mDrawableDownPress;
	protected int mDrawableDownDisabled;

	private float mBmpBtnWidth, mBmpBtnHeight;

	/**
	 * Defaults that apply when no AttributeSet is given; initAttributeSet overwrites them from XML
	 * with the same values as fallbacks.
	 */
	private float POINTER_OFFSET = 0.93f;
	private float STROKE_WIDTH = 40.0f;
	private float OUTSIDE_STROKE_WIDTH = 26.0f;
	private float DASH_STROKE_WIDTH = 32.0f;
	private float TEXT_SIZE_RANGE = 120.0f;
	private float TEXT_SIZE_SINGLE_Large = 230.0f;
	private float TEXT_SIZE_SINGLE_Small = 170.0f;
	private float DASH_RING_STROKE_WIDTH = 5.0f;
	private float DASH_PATH_EFFECT_START = 1.0f;
	private float DASH_PATH_EFFECT_END = 15.0f;
	private int MIN_RANGE_DELTA = 3;
	/**
	 * Degrees measured clockwise from straight up, as the sin/cos formulas show: 0 gives a point
	 * above the centre, 90 a point to its right.
	 */
	private int mDefaultAngleCool = 310;
	private int mDefaultAngleHeat = 60;
	private boolean mUseDarkTheme = false;
	private TempUnit mTempUnit = TempUnit.C;

	private ViewMode mViewMode = ViewMode.Heat;
	private ViewState mViewState = ViewState.Home;

	// /////
	// Which button is pressed
	//
	private boolean IS_COOL_PRESSED = false;
	private boolean IS_HEAT_PRESSED = false;
	/**
	 * Which temperature button is currently held; set on ACTION_DOWN, read on ACTION_UP and in
	 * onDraw for the pressed bitmap, then cleared.
	 */
	private boolean IS_TEMP_BTN_UP = false;
	private boolean IS_TEMP_BTN_DOWN = false;
	/**
	 * In Range mode these choose which setpoint the buttons step and which number is drawn in the
	 * on colour; exactly one is true after any touch that sets them.
	 */
	private boolean IS_R_COOL_MODE = true;
	private boolean IS_R_HEAT_MODE = false;

	// ///////////////////////////////////////////
	// Rectangle which covers the dash-segmented
	// circle, the outside color ring, the inner color ring
	//
	private RectF mRectDashSide = new RectF();
	/**
	 * Nested bounds: the dash ring sits outside the outer ring, which sits outside the colour
	 * ring, all centred on the dial.
	 */
	private RectF mRectOutSide = new RectF();
	private RectF mRectInSide = new RectF();

	private RectF mRectColor = new RectF();

	/**
	 * Hit areas that double as draw positions for the button bitmaps, so drawing and touch stay
	 * aligned.
	 */
	private RectF mRectBtnDown = new RectF();
	private RectF mRectBtnUp = new RectF();
	private RectF mRectCool_Range = new RectF();
	private RectF mRectHeat_Range = new RectF();
	private RectF mRectSingleText = new RectF();
	private RectF mRectAutoText = new RectF();

	private RectF mRectCenter = new RectF();
	private RectF mRectLeft = new RectF();
	private RectF mRectRight = new RectF();
	private RectF mRectUpper = new RectF();
	private RectF mRectLower = new RectF();

	public enum TempUnit {
		F, C;
	}

	/**
	 * Off and Offline draw disabled buttons and status text; Heat, Cool and Range draw live
	 * buttons and numbers.
	 */
	public enum ViewMode {
		Off, Heat, Cool, Range, Offline
	}

	/**
	 * Away counts as away only when the mode is not Off, while Auto_Away counts in every mode, as
	 * isAway shows.
	 */
	public enum ViewState {
		Unknown, Away, Auto_Away, Home
	}

	/**
	 * onValueChanged receives temperatures already converted to the current unit; byUser is true
	 * only for steps from the up/down buttons.
	 */
	public interface OnValueChangeListener {
		void onValueChanged(float cool, float heat, boolean byUser);

		void onAwayModeValueChanged();
	}

	// ~ Constructor
	// /////////////////////////////////////////////////////////////////////////

	public AbsThermostatSeekBar(final Context context) {
		super(context);
		// mContext must be set before initDrawable, which reads resources through it.
		mContext = context;
		initAttributeSet(context, null);
		initDrawable();
	}

	public AbsThermostatSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initAttributeSet(context, attrs);
		initDrawable();
	}

	public AbsThermostatSeekBar(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initAttributeSet(context, attrs);
		initDrawable();
	}

	// ~ Methods
	// //////////////////////////////////////////////////////

	public void setValueChangeListener(OnValueChangeListener l) {
		// Replaces the default no-op listener.
		mListener = l;
	}

	// Min temperature, and for the temp seekbar
	public void setMinTemp(int minTempC, int minTempF) {
		// Takes effect on the next conversion or redraw; stored progress values are not shifted,
		// so the displayed temperatures move by the difference.
		MIN_TEMP_C = minTempC;
		MIN_TEMP_F = minTempF;
	}

	// Max temp seekbar progress
	public void setMaxTempProgress(int maxTempC, int maxTempF) {
		// Changing the maximum also changes the arc divisor, so pointer angles computed afterwards
		// use the new scale.
		C_MAX_PROGRESS = maxTempC;
		F_MAX_PROGRESS = maxTempF;
		C_FULL_MAX_PROGRESS = C_MAX_PROGRESS + 6;
		F_FULL_MAX_PROGRESS = F_MAX_PROGRESS + 6;
	}

	/**
	 * Set seekbar temp step
	 */
	public void setTempInterval(float tempInterval) {
		// Only the Celsius conversions use this step; Fahrenheit always moves one degree per
		// progress step.
		mTempInterval = tempInterval;
	}

	/**
	 * Set need display temperature with decimal point.
	 * 
	 * @param needDecimalPoint
	 *            true for display with decimal point
	 */
	public void setNeedDecimalPoint(boolean needDecimalPoint) {
		mNeedDecimalPoint = needDecimalPoint;
	}

	// Convert and temp value to seekbar progress
	public float convertValueToTempC(final int value) {
		// With the defaults (step 0.5, minimum 9), progress 4 gives 4 * 0.5 + 9 = 11.0 °C.
		return value * mTempInterval + MIN_TEMP_C;
	}

	public int convertTempCToValue(final double tempVal) {
		// The cast truncates toward zero: 11.3 °C gives (11.3 - 9) / 0.5 = 4.6, stored as progress
		// 4, so it reads back as 11.0.
		return (int) ((tempVal - MIN_TEMP_C) * 1.0 / mTempInterval);
	}

	public float convertValueToTempF(final int value) {
		// With minimum 50, progress 22 gives 72 °F.
		return MIN_TEMP_F + value;
	}

	public int convertTempFToValue(final long tempVal) {
		return (int) (tempVal - MIN_TEMP_F);
	}

	/**
	 * These hooks run inside the superclass constructor, before any subclass field initialisers,
	 * so they must assign the resource ids directly rather than read subclass fields.
	 */
	protected abstract void initDrawablePointerInternal();

	protected abstract void initDrawableUpInternal();

	protected abstract void initDrawableDownInternal();

	private void initAttributeSet(final Context context, AttributeSet attrs) {
		// With no AttributeSet, as in the one-argument constructor, every field keeps its declared
		// default.
		if ((context != null) && (attrs != null)) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.AbsThermostatSeekBar);
			POINTER_OFFSET = typedArray.getFloat(
					R.styleable.AbsThermostatSeekBar_pointerOffset, 0.93f);
			STROKE_WIDTH = typedArray.getFloat(
					R.styleable.AbsThermostatSeekBar_strokeWidth, 40f);
			OUTSIDE_STROKE_WIDTH = typedArray.getFloat(
					R.styleable.AbsThermostatSeekBar_outsideStrokeWidth, 26f);
			DASH_STROKE_WIDTH = typedArray.getFloat(
					R.styleable.AbsThermostatSeekBar_dashStrokeWidth, 32f);
			TEXT_SIZE_RANGE = typedArray.getFloat(
					R.styleable.AbsThermostatSeekBar_textSizeRange, 120f);
			TEXT_SIZE_SINGLE_Large = typedArray
					.getFloat(
							R.styleable.AbsThermostatSeekBar_textSizeSingleLarge,
							230f);
			TEXT_SIZE_SINGLE_Small = typedArray
					.getFloat(
							R.styleable.AbsThermostatSeekBar_textSizeSingleSmall,
							170f);
			MIN_RANGE_DELTA = typedArray.getInteger(
					R.styleable.AbsThermostatSeekBar_minRangeDelta, 3);
			mDefaultAngleCool = typedArray.getInteger(
					R.styleable.AbsThermostatSeekBar_defaultAngleCool, 310);
			mDefaultAngleHeat = typedArray.getInteger(
					R.styleable.AbsThermostatSeekBar_defaultAngleHeat, 60);
			DASH_RING_STROKE_WIDTH = typedArray.getFloat(
					R.styleable.AbsThermostatSeekBar_dashRingStrokeWidth, 5f);
			DASH_PATH_EFFECT_START = typedArray.getFloat(
					R.styleable.AbsThermostatSeekBar_dashPathEffectStart, 1f);
			DASH_PATH_EFFECT_END = typedArray.getFloat(
					R.styleable.AbsThermostatSeekBar_dashPathEffectEnd, 15f);
			mUseDarkTheme = typedArray.getBoolean(
					R.styleable.AbsThermostatSeekBar_useDarkTheme, false);
			// The TypedArray is recycled once all values have been read, and no field reads from
			// it afterwards.
			typedArray.recycle();
		}
	}

	// Init all of the drawable components
	private void initDrawable() {
		final Resources res = mContext.getResources();
		final BitmapFactory.Options bitOptions = new BitmapFactory.Options();
		bitOptions.inMutable = true;

		// The hooks must run first because the decode calls below read the ids they assign.
		initDrawablePointerInternal();
		initDrawableUpInternal();
		initDrawableDownInternal();

		// Decoded twice into separate mutable bitmaps, so the cool and heat pointers do not share
		// one Bitmap object.
		mBmpPointerCool = BitmapFactory.decodeResource(res, mDrawablePointer,
				bitOptions);
		mBmpPointerHeat = BitmapFactory.decodeResource(res, mDrawablePointer,
				bitOptions);
		mBmpBtnUp_Normal = BitmapFactory.decodeResource(res, mDrawableUpNormal);
		mBmpBtnUp_Press = BitmapFactory.decodeResource(res, mDrawableUpPress);
		mBmpBtnUp_Off = BitmapFactory.decodeResource(res, mDrawableUpDisabled);

		mBmpBtnDown_Normal = BitmapFactory.decodeResource(res,
				mDrawableDownNormal);
		mBmpBtnDown_Press = BitmapFactory.decodeResource(res,
				mDrawableDownPress);
		mBmpBtnDown_Off = BitmapFactory.decodeResource(res,
				mDrawableDownDisabled);

		// Both buttons are laid out with the up-normal bitmap's size, so all button images are
		// expected to match it.
		mBmpBtnWidth = mBmpBtnUp_Normal.getWidth();
		mBmpBtnHeight = mBmpBtnUp_Normal.getHeight();
		// Half the pointer size, consumed by onMeasure to reserve margin around the ring.
		mPointerX = mBmpPointerCool.getWidth() / 2.0f;
		mPointerY = mBmpPointerCool.getHeight() / 2.0f;

		mTypeface = TypefaceManager.get(getContext(),
				"HelveticaNeue-Light.otf");
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// An UNSPECIFIED dimension takes the larger of the two given sizes, so a dial in a
		// scrolling parent still gets a usable size.
		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// Width Resolution UNSPECIFIED
			mWidth = Math.max(measuredWidth, measuredHeight);
		} else {
			mWidth = measuredWidth;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// height Resoluation.UNSPECIFIED

			mHeight = Math.max(measuredWidth, measuredHeight);
		} else {
			mHeight = measuredHeight;
		}
		// The measured size is reported before the geometry below, and everything drawn or
		// hit-tested derives from it.
		setMeasuredDimension(mWidth, mHeight);
		// Let the width/height depends on smaller one
		final int min = Math.min(mWidth - (int) ((mPointerX) * 2),
				mHeight - (int) ((mPointerY) * 2));
		// Integer division centres on a whole pixel. For 1080x1200 with a 60x60 pointer: min =
		// min(1080 - 60, 1200 - 60) = 1020, radius = 340, centre (540, 600).
		mCenterX = mWidth / 2;
		mCenterY = mHeight / 2;
		// Prevent complex calculations in onDraw()
		mRadius = min / 3.0f;

		//
		// Single thermostat setting
		//
		mMarkCoolX1 = mCenterX + mRadius
				* (float) Math.sin(Math.toRadians(mDefaultAngleCool)) * POINTER_OFFSET;
		// Each mark lies at POINTER_OFFSET of the radius along its angle: at 90 degrees, x =
		// centre + 0.93 * radius and y = centre.
		mMarkCoolY1 = mCenterY - mRadius
				* (float) Math.cos(Math.toRadians(mDefaultAngleCool)) * POINTER_OFFSET;
		mMarkHeatX2 = mCenterX + mRadius
				* (float) Math.sin(Math.toRadians(mDefaultAngleHeat)) * POINTER_OFFSET;
		mMarkHeatY2 = mCenterY - mRadius
				* (float) Math.cos(Math.toRadians(mDefaultAngleHeat)) * POINTER_OFFSET;

		final float ringLeft = mCenterX - mRadius;
		final float ringTop = mCenterY - mRadius;
		final float ringRight = mCenterX + mRadius;
		final float ringBottom = mCenterY + mRadius;

		// The dash ring's bounds extend past the colour ring by both the outer and dash stroke
		// widths, so the three rings nest without overlap.
		mRectDashSide.set(ringLeft - OUTSIDE_STROKE_WIDTH
				- DASH_STROKE_WIDTH, ringTop - OUTSIDE_STROKE_WIDTH
				- DASH_STROKE_WIDTH, ringRight
				+ OUTSIDE_STROKE_WIDTH + DASH_STROKE_WIDTH,
				ringBottom + OUTSIDE_STROKE_WIDTH
						+ DASH_STROKE_WIDTH);

		mRectOutSide.set(ringLeft - OUTSIDE_STROKE_WIDTH,
				ringTop - OUTSIDE_STROKE_WIDTH,
				ringRight + OUTSIDE_STROKE_WIDTH,
				ringBottom + OUTSIDE_STROKE_WIDTH);

		mRectColor.set(ringLeft, ringTop,
				ringRight, ringBottom);

		// Inset by the full stroke width rather than half, so these bounds sit inside the colour
		// ring's inner edge.
		mRectInSide.set(ringLeft + STROKE_WIDTH, ringTop
				+ STROKE_WIDTH, ringRight - STROKE_WIDTH,
				ringBottom - STROKE_WIDTH);

		// Both buttons hang from 0.9 of the radius below the centre, inside the 40-degree opening
		// the arcs leave at the bottom.
		final float circleRect = mCenterY + mRadius * 0.9f;

		// The up button starts at the centre line and extends right; the down button mirrors it on
		// the left.
		mRectBtnUp.set(mCenterX, circleRect, mCenterX + mBmpBtnWidth,
				circleRect + mBmpBtnHeight);
		mRectBtnDown.set(mCenterX - mBmpBtnWidth, circleRect, mCenterX,
				circleRect + mBmpBtnHeight);

		final float rangeTextRectTop = mCenterY - mRadius;
		final float rangeTextRectBottom = mCenterY + mRadius;
		// The range text halves cover the full ring height, so they overlap the button rectangles;
		// onTouchEvent tests the buttons first, so the buttons win in the overlap.
		mRectCool_Range.set(mCenterX - mRadius * 0.75f, rangeTextRectTop,
				mCenterX, rangeTextRectBottom);
		mRectHeat_Range.set(mCenterX, rangeTextRectTop, mCenterX + mRadius
				* 0.75f, rangeTextRectBottom);

		mRectSingleText.set(mCenterX - mRadius * 0.5f, rangeTextRectTop,
				mCenterX + mRadius * 0.5f, rangeTextRectBottom);

		// Sits above the centre so the tiny "auto" label can share the dial with the away text
		// drawn in mRectSingleText.
		mRectAutoText.set(mCenterX - mRadius * 0.5f, mCenterY - mRadius * 0.75f,
				mCenterX + mRadius * 0.5f, mCenterY + mRadius * 0.25f);

		mRectCenter.set(mCenterX - 10, mCenterY - 10, mCenterX + 10, mCenterY
				+ 10);

		mRectLeft.set(mCenterX - mRadius, mCenterY - 1, mCenterX, mCenterY + 1);
		mRectRight.set(mCenterX, mCenterY - 1, mCenterX + mRadius, mCenterY + 1);

		mRectUpper.set(mCenterX - 1, mCenterY - mRadius, mCenterX + 1, mCenterY);

		mRectLower.set(mCenterX - 1, mCenterY, mCenterX + 1, mCenterY + mRadius);

	}

	/**
	 * Picks the outer ring gradient from whatViewModeNow, so an away state shows the Range colours
	 * whatever the stored mode.
	 */
	private Paint createOutsidePaint(final Paint paint, final float cX,
			final float cY) {
		final ViewMode viewMode = whatViewModeNow();
		final int[] colors;
		final float[] positions;
		switch (viewMode) {
		case Cool:
			colors = mUseDarkTheme ? mCoolOutsideD : mCoolOutside;
			positions = mCoolPos;
			break;
		case Heat:
			colors = mUseDarkTheme ? mHeatOutsideD : mHeatOutside;
			positions = mHeatPos;
			break;
		case Range:
			colors = mUseDarkTheme ? mRangeOutsideD : mRangeOutside;
			positions = mRangePos;
			break;
		// Off and any other mode share the light grey stops even in the dark theme.
		case Off:
			colors = mOffOutSide;
			positions = mOffPos;
			break;
		default:
			colors = mOffOutSide;
			positions = mOffPos;
			break;
		}
		final Shader shader = new SweepGradient(cX, cY, colors, positions);
		// The caller's Paint is reset before configuring, so no shader or effect from an earlier
		// ring leaks into this one.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(OUTSIDE_STROKE_WIDTH);
		return paint;
	}

	private Paint createDashRingPaint(final Paint paint) {
		paint.reset();
		if (mUseDarkTheme) {
			paint.setColor(mDarkColor);
		} else {
			paint.setColor(sGrayColor);
		}
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DASH_RING_STROKE_WIDTH);
		// A 1-pixel dash, a 15-pixel gap and round caps draw the ring as a row of dots.
		paint.setPathEffect(new DashPathEffect(new float[] {
				DASH_PATH_EFFECT_START, DASH_PATH_EFFECT_END }, 0));
		paint.setStrokeCap(Paint.Cap.ROUND);

		return paint;
	}

	/**
	 * Fill paint for the disc that covers the dial centre inside the rings.
	 */
	private Paint createInsidePaint(final Paint paint) {
		paint.reset();
		if (mUseDarkTheme) {
			paint.setColor(mDarkColor);
		} else {
			paint.setColor(sWhiteColor);
		}
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	/**
	 * Same mode selection as the outer ring, but the stops use the saturated ring colours and the
	 * dark theme has no effect.
	 */
	private Paint createColorRingPaint(final Paint paint, final float cX,
			final float cY) {
		final int[] colors;
		final float[] positions;
		final ViewMode viewMode = whatViewModeNow();
		switch (viewMode) {
		case Cool:
			colors = mCoolColor;
			positions = mCoolPos;
			break;
		case Heat:
			colors = mHeatColor;
			positions = mHeatPos;
			break;
		case Range:
			colors = mRangeColor;
			positions = mRangePos;
			break;
		case Off:
			colors = mOffColors;
			positions = mOffPos;
			break;
		default:
			colors = mOffColors;
			positions = mOffPos;
			break;
		}
		final Shader shader = new SweepGradient(cX, cY, colors, positions);
		paint.reset();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(STROKE_WIDTH);
		return paint;
	}

	private Paint createPointCool_paint(final Paint paint) {
		paint.reset();
		paint.setAlpha(250);
		// MULTIPLY tints the pointer bitmap's pixels with the cool colour while keeping its
		// shading.
		paint.setColorFilter(new PorterDuffColorFilter(sPointCoolColor,
				PorterDuff.Mode.MULTIPLY));
		return paint;
	}

	private Paint createPointHeat_paint(final Paint paint) {
		paint.reset();
		paint.setAlpha(250);
		paint.setColorFilter(new PorterDuffColorFilter(sPointHeatColor,
				PorterDuff.Mode.MULTIPLY));
		return paint;
	}

	/**
	 * The rotation is applied in the translated frame, so the pointer image turns about the mark
	 * point and ends up facing 180 degrees away from its angle.
	 */
	private Matrix createPointerCool_matrix() {
		final Matrix matrix = new Matrix();
		matrix.preTranslate(mMarkCoolX1, mMarkCoolY1);
		matrix.preRotate(mDefaultAngleCool - 180);
		return matrix;
	}

	private Matrix createPointerHeat_matrix() {
		final Matrix matrix = new Matrix();
		matrix.preTranslate(mMarkHeatX2, mMarkHeatY2);
		matrix.preRotate(mDefaultAngleHeat - 180);
		return matrix;
	}

	/**
	 * Sets no colour; onDraw chooses the on or off colour before each range number.
	 */
	private Paint createRangeText_paint(final Paint paint) {
		paint.reset();
		paint.setTextSize(TEXT_SIZE_RANGE);
		paint.setTextAlign(Paint.Align.CENTER);
		return paint;
	}

	private Paint createSingleTextLarge_paint(final Paint paint) {
		paint.reset();
		paint.setTextSize(TEXT_SIZE_SINGLE_Large);
		paint.setTextAlign(Paint.Align.CENTER);
		if (mUseDarkTheme) {
			paint.setColor(sWhiteColor);
		}
		return paint;
	}

	private Paint createSingleTextSmall_paint(final Paint paint) {
		paint.reset();
		paint.setTextSize(TEXT_SIZE_SINGLE_Small);
		paint.setTextAlign(Paint.Align.CENTER);
		if (mUseDarkTheme) {
			paint.setColor(sWhiteColor);
		}
		return paint;
	}

	private Paint createSingleTextTiny_paint(final Paint paint) {
		paint.reset();
		// 70 pixels smaller than the small text size, 100 with the default of 170.
		paint.setTextSize(TEXT_SIZE_SINGLE_Small - 70);
		paint.setTextAlign(Paint.Align.CENTER);
		if (mUseDarkTheme) {
			paint.setColor(sWhiteColor);
		}
		return paint;
	}

	private Typeface mTypeface;
	private Context mContext;

	/**
	 * Converts progress to text in the current unit; Celsius shows "21.5" with decimals enabled
	 * and "21" without, because the cast truncates.
	 */
	private void drawTextInternal(final int progress, final Canvas canvas,
			final Paint paint, final RectF rectF) {
		if (mTempUnit == TempUnit.C) {
			final float tempC = convertValueToTempC(progress);
			if (mNeedDecimalPoint) {
				drawTextInternal(String.valueOf(tempC), canvas, paint, rectF);
			} else {
				drawTextInternal(String.valueOf((int) tempC), canvas, paint,
						rectF);
			}
		} else {
			final float tempF = convertValueToTempF(progress);
			// Fahrenheit is always drawn as a whole number.
			drawTextInternal(String.valueOf((int) tempF), canvas, paint, rectF);
		}
	}

	private void drawTextInternal(final String str, final Canvas canvas,
			final Paint paint, final RectF rect) {
		Rect bounds = new Rect();
		paint.setTypeface(mTypeface);
		paint.getTextBounds(str, 0, str.length(), bounds);
		paint.setAntiAlias(true);

		// draw text to the Canvas center
		final float x = rect.centerX();
		// Adding half the glyph height moves the baseline down so the text looks vertically
		// centred: centre 600 with bounds 160 high draws at 680.
		float y = rect.centerY() + bounds.height() * 0.5f;
		canvas.drawText(str, x, y, paint);
	}

	private int getTextOnColor() {
		return mUseDarkTheme ? sTextOnColorD : sTextOnColor;
	}

	private int getTextOffColor() {
		return mUseDarkTheme ? sTextOffColorD : sTextOffColor;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// One Paint is reused for every element; each create helper resets it, so the order of
		// calls decides what it holds at each draw.
		Paint paint = new Paint();

		// Each arc starts at 70 degrees (clockwise from three o'clock) and sweeps back 320
		// degrees, leaving a 40-degree opening at the bottom between 70 and 110.
		canvas.drawArc(mRectDashSide, 70, -320, false,
				createDashRingPaint(paint));
		canvas.drawArc(mRectOutSide, 70, -320, false,
				createOutsidePaint(paint, mCenterX, mCenterY));
		canvas.drawArc(mRectColor, 70, -320, false,
				createColorRingPaint(paint, mCenterX, mCenterY));

		canvas.save();
		final ViewMode viewMode;
		if (isAway()) {
			viewMode = ViewMode.Range;
		} else {
			viewMode = mViewMode;
		}
		canvas.restore();
		// Drawn after the rings, the disc covers their inner edge 20 pixels inside the radius and
		// forms the background for the text.
		canvas.drawCircle(mCenterX, mCenterY, mRadius - 20,
				createInsidePaint(paint));

		int angleGap = mDefaultAngleHeat - mDefaultAngleCool;
		if (angleGap < 0) {
			angleGap = angleGap + 360;
		}

		// Do a switch here so that all the buttons should be refreshed.
		switch (mViewMode) {
		// Heat, Cool and Range show live buttons, swapping in the pressed image while that button
		// is held.
		case Cool:
		case Heat:
		case Range:
			canvas.drawBitmap(IS_TEMP_BTN_DOWN ? mBmpBtnDown_Press
					: mBmpBtnDown_Normal, mRectBtnDown.left, mRectBtnDown.top,
					null);
			canvas.drawBitmap(IS_TEMP_BTN_UP ? mBmpBtnUp_Press : mBmpBtnUp_Normal,
					mRectBtnUp.left, mRectBtnUp.top, null);
			break;
		// Off and Offline show disabled buttons; these still respond to touches, since
		// onTouchEvent does not check the mode on ACTION_DOWN.
		case Off:
		case Offline:
			canvas.drawBitmap(mBmpBtnDown_Off, mRectBtnDown.left,
					mRectBtnDown.top, null);
			canvas.drawBitmap(mBmpBtnUp_Off, mRectBtnUp.left, mRectBtnUp.top,
					null);
			break;
		default:
			break;
		}

		// ///////////////////////////////////////////////
		// Draw Single Thermostat Text Right at the Center
		// ///////////////////////////////////////////////
		if (isAway()) {
			// Away replaces the numbers with the away string, and Auto_Away adds the smaller auto
			// label above it.
			String str = mContext.getResources().getString(R.string.away);
			Paint textPaint = createSingleTextSmall_paint(paint);
			drawTextInternal(str, canvas, textPaint, mRectSingleText);
			if (mViewState == ViewState.Auto_Away) {
				str = mContext.getResources().getString(R.string.auto);
				Paint textPaint2 = createSingleTextTiny_paint(paint);
				drawTextInternal(str, canvas, textPaint2, mRectAutoText);
			}
		} else {
			switch (mViewMode) {
			case Cool:
				Paint textPaint = createSingleTextLarge_paint(paint);
				drawTextInternal(getCoolProgress(), canvas, textPaint,
						mRectSingleText);
				break;
			case Heat:
				Paint hPaint = createSingleTextLarge_paint(paint);
				drawTextInternal(getHeatProgress(), canvas, hPaint,
						mRectSingleText);
				break;
			case Range:
				// Range draws both setpoints side by side; the one selected for button steps gets
				// the on colour, the other the off colour.
				Paint rpaint = createRangeText_paint(paint);
				if (IS_R_COOL_MODE) {
					rpaint.setColor(getTextOnColor());
				} else {
					rpaint.setColor(getTextOffColor());
				}
				drawTextInternal(getCoolProgress(), canvas, rpaint,
						mRectCool_Range);

				if (IS_R_HEAT_MODE) {
					rpaint.setColor(getTextOnColor());
				} else {
					rpaint.setColor(getTextOffColor());
				}
				drawTextInternal(getHeatProgress(), canvas, rpaint,
						mRectHeat_Range);
				break;
			case Off: {
				String str1 = mContext.getResources().getString(R.string.off);
				Paint textPaint1 = createSingleTextLarge_paint(paint);
				drawTextInternal(str1, canvas, textPaint1, mRectSingleText);
				break;
			}

			case Offline: {
				String str1 = mContext.getResources()
						.getString(R.string.offline);
				Paint textPaint1 = createSingleTextSmall_paint(paint);
				drawTextInternal(str1, canvas, textPaint1, mRectSingleText);
				break;
			}
			default:
				break;
			}
		}
		// Called after custom drawing; the base View adds nothing to the canvas here.
		super.onDraw(canvas);
	}

	public int getCoolProgress() {
		return mProgressCool;
	}

	public int getHeatProgress() {
		return mProgressHeat;
	}

	/**
	 * Constant offset subtracted from the computed arc angle, 158 for Celsius and 155 for
	 * Fahrenheit.
	 */
	private int getDirtyAngleOffset() {
		return mTempUnit == TempUnit.C ? 158 : 155;
	}

	private int getMaxProgress() {
		return mTempUnit == TempUnit.C ? C_MAX_PROGRESS : F_MAX_PROGRESS;
	}

	private int getFullMaxProgress() {
		return mTempUnit == TempUnit.C ? C_FULL_MAX_PROGRESS
				: F_FULL_MAX_PROGRESS;
	}

	private void setProgressInternal(int progressCool, int progressHeat,
			boolean byUser) {
		// In Range mode the pair is nudged apart first. The first test compares the requested heat
		// with the current cool field. With delta 3, current cool 10, request cool 11 and heat 12:
		// 12 - 10 < 3 lowers cool to 10, then 12 - 10 < 3 raises heat to 13.
		if (mViewMode == ViewMode.Range) {
			// Keep cool and heat at least MIN_RANGE_DELTA apart
			if(progressHeat - mProgressCool < MIN_RANGE_DELTA){
				progressCool--;
			}
			
			if(progressHeat - progressCool < MIN_RANGE_DELTA){
				progressHeat++;
			}
			// out of min-max scope
			if (progressCool < 0 || progressHeat > getMaxProgress()) {
				// A pair that still falls outside 0..max after the nudge is dropped here, before
				// any field changes, listener call or subclass callback.
				return;
			}
		}

		boolean hasUpdate = false;

		// Clamps to 0..getMaxProgress() and recomputes the angle and mark only when the value
		// changed, so setting the same value twice causes no listener call.
		if (mProgressCool != progressCool) {
			if (progressCool < 0) {
				mProgressCool = 0;
			} else if (progressCool >= getMaxProgress()) {
				mProgressCool = getMaxProgress();
			} else {
				mProgressCool = progressCool;
			}

			// Integer arithmetic: Celsius progress 23 with full range 52 gives 23 * 360 / 52 = 159
			// (truncated), minus 158, so 1 degree.
			mDefaultAngleCool = (mProgressCool * 360 / getFullMaxProgress())
					- getDirtyAngleOffset();

			mMarkCoolX1 = mCenterX + mRadius
					* (float) Math.sin(Math.toRadians(mDefaultAngleCool)) * POINTER_OFFSET;
			mMarkCoolY1 = mCenterY - mRadius
					* (float) Math.cos(Math.toRadians(mDefaultAngleCool)) * POINTER_OFFSET;

			hasUpdate = true;

		}

		if (mProgressHeat != progressHeat) {

			if (progressHeat < 0) {
				mProgressHeat = 0;
			} else if (progressHeat >= getMaxProgress()) {
				mProgressHeat = getMaxProgress();
			} else {
				mProgressHeat = progressHeat;
			}

			// The heat pointer follows the same formula, so both setpoints share one scale.
			mDefaultAngleHeat = (mProgressHeat * 360 / getFullMaxProgress())
					- getDirtyAngleOffset();
			mMarkHeatX2 = mCenterX + mRadius
					* (float) Math.sin(Math.toRadians(mDefaultAngleHeat)) * POINTER_OFFSET;
			mMarkHeatY2 = mCenterY - mRadius
					* (float) Math.cos(Math.toRadians(mDefaultAngleHeat)) * POINTER_OFFSET;

			hasUpdate = true;
		}

		// The listener is called at most once per call, and only after both values have been
		// stored.
		if (hasUpdate) {
			final float cool;
			final float heat;
			if (mTempUnit == TempUnit.C) {
				cool = convertValueToTempC(mProgressCool);
			} else {
				cool = convertValueToTempF(mProgressCool);
			}
			if (mTempUnit == TempUnit.C) {
				heat = convertValueToTempC(mProgressHeat);
			} else {
				heat = convertValueToTempF(mProgressHeat);
			}
			mListener.onValueChanged(cool, heat, byUser);

		}

		// Computed again without the change check, so a button step that leaves the values
		// unchanged (already at a limit) still reaches the subclass.
		final float cool;
		final float heat;
		if (mTempUnit == TempUnit.C) {
			cool = convertValueToTempC(mProgressCool);
		} else {
			cool = convertValueToTempF(mProgressCool);
		}
		if (mTempUnit == TempUnit.C) {
			heat = convertValueToTempC(mProgressHeat);
		} else {
			heat = convertValueToTempF(mProgressHeat);
		}
		// Set only by onTouchEvent on a button release, so programmatic changes through setValue
		// never reach clickButtonUpDownEvent.
		if (mButtonActionUp) {
			if (mViewMode == ViewMode.Off) {
			} else if (mViewMode == ViewMode.Cool
					|| (mViewMode == ViewMode.Range && IS_R_COOL_MODE)) {
				// In Range mode the cool temperature is passed when cool is selected, otherwise
				// the heat temperature.
				clickButtonUpDownEvent(mViewMode, IS_TEMP_BTN_UP, cool, mTempUnit);
			} else if (mViewMode == ViewMode.Heat
					|| (mViewMode == ViewMode.Range && !IS_R_COOL_MODE)) {
				clickButtonUpDownEvent(mViewMode, IS_TEMP_BTN_UP, heat, mTempUnit);
			}
			mButtonActionUp = false;
		}
	}

	private float mTempInterval = 0.5f;
	private boolean mNeedDecimalPoint = true;

	/**
	 * A no-op default, so setProgressInternal can call the listener before any listener is set.
	 */
	private OnValueChangeListener mListener = new OnValueChangeListener() {
		@Override
		public void onValueChanged(float cool, float heat, boolean byUser) {
		}

		@Override
		public void onAwayModeValueChanged() {

		}
	};

	/**
	 * Strict comparisons: a touch exactly on a rectangle edge counts as outside.
	 */
	private boolean isInRegion(final float x, final float y, final RectF rect) {
		if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
			return true;
		}
		return false;
	}

	private boolean mButtonActionUp = false;

	/**
	 * Returns true for every event below the cutoff, so the view receives the whole gesture. The
	 * state set on ACTION_DOWN is acted on and cleared on ACTION_UP.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Not in any change value range, give it to super control
		if (y < mCenterY - mRadius - STROKE_WIDTH * 3) {
			// Touches above the ring top minus three stroke widths go to the base View: centre
			// 600, radius 340 and stroke 40 give a cutoff at y = 140.
			return super.onTouchEvent(event);
		}

		// Start from the current values so that a drag changes only the setpoint whose press flag
		// is set.
		int cool = mProgressCool;
		int heat = mProgressHeat;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Buttons are tested before the range halves, so a touch in both areas counts as a
			// button press.
			if (isInRegion(x, y, mRectBtnUp)) {// up button
				IS_TEMP_BTN_UP = true;
				IS_TEMP_BTN_DOWN = !IS_TEMP_BTN_UP;
				// Stops a scrolling parent from taking over the gesture while a button is held.
				getParent().requestDisallowInterceptTouchEvent(true);
			} else if (isInRegion(x, y, mRectBtnDown)) {// down button
				IS_TEMP_BTN_DOWN = true;
				IS_TEMP_BTN_UP = !IS_TEMP_BTN_DOWN;
				getParent().requestDisallowInterceptTouchEvent(true);
			} else if (isInRegion(x, y, mRectCool_Range)) {
				// Selecting a half in Range mode switches which setpoint the buttons step, without
				// changing any value.
				IS_R_COOL_MODE = true;
				IS_R_HEAT_MODE = !IS_R_COOL_MODE;
			} else if (isInRegion(x, y, mRectHeat_Range)) {
				IS_R_HEAT_MODE = true;
				IS_R_COOL_MODE = !IS_R_HEAT_MODE;
			}
		}

		if (IS_COOL_PRESSED || IS_HEAT_PRESSED) {
			double arcTan = 0;
			// Handles the horizontal line through the centre, where the atan argument would divide
			// by zero.
			if (y == mCenterY) {
				if (x > mCenterX) {
					arcTan = Math.PI / 2;
				} else {
					arcTan = Math.PI * 3 / 2;
				}
			} else {
				// The two adjustments map atan into 0..2π measured clockwise from straight up:
				// below right adds π once, above left adds π twice.
				arcTan = Math.atan((x - mCenterX) / (mCenterY - y));
				if (arcTan < 0) {
					arcTan = Math.PI + arcTan;
				} // == IF_End : arcTan<0
				if (x < mCenterX) {
					arcTan = Math.PI + arcTan;
				}
			}
			// Rounds to the nearest step. A touch right of centre is π/2, which with full range 52
			// gives 13.
			int progress = (int) (arcTan / (Math.PI * 2) * getFullMaxProgress() + .5f);

			int tempProg = progress;
			// Applies a fixed shift of 26 steps left of centre and 19 to the right, then caps at
			// the full range; a negative result ends the event with no change.
			if (x <= mCenterX) {
				tempProg -= 26;
			} else {
				tempProg += 19;
			}

			if (tempProg >= getFullMaxProgress()) {
				tempProg = getFullMaxProgress();
			}
			if (tempProg < 0) {
				return true;
			}
			if (IS_COOL_PRESSED)
				cool = tempProg;
			if (IS_HEAT_PRESSED)
				heat = tempProg;
			setProgressInternal(cool, heat, false);
		}

		// On release, a held button steps the selected setpoint by one, then every press flag is
		// cleared whether or not a button was held.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (IS_TEMP_BTN_UP || IS_TEMP_BTN_DOWN) {

				// The away callback fires before the step, and only while isAway() is true.
				if (mListener != null && isAway()) {
					mListener.onAwayModeValueChanged();
				}
				// Raised before setProgressInternal so that call forwards the step to
				// clickButtonUpDownEvent, which clears the flag again.
				mButtonActionUp = true;
				switch (mViewMode) {
				case Cool:
					// Cool mode passes the maximum as heat, and Heat mode passes 0 as cool, so the
					// other setpoint is pinned to its limit.
					setProgressInternal(IS_TEMP_BTN_UP ? getCoolProgress() + 1
							: getCoolProgress() - 1, getMaxProgress(), true);
					break;
				case Heat:
					setProgressInternal(0, IS_TEMP_BTN_UP ? getHeatProgress()
							+ 1 : getHeatProgress() - 1, true);
					break;
				case Range:
					// Range mode steps only the selected setpoint; setProgressInternal then
					// enforces the minimum gap.
					if (IS_R_COOL_MODE) {
						setProgressInternal(
								IS_TEMP_BTN_UP ? getCoolProgress() + 1
										: getCoolProgress() - 1,
								getHeatProgress(), true);
					} else if (IS_R_HEAT_MODE) {
						setProgressInternal(getCoolProgress(),
								IS_TEMP_BTN_UP ? getHeatProgress() + 1
										: getHeatProgress() - 1, true);
					}
					break;
				default:
					break;
				}
			}

			mButtonActionUp = false;
			IS_COOL_PRESSED = false;
			IS_HEAT_PRESSED = false;
			IS_TEMP_BTN_UP = false;
			IS_TEMP_BTN_DOWN = false;
		}
		// Redraws after every handled event so the pressed button images and values update.
		invalidate();
		return true;
	}

	/**
	 * Programmatic path: byUser is false and no subclass callback fires, but the listener still
	 * hears of any change.
	 */
	private void setValue(final int cool, final int heat) {
		setProgressInternal(cool, heat, false);
		invalidate();
	}

	/**
	 * Off suppresses a plain Away, but Auto_Away applies in any mode.
	 */
	public boolean isAway() {
		return (mViewMode != ViewMode.Off && mViewState == ViewState.Away)
				|| mViewState == ViewState.Auto_Away;
	}

	
	/**
	 * Gradient mode used by the ring paints: any away state shows the Range colours.
	 */
	private ViewMode whatViewModeNow(){
		return isAway() ? ViewMode.Range : mViewMode;
	}
	
	/**
	 * Only stores the state; a redraw happens on the next invalidate, such as from a touch or
	 * setValue.
	 */
	public void setState(final ViewState state) {
		SLog.d(TAG, "setState state=" + state);
		mViewState = state;
	}

	public void setMode(final ViewMode mode) {
		mViewMode = mode;
	}

	/**
	 * Stored progress values are kept as they are, so switching unit changes which temperatures
	 * they display.
	 */
	public void setTempUnit(final TempUnit unit) {
		mTempUnit = unit;
	}

	/**
	 * Min Tempreature: F50 or C9
	 */
	private void setTemperatureC(double cool, double heat) {
		// Example: 21.5 °C with minimum 9 and step 0.5 becomes progress 25.
		int coolTemp = convertTempCToValue(cool);
		int heatTemp = convertTempCToValue(heat);
		setValue(coolTemp, heatTemp);
	}

	private void setTemperatureF(long cool, long heat) {
		int coolTemp = convertTempFToValue(cool);
		int heatTemp = convertTempFToValue(heat);
		setValue(coolTemp, heatTemp);
	}

	public void setTemperatureValue(double cool, double heat) {
		if (mTempUnit == TempUnit.C) {
			setTemperatureC(cool, heat);
		} else {
			// The casts drop any fraction, so 72.9 °F is stored as 72, progress 22 with minimum
			// 50.
			setTemperatureF((long) cool, (long) heat);
		}
	}

	/**
	 * Receives the mode, the button direction, the new temperature of the stepped setpoint and the
	 * unit after each button-driven step.
	 */
	protected abstract void clickButtonUpDownEvent(Object mode, boolean up,
			float value, Object unit);

}
