/*
 * Silences notifications by switching the system interruption filter to priority with a silence
 * policy from CompatHelper. enable saves the current filter and policy before changing them, and
 * restore writes those saved values back. enable must therefore have succeeded before restore is
 * meaningful. reset does nothing here.
 */
package app.silence;

import android.app.NotificationManager;
import android.content.Context;

import app.util.CompatHelper;

public class InterruptionFilterController
        implements SilenceController
{

    public final Context context;

    public int previousFilter;
    public NotificationManager.Policy previousPolicy;

    public InterruptionFilterController(Context context)
    {
        this.context = context;
    }

    @Override
    public void reset()
    {
        // ignore
    }

    @Override
    public boolean enable()
    {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without notification policy access nothing is saved or changed, and enable reports
        // failure.
        if (!CompatHelper.hasPolicyAccess(notificationManager, context)) {
            return false;
        }
        // Backup settings
        this.previousFilter = notificationManager.getCurrentInterruptionFilter();
        // Both values are saved before any change, so restore can return exactly to them.
        this.previousPolicy = notificationManager.getNotificationPolicy();
        // Change filter
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // Define policy
        notificationManager.setNotificationPolicy(CompatHelper.createSilencePolicy());
        // Done
        return true;
    }

    @Override
    public void restore()
    {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // restore checks access itself; without it the call does nothing and the device stays
        // silenced.
        if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
            // Restore the filter and the policy
            notificationManager.setInterruptionFilter(this.previousFilter);
            notificationManager.setNotificationPolicy(this.previousPolicy);
        }
    }
}
