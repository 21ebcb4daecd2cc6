/*
 * Check box whose label uses Helvetica Neue Regular, which is set at the end of each of its three
 * constructors.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue Regular
 * @hide
 */
public class RegularCheckBox extends CheckBox {

    public RegularCheckBox(Context context) {
        super(context);
        initFont();
    }

    public RegularCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont();
    }

    public RegularCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFont();
    }

    /**
     * Runs after super so that getContext() is ready. The typeface it sets replaces any typeface
     * given in layout XML.
     */
    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-Regular.otf");
        setTypeface(typeface);
    }

}
