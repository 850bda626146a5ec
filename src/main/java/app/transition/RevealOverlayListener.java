/*
 * Both callbacks act on the same view and drawable given at construction. The overlay is set when
 * the animation starts and cleared when it ends.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

/**
 * Shows the overlay drawable on the reveal view while the animation runs.
 */
public class RevealOverlayListener
        extends AnimatorListenerAdapter
{

    public final CircularRevealWidget revealView;
    public final Drawable overlayDrawable;

    public RevealOverlayListener(FabTransformationBehavior behavior, CircularRevealWidget revealView, Drawable overlayDrawable)
    {
        this.revealView = revealView;
        this.overlayDrawable = overlayDrawable;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        revealView.setCircularRevealOverlayDrawable(overlayDrawable);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Passing null removes the overlay. Android's Animator also calls onAnimationEnd after a
        // cancel, so a cancelled animation clears the overlay as well.
        revealView.setCircularRevealOverlayDrawable(null);
    }
}
