/*
 * Checks that a music row on the drama screen acts on a tap during the touch dispatch itself,
 * while an ordinary post to the same view still waits in the main looper's queue.
 */
package net.mellarex.zkorodivadlo.music.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.activities.DramaMusicActivity;
import net.mellarex.zkorodivadlo.music.testing.TheatreTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ImmediateClickConstraintLayoutTest {

    @Test
    public void aTapOnAMusicRowClicksAtOnceWhileOtherPostsQueue() throws Exception {
        ActivityController<DramaMusicActivity> controller = TheatreTest.openDrama("Lucerna");
        View row = TheatreTest.row(controller.get(), 3);
        assertTrue(row instanceof ImmediateClickConstraintLayout);

        long now = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f;
        float y = row.getHeight() / 2f;
        // Down and up 10 ms apart at the row's centre make a tap, and no looper step runs between
        // dispatch and the asserts.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));

        // Both checks pass only if the click ran synchronously inside dispatchTouchEvent.
        assertTrue(row.isSelected());
        assertEquals("Storm", TheatreTest.text(controller.get().findViewById(R.id.fragment_playback), R.id.lbl_playing_name));

        AtomicBoolean ran = new AtomicBoolean();
        // post returns true once queued, and ran staying false shows the queue is not drained, so
        // the click did not go through it.
        assertTrue(row.post(() -> ran.set(true)));
        assertFalse(ran.get());
        controller.pause().stop().destroy();
    }
}
