/*
 * Silences the device with an automatic zen rule whose owner is the app's ConditionProviderService
 * component, and removes that rule on restore. Before Android Q the rule only selects the priority
 * filter, so the global notification policy is saved and replaced with a silence policy. From Q
 * onward the rule carries its own ZenPolicy, and the global policy is left alone. reset and enable
 * first delete every rule owned by that component, which clears rules left over from earlier runs.
 * ruleId links the rule that enable adds to the one restore removes.
 */
package app.silence;

import android.app.AutomaticZenRule;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.ZenPolicy;

import java.util.Map;

import app.R;
import app.util.CompatHelper;
import net.mellarex.zkorodivadlo.common.services.ConditionProviderService;

public class ZenRuleController
        implements SilenceController
{

    public final Context context;

    public String ruleId;
    public NotificationManager.Policy previousPolicy;

    public ZenRuleController(Context context)
    {
        this.context = context;
    }

    @Override
    public void reset()
    {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
            // Remove previous rules
            this.removeOwnedRules(notificationManager);
        }
    }

    @Override
    public boolean enable()
    {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without policy access nothing is removed or added, and enable returns false.
        if (!CompatHelper.hasPolicyAccess(notificationManager, context)) {
            return false;
        }

        // Remove previous rules
        this.removeOwnedRules(notificationManager);
        // Enable zen rule
        AutomaticZenRule zenRule;
        // Before Q the AutomaticZenRule constructor takes no ZenPolicy, so the rule relies on the
        // global policy replaced here. From Q onward the policy blocks all sounds except media and
        // hides all visual interruptions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Save previous policy
            this.previousPolicy = notificationManager.getNotificationPolicy();
            // Set policy
            notificationManager.setNotificationPolicy(CompatHelper.createSilencePolicy());
            // Create the rule
            zenRule = new AutomaticZenRule(
                context.getString(R.string.zen_rule_name),
                ConditionProviderService.getComponentName(context),
                ConditionProviderService.getConditionUri(context),
                NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                true
            );
        }
        else {
            // Create the rule
            zenRule = new AutomaticZenRule(
                context.getString(R.string.zen_rule_name),
                ConditionProviderService.getComponentName(context),
                null,
                ConditionProviderService.getConditionUri(context),
                new ZenPolicy.Builder()
                    .disallowAllSounds()
                    .allowMedia(true)
                    .showFullScreenIntent(false)
                    .showLights(false)
                    .showPeeking(false)
                    .showInAmbientDisplay(false)
                    .build(),
                NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                true
            );
        }

        // Add the rule
        this.ruleId = notificationManager.addAutomaticZenRule(zenRule);
        // Done
        return true;
    }

    @Override
    public void restore()
    {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without policy access, restore removes no rule and restores no policy.
        if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
            // Remove the rule
            notificationManager.removeAutomaticZenRule(this.ruleId);
            // Restore previous policy
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Only before Q did enable replace the global policy, so only then is the saved
                // one written back.
                notificationManager.setNotificationPolicy(this.previousPolicy);
            }
        }
    }

    /**
     * Removes every rule whose owner equals this app's ConditionProviderService component. It
     * checks all rules returned by getAutomaticZenRules.
     */
    public final void removeOwnedRules(NotificationManager notificationManager)
    {
        for (Map.Entry<String, AutomaticZenRule> entry : notificationManager.getAutomaticZenRules().entrySet()) {
            // equals is called on the component name, so a rule with a null owner is skipped
            // without an exception.
            if (ConditionProviderService.getComponentName(context).equals(entry.getValue().getOwner())) {
                // Remove the already existing rule
                notificationManager.removeAutomaticZenRule(entry.getKey());
            }
        }
    }
}
