/*
 * Edit text whose typed and hint text use Helvetica Neue Regular, which is applied at the end of
 * every constructor.
 */
package UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quasavo.lib.util.TypefaceManager;

/**
 * Helvetica Neue Regular
 * @hide
 */
public class RegularEditText extends EditText
{
    public RegularEditText(Context context)
    {
        super(context);
        initFont();
    }

    public RegularEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFont();
    }

    public RegularEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFont();
    }

    /**
     * Placed after super because getContext() depends on the View constructor having stored the
     * Context.
     */
    private void initFont()
    {
        Typeface typeface = TypefaceManager.get(getContext(), "HelveticaNeue-Regular.otf");
        setTypeface(typeface);
    }
}
