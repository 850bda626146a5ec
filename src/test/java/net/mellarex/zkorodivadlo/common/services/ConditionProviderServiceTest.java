/*
 * Checks when the app's ConditionProviderService reports its condition as true. The test builds
 * one app task whose top activity belongs to the app and registers a shadow that collects every
 * notifyCondition call. It then subscribes three times: with a foreign URI, with the app's own
 * URI, and with the own URI again after the task has stopped running. Only the middle call is
 * expected to report, with an empty summary and STATE_TRUE.
 */
package net.mellarex.zkorodivadlo.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.service.notification.Condition;

import net.mellarex.zkorodivadlo.music.activities.DramaMusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The Config annotation installs the shadow for the service class throughout this test class, so
 * the service under test reports into the shadow's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConditionProviderServiceTest.ShadowConditionReceiver.class)
public class ConditionProviderServiceTest {

    /** Stands in for the system's side of notifyCondition: it records what the service reports. */
    @Implements(android.service.notification.ConditionProviderService.class)
    public static class ShadowConditionReceiver {
        /**
         * Conditions are kept in call order; the test reads this list through Shadow.extract on
         * the service instance.
         */
        final List<Condition> reported = new ArrayList<>();

        @Implementation
        protected void notifyCondition(Condition condition) {
            reported.add(condition);
        }
    }

    @Test
    public void subscriptionReportsTrueWhileAnActivityOfTheAppIsOnTopOfARunningTask() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.isRunning = true;
        info.topActivity = new ComponentName(context, DramaMusicActivity.class);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        // The activity manager returns this single task, so the service has exactly one task to
        // inspect.
        shadowOf(context.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        ConditionProviderService service = Robolectric.setupService(ConditionProviderService.class);
        List<Condition> reported = ((ShadowConditionReceiver) Shadow.extract(service)).reported;
        Uri uri = ConditionProviderService.getConditionUri(context);

        service.onSubscribe(Uri.parse("condition://org.example.other"));
        assertTrue(reported.isEmpty());

        service.onSubscribe(uri);
        assertEquals(List.of(new Condition(uri, "", Condition.STATE_TRUE)), reported);

        // The task holds this same info object, so changing it here changes what the next
        // subscription sees; the count stays at 1 because nothing new is reported.
        info.isRunning = false;
        service.onSubscribe(uri);
        assertEquals(1, reported.size());
    }
}
