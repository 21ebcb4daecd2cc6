/*
 * Text view whose text uses Helvetica Neue UltraLight, which is applied at the end of every
 * constructor.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue UltraLight
 * @hide
 */
public class UltraLightTextView extends TextView {
    public UltraLightTextView(Context context)
    {
        super(context);
        initFont();
    }

    public UltraLightTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFont();
    }

    public UltraLightTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFont();
    }

    /**
     * Must come after super, since getContext() is only set by the View constructor. This
     * overrides any typeface chosen through XML attributes.
     */
    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-UltraLight.otf");
        setTypeface(typeface);
    }
}
