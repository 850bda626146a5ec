/*
 * Tests how the app's screens use automatic zen rules. With policy access, resuming the music
 * screen adds one enabled rule owned by the app's ConditionProviderService. The rule uses the
 * priority filter and a policy that lets only media through and blocks the listed visual effects;
 * pausing removes it. Without access, opening the screen sends the user to the access settings and
 * adds nothing until a later resume finds access granted. Opening the drama list removes rules
 * left by this app and keeps other apps' rules.
 */
package net.mellarex.zkorodivadlo.music.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AutomaticZenRule;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.ZenPolicy;

import net.mellarex.zkorodivadlo.common.services.ConditionProviderService;
import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.testing.TheatreTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SilenceTest {

    /**
     * The fields are built per test instance, after Robolectric has set up the application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    private final ComponentName provider = new ComponentName(context, ConditionProviderService.class);

    @Test
    public void musicScreenAddsAMediaOnlyZenRuleWhileResumed() throws Exception {
        // Access is granted before the screen opens, so the first resume can add the rule.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        ActivityController<DramaMusicActivity> controller = TheatreTest.openDrama("Lucerna");

        Map<String, AutomaticZenRule> rules = notificationManager.getAutomaticZenRules();
        assertEquals(1, rules.size());
        AutomaticZenRule rule = rules.values().iterator().next();
        assertEquals(context.getString(R.string.zen_rule_name), rule.getName());
        assertEquals(provider, rule.getOwner());
        // The rule's own filter is priority; what priority lets through is set by the ZenPolicy
        // checked below.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, rule.getInterruptionFilter());
        assertTrue(rule.isEnabled());
        ZenPolicy policy = rule.getZenPolicy();
        assertEquals(ZenPolicy.STATE_ALLOW, policy.getPriorityCategoryMedia());
        assertEquals(ZenPolicy.STATE_DISALLOW, policy.getPriorityCategoryAlarms());
        assertEquals(ZenPolicy.STATE_DISALLOW, policy.getPriorityCategoryCalls());
        assertEquals(ZenPolicy.STATE_DISALLOW, policy.getVisualEffectFullScreenIntent());
        assertEquals(ZenPolicy.STATE_DISALLOW, policy.getVisualEffectLights());
        assertEquals(ZenPolicy.STATE_DISALLOW, policy.getVisualEffectPeek());
        assertEquals(ZenPolicy.STATE_DISALLOW, policy.getVisualEffectAmbient());

        // Pausing alone removes the rule; stop and destroy follow only to finish the lifecycle.
        controller.pause();
        assertTrue(notificationManager.getAutomaticZenRules().isEmpty());
        controller.stop().destroy();
    }

    @Test
    public void withoutAccessTheUserIsSentToGrantItAndTheNextResumeSilences() throws Exception {
        ActivityController<DramaMusicActivity> controller = TheatreTest.openDrama("Lucerna");
        // The first resume found no access, so the next activity started is the access settings
        // screen.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());

        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        // Granting access does not add a rule by itself; only the next resume does.
        assertTrue(notificationManager.getAutomaticZenRules().isEmpty());
        controller.pause().resume();
        assertEquals(1, notificationManager.getAutomaticZenRules().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void dramaListRemovesOnlyThisAppsLeftoverRules() {
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        Uri uri = ConditionProviderService.getConditionUri(context);
        // Both rules share the app's condition URI, so the leftover rule can only be told apart
        // from the foreign one by its owner component.
        notificationManager.addAutomaticZenRule(new AutomaticZenRule("ours", provider, null, uri, null,
                NotificationManager.INTERRUPTION_FILTER_PRIORITY, true));
        String foreign = notificationManager.addAutomaticZenRule(new AutomaticZenRule("theirs",
                new ComponentName("org.example.other", "org.example.other.Provider"), null, uri, null,
                NotificationManager.INTERRUPTION_FILTER_PRIORITY, true));

        Robolectric.buildActivity(DramaListActivity.class).setup();

        // Only the foreign rule's id remains.
        assertEquals(java.util.Set.of(foreign), notificationManager.getAutomaticZenRules().keySet());
    }
}
