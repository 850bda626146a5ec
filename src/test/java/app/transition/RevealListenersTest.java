/*
 * Runs a ValueAnimator from start to end with each reveal listener attached to a
 * CircularRevealFrameLayout and checks the view state the listener leaves. The overlay drawable is
 * set for the run and cleared when it ends. The end listener leaves the view fully revealed at its
 * existing centre.
 */
package app.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.material.circularreveal.CircularRevealFrameLayout;
import com.google.android.material.circularreveal.CircularRevealWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RevealListenersTest {

    private final CircularRevealFrameLayout view = new CircularRevealFrameLayout(RuntimeEnvironment.getApplication());

    @Test
    public void overlayShowsOnlyWhileTheAnimationRuns() {
        Drawable overlay = new ColorDrawable(0x80FF0000);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(new RevealOverlayListener(new FabTransformationHelper(), view, overlay));

        animator.start();
        assertSame(overlay, view.getCircularRevealOverlayDrawable());
        animator.end();
        assertNull(view.getCircularRevealOverlayDrawable());
    }

    @Test
    public void endLeavesTheViewFullyRevealedAroundItsCentre() {
        // The view needs a size for the reveal radius to be measured against: with bounds 100 by
        // 100 and centre (10, 20), the furthest corner is (100, 100), 90 across and 80 down.
        view.layout(0, 0, 100, 100);
        // The radius starts small at 5, so a full radius afterwards can only come from the end
        // listener.
        view.setRevealInfo(new CircularRevealWidget.RevealInfo(10f, 20f, 5f));
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(new RevealEndListener(new FabTransformationHelper(), view));

        animator.start();
        animator.end();
        CircularRevealWidget.RevealInfo info = view.getRevealInfo();
        // The view stores Float.MAX_VALUE as "fully revealed" and reports the distance to its furthest corner.
        assertEquals(Math.hypot(90, 80), info.radius, 1e-3);
        assertEquals(10f, info.centerX, 0f);
        assertEquals(20f, info.centerY, 0f);
    }
}
