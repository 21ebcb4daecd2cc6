/*
 * Text view whose text is drawn in Helvetica Neue Light, which is set at the end of each of its
 * three constructors.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue Light
 * @hide
 */
public class LightTextView extends TextView {
    public LightTextView(Context context)
    {
        super(context);
        initFont();
    }

    public LightTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFont();
    }

    public LightTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFont();
    }

    /**
     * Called after super so that getContext() is available. Calling setTypeface here overrides any
     * typeface chosen through XML attributes.
     */
    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-Light.otf");
        setTypeface(typeface);
    }
}
