package net.mellarex.zkorodivadlo.music.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Layout whose clicks run immediately instead of waiting until the pressed state is shown, by
 * rejecting the click runnable a View posts to itself.
 */
public class ImmediateClickConstraintLayout extends ConstraintLayout {

    public ImmediateClickConstraintLayout(Context context) {
        super(context);
    }

    public ImmediateClickConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImmediateClickConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Refuses to queue the view's click action, so the view falls back to performing the click
     * right away instead of after the pressed state has been drawn.
     */
    @Override
    public boolean post(Runnable action) {
        // Matched by class name because View.PerformClick is private; returning false tells the
        // caller the post failed, so it performs the click directly.
        if (action.getClass().getName().equals("android.view.View$PerformClick")) {
            return false;
        } else {
            return super.post(action);
        }
    }
}
