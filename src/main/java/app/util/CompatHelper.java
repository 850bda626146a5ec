package app.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;

import androidx.core.graphics.drawable.DrawableCompat;

import app.silence.InterruptionFilterController;
import app.silence.RingerModeController;
import app.silence.SilenceController;
import app.silence.ZenRuleController;

/**
 * Picks the platform API that each Android version offers.
 */
public final class CompatHelper
{

    /**
     * Only static helpers; no instances.
     */
    private CompatHelper()
    {
    }

    /**
     * A zen rule from API 24, the interruption filter on API 23, the ringer mode below.
     */
    public static SilenceController getSilenceController(Context context)
    {
        // Checks run newest first: an API 24 device also passes the API 23 test, so swapping the
        // branches would never pick the zen rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new ZenRuleController(context);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new InterruptionFilterController(context);
        }
        else {
            return new RingerModeController(context);
        }
    }

    /**
     * Without notification policy access the user is sent to the screen that grants it.
     */
    public static boolean hasPolicyAccess(NotificationManager notificationManager, Context context)
    {
        // A null manager is treated like missing access.
        if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
            return true;
        }
        // Returns false even after opening the settings screen, so the caller has to ask again
        // once the user comes back.
        context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        return false;
    }

    /**
     * No sound but media; full screen intents, lights, peeking and ambient display suppressed.
     */
    public static NotificationManager.Policy createSilencePolicy()
    {
        // PRIORITY_CATEGORY_MEDIA and these finer effect flags exist only from API 28, so this
        // branch must stay first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new NotificationManager.Policy(
                NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA, 0, 0,
                NotificationManager.Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT
                    | NotificationManager.Policy.SUPPRESSED_EFFECT_LIGHTS
                    | NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK
                    | NotificationManager.Policy.SUPPRESSED_EFFECT_AMBIENT);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Zero categories and senders let nothing through; API 24 knows only the screen-off
            // and screen-on effects.
            return new NotificationManager.Policy(0, 0, 0,
                NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_OFF
                    | NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_ON);
        }
        else {
            // The three-argument constructor for API 23, which takes no visual effects.
            return new NotificationManager.Policy(0, 0, 0);
        }
    }

    /**
     * The drawable is mutated first, so tinting this use leaves the others alone.
     */
    public static Drawable wrapDrawable(Drawable drawable)
    {
        // Without mutate, tinting would change the shared state of every drawable loaded from the
        // same resource.
        return DrawableCompat.wrap(drawable.mutate());
    }
}
