/*
 * Checks that a RegularTextView built on the Robolectric application gets its typeface from
 * TypefaceManager.
 */
package UI;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.quasavo.lib.util.TypefaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontWidgetTest {
    @Test
    public void fontWidgetTakesItsFontFromTheAssets() {
        Context context = RuntimeEnvironment.getApplication();
        RegularTextView view = new RegularTextView(context);
        assertNotNull(view.getTypeface());
        // assertSame needs the identical object, so TypefaceManager.get must return the instance
        // the view already holds for that asset.
        assertSame(TypefaceManager.get(context, "HelveticaNeue-Regular.otf"), view.getTypeface());
    }
}
