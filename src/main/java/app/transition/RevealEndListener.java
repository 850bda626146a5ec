/*
 * When an animation ends, sets the reveal radius of the given view to Float.MAX_VALUE, so the
 * circular clip covers the whole view. The behavior argument is not stored.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

/**
 * Resets the reveal radius of the view when the animation ends.
 */
public class RevealEndListener
        extends AnimatorListenerAdapter
{

    public final CircularRevealWidget revealView;

    public RevealEndListener(FabTransformationBehavior behavior, CircularRevealWidget revealView)
    {
        this.revealView = revealView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The current reveal info is read and changed in place, so its center is kept and only the
        // radius changes.
        CircularRevealWidget.RevealInfo revealInfo = this.revealView.getRevealInfo();
        revealInfo.radius = Float.MAX_VALUE;
        this.revealView.setRevealInfo(revealInfo);
    }
}
