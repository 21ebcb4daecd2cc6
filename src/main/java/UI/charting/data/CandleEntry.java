package UI.charting.data;

/**
 * An entry of a candle chart. Its value is the close; the high of the x-index stands beside it.
 */
public class CandleEntry extends Entry {

	private float mHigh;

	public CandleEntry(int xIndex, float high, float close) {
		super(close, xIndex);
		mHigh = high;
	}

	public float getHigh() {
		return mHigh;
	}
}
