/*
 * Renders LineChart into a 300x150 ARGB bitmap and checks the pixels. data builds one data set
 * over five fixed x labels, draw measures, lays out and paints a view at that size, and count
 * tallies the pixels of one exact colour in a band of rows. The tests cover line, fill and x-label
 * placement, the no-data text after clear, and which entry a highlight hands to the marker view.
 */
package UI.charting.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import UI.charting.components.MarkerView;
import UI.charting.components.XAxis;
import UI.charting.data.Entry;
import UI.charting.data.LineData;
import UI.charting.data.LineDataSet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineChartTest {

    private static final int W = 300;
    private static final int H = 150;

    private final Context context = RuntimeEnvironment.getApplication();

    private static LineData data(int[] xIndexes, float[] values) {
        List<Entry> entries = new ArrayList<Entry>();
        for (int i = 0; i < xIndexes.length; i++) {
            // Entry takes the value first and the x-index second.
            entries.add(new Entry(values[i], xIndexes[i]));
        }
        LineDataSet set = new LineDataSet(entries, null);
        // The five labels fix x-indexes 0 to 4, so index 4 reads "5AM".
        return new LineData(Arrays.asList("1AM", "2AM", "3AM", "4AM", "5AM"),
                new ArrayList<LineDataSet>(Arrays.asList(set)));
    }

    private static Bitmap draw(View view) {
        // Exact measure specs and layout give the chart its size before draw, so getContentRect is
        // meaningful afterward.
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts pixels equal to color in rows top (inclusive) to bottom (exclusive) across the full
     * width.
     */
    private static int count(Bitmap b, int color, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void drawsTheLineScaledIntoTheViewWithItsFillAndXLabels() {
        LineChart chart = new LineChart(context);
        chart.setDrawGridBackground(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawAxisLine(false);
        LineData data = data(new int[] {0, 1, 2, 3, 4}, new float[] {20, 20, 20, 40, 40});
        LineDataSet set = data.getDataSets().get(0);
        set.setColor(Color.RED);
        set.setLineWidth(3f);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setDrawFilled(true);
        set.setFillColor(Color.BLUE);
        chart.setData(data);
        Bitmap b = draw(chart);

        // the flat stretch from x-index 0 to 1 at value 20, placed by the chart's content area and y range
        RectF c = chart.getContentRect();
        // Maps value 20 linearly into the content rect. With yMin 0, yMax 40, bottom 130 and
        // height 120, for example, y20 = 130 - 0.5 * 120 = 70.
        float y20 = c.bottom - (20 - chart.getYChartMin()) / (chart.getYChartMax() - chart.getYChartMin()) * c.height();
        // Five indexes span the width in four steps, so one eighth is midway between indexes 0 and
        // 1, on the flat stretch at 20.
        int x = Math.round(c.left + c.width() / 8);
        assertEquals(Color.RED, b.getPixel(x, Math.round(y20)));
        // below it the translucent fill colour, above it nothing
        int fill = b.getPixel(x, Math.round((y20 + c.bottom) / 2));
        assertTrue(Color.alpha(fill) > 0 && Color.alpha(fill) < 255 && Color.blue(fill) > Color.red(fill));
        // The grid background is off and the bitmap starts transparent, so alpha 0 means nothing
        // was drawn above the line.
        assertEquals(0, Color.alpha(b.getPixel(x, Math.round((y20 + c.top) / 2))));
        // the x labels are drawn in the row below the content area
        int labelPixels = 0;
        // Both y axes are disabled and the x axis sits at the bottom, so any opaque pixel below
        // the content rect comes from the x labels.
        for (int y = Math.round(c.bottom) + 1; y < H; y++) {
            for (int px = 0; px < W; px++) {
                labelPixels += Color.alpha(b.getPixel(px, y)) > 0 ? 1 : 0;
            }
        }
        assertTrue(labelPixels > 0);
    }

    @Test
    public void clearedChartDrawsOnlyItsNoDataText() {
        LineChart chart = new LineChart(context);
        chart.setNoDataText("Loading");
        // The no-data text is drawn with the PAINT_INFO paint, so green marks that text.
        chart.getPaint(Chart.PAINT_INFO).setColor(Color.GREEN);
        LineData data = data(new int[] {0, 1, 2}, new float[] {5, 6, 7});
        data.getDataSets().get(0).setColor(Color.RED);
        chart.setData(data);
        // clear after setData must leave only the no-data state: no red line pixel anywhere.
        chart.clear();
        Bitmap b = draw(chart);
        // This band around the vertical centre is where the test expects the text; more than 10
        // green pixels counts as drawn.
        assertTrue(count(b, Color.GREEN, H / 2 - 20, H / 2 + 5) > 10);
        assertEquals(0, count(b, Color.RED, 0, H));
    }

    @Test
    public void highlightPicksTheEntryAtOrNearestTheXIndex() {
        final List<Entry> shown = new ArrayList<Entry>();
        LineChart chart = new LineChart(context);
        // The marker records each entry passed to refreshContent, so shown lists what each
        // highlighted draw selected.
        chart.setMarkerView(new MarkerView(context, android.R.layout.simple_list_item_1) {
            @Override
            public void refreshContent(Entry e, int dataSetIndex) {
                shown.add(e);
            }

            @Override
            public int getXOffset() {
                return 0;
            }

            @Override
            public int getYOffset() {
                return -getHeight();
            }
        });
        chart.setData(data(new int[] {0, 1, 4}, new float[] {5, 6, 9}));

        // Each highlight is followed by a draw so the marker gets refreshed. Entries sit at 0, 1
        // and 4: x 1 matches exactly, x 3 is expected to yield the entry at 4, and x 7 is expected
        // to yield nothing.
        chart.highlightValue(1, 0);
        draw(chart);
        chart.highlightValue(3, 0);
        draw(chart);
        chart.highlightValue(7, 0);
        draw(chart);

        assertEquals(2, shown.size());
        assertEquals(6f, shown.get(0).getVal(), 0f);
        assertEquals(4, shown.get(1).getXIndex());
        assertEquals("5AM", chart.getXValue(shown.get(1).getXIndex()));
    }
}
