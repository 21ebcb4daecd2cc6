/*
 * Text clock that shows the time in Helvetica Neue UltraLight, which is set at the end of each of
 * its three constructors.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextClock;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue UltraLight
 * @hide
 */
public class UltraLightTextClock extends TextClock {

    public UltraLightTextClock(Context context)
    {
        super(context);
        initFont();
    }

    public UltraLightTextClock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFont();
    }

    public UltraLightTextClock(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFont();
    }

    /**
     * Runs after super because getContext() needs the Context held by the View. The typeface it
     * sets overrides any typeface set from XML.
     */
    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-UltraLight.otf");
        setTypeface(typeface);
    }
}
