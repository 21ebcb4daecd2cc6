/*
 * Text clock shown in Helvetica Neue Regular. Each constructor sets that font only when the view
 * is not in edit mode, so layout editor previews keep the default typeface.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextClock;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue Regular
 * @hide
 */
public class RegularTextClock extends TextClock {

    public RegularTextClock(Context context)
    {
        super(context);
        if(!isInEditMode())
        {
            initFont();
        }
    }

    public RegularTextClock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if(!isInEditMode())
        {
            initFont();
        }
    }

    public RegularTextClock(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if(!isInEditMode())
        {
            initFont();
        }
    }

    /**
     * Runs after super so that getContext() returns the Context the View constructor stored.
     */
    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-Regular.otf");
        setTypeface(typeface);
    }
}
