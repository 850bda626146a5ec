/*
 * Drives two silence controllers against Robolectric's notification and audio managers, checking
 * that enable() changes the system setting and restore() puts back what was there before. The
 * interruption-filter test starts from a known user state, filter ALL with a calls-only policy, so
 * that restoring can be compared with it. It then revokes policy access to show that enable()
 * reports false and leaves the filter alone. The ringer test starts from vibrate rather than
 * normal, so restoring cannot pass by falling back to a default mode.
 */
package app.silence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.media.AudioManager;

import app.util.CompatHelper;
import net.mellarex.zkorodivadlo.music.activities.DramaListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SilenceControllerTest {

    private final Activity activity = Robolectric.buildActivity(DramaListActivity.class).setup().get();

    @Test
    public void interruptionFilterIsSetAndRestoredOnlyWithAccess() {
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // This policy differs from the silence policy, so the later equality check proves
        // restore() put it back rather than leaving the silence policy in place.
        NotificationManager.Policy userPolicy = new NotificationManager.Policy(
                NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, NotificationManager.Policy.PRIORITY_SENDERS_ANY, 0);
        notificationManager.setNotificationPolicy(userPolicy);
        InterruptionFilterController controller = new InterruptionFilterController(activity);

        assertTrue(controller.enable());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());
        // The policy must equal the one CompatHelper builds for the SDK level Robolectric runs.
        assertEquals(CompatHelper.createSilencePolicy(), notificationManager.getNotificationPolicy());

        controller.restore();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        assertEquals(userPolicy, notificationManager.getNotificationPolicy());

        // Access is revoked after restore, so the filter is ALL here and any change made by
        // enable() would show.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(false);
        assertFalse(controller.enable());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
    }

    @Test
    public void ringerModeIsSilencedAndRestored() {
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        RingerModeController controller = new RingerModeController(activity);

        assertTrue(controller.enable());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        controller.restore();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
    }
}
