package UI;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A TouchDelegate that holds several, since a parent view takes only one: each touch goes to every
 * delegate (a copy each, because a delegate moves the event it forwards) and counts as handled when
 * one of them handles it.
 */
public class TouchDelegateComposite extends TouchDelegate {
    private final List<TouchDelegate> mDelegates = new ArrayList<>();

    public TouchDelegateComposite(View view) {
        super(new Rect(), view);
    }

    /**
     * A delegate for view whose touch area is its hit rect in its parent, grown by left, top,
     * right and bottom pixels on those sides.
     */
    public static TouchDelegate createDelegate(View view, int left, int top, int right,
                                               int bottom) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        rect.left -= left;
        rect.top -= top;
        rect.right += right;
        rect.bottom += bottom;
        return new TouchDelegate(rect, view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) {
            mDelegates.add(delegate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (TouchDelegate delegate : mDelegates) {
            MotionEvent copy = MotionEvent.obtain(event);
            handled |= delegate.onTouchEvent(copy);
            copy.recycle();
        }
        return handled;
    }
}
