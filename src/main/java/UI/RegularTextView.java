/*
 * Text view drawn in Helvetica Neue Regular. Every constructor skips the font in edit mode, so the
 * layout editor preview renders with the default typeface instead.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue Regular
 * @hide
 */
public class RegularTextView extends TextView {
    public RegularTextView(Context context)
    {
        super(context);
        if(!isInEditMode())
        {
            initFont();
        }
    }

    public RegularTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // isInEditMode() is only valid after super has run, so this check must follow it.
        if(!isInEditMode())
        {
            initFont();
        }
    }

    public RegularTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if(!isInEditMode())
        {
            initFont();
        }
    }

    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-Regular.otf");
        setTypeface(typeface);
    }
}
