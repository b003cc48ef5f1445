/*
 * Resizes a view's layout height frame by frame, rather than transforming how the view is drawn.
 */
package net.renberia.livesportsmanager.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the view's height from fromHeight to toHeight, in pixels.
 */
public class SlideAnimation extends Animation {

    private View view;
    private int fromHeight;
    private int toHeight;

    public SlideAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolated time: from 100 to 300 at 0.25 gives 150, and the cast truncates
        // fractions. requestLayout makes the new height take effect.
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
