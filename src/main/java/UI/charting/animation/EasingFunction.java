package UI.charting.animation;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;

/**
 * Interface that limits the number of options for easing functions.
 * @hide
 */
@SuppressLint("NewApi")
public interface EasingFunction extends TimeInterpolator {

    /**
     * Because of the extends, implementations can be passed anywhere Android expects a
     * TimeInterpolator.
     */
    @Override
    float getInterpolation(float input); // float input -> factor between 0 and 1
}
