/*
 * Text clock that shows the time in Helvetica Neue Light, which is applied at the end of every
 * constructor.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextClock;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue Light
 * @hide
 */
public class LightTextClock extends TextClock {

    public LightTextClock(Context context)
    {
        super(context);
        initFont();
    }

    public LightTextClock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFont();
    }

    public LightTextClock(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFont();
    }

    /**
     * Runs only after super, because getContext() returns the Context that the View constructor
     * stored. The typeface is fetched from TypefaceManager by its file name.
     */
    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-Light.otf");
        setTypeface(typeface);
    }
}
