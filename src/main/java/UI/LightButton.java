/*
 * Button whose text is drawn in Helvetica Neue Light. Each of the three constructors runs the
 * superclass constructor and then initFont, so the font applies whether the view is built in code
 * or inflated from layout XML.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue Light
 * @hide
 */
public class LightButton extends Button {

    public LightButton(Context context)
    {
        super(context);
        initFont();
    }

    public LightButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFont();
    }

    public LightButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFont();
    }

    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-Light.otf");
        setTypeface(typeface);
    }

}
