/*
 * Acts as a do-not-disturb condition provider that reports its condition as true while one of this
 * app's own activities is on top of one of its tasks. Subscriptions are matched against a
 * condition URI built from the package name. getComponentName locates this service in the
 * installed package by its bind permission.
 */
package net.mellarex.zkorodivadlo.common.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.Condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ConditionProviderService extends android.service.notification.ConditionProviderService {

    @Override
    public void onConnected() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onSubscribe(Uri conditionUri) {
        if (getConditionUri(this).equals(conditionUri)) {
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            if (activityManager == null) return;

            List<String> activityList = new ArrayList<>();
            try {
                // These are the class names of all activities declared in this package. If the
                // package lookup fails, the list stays empty and no task can match.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                for(ActivityInfo x : packageInfo.activities) {
                    activityList.add(x.name);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                boolean onForeground = false;
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                // Before API 29, a task counts when its id is not -1. From API 29, the isRunning
                // flag is used instead. In both cases, the task's top activity must be one of this
                // package's activities.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (info != null && info.id != -1 && info.topActivity != null && activityList.contains(info.topActivity.getClassName()))
                        onForeground = true;
                } else {
                    if (info != null && info.isRunning && info.topActivity != null && activityList.contains(info.topActivity.getClassName()))
                        onForeground = true;
                }
                if (onForeground) {
                    // The condition is reported once, for the first matching task, and then the
                    // loop stops. Nothing is sent when no task matches, and this class only ever
                    // sends STATE_TRUE.
                    Condition condition = new Condition(conditionUri, "", Condition.STATE_TRUE);
                    notifyCondition(condition);
                    break;
                }
            }
        }
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void onUnsubscribe(Uri conditionUri) {
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    public static Uri getConditionUri(Context context) {
        return new Uri.Builder().scheme("condition").authority(context.getPackageName()).build();
    }

    /**
     * Scans the declared services for the one guarded by BIND_CONDITION_PROVIDER_SERVICE. If none
     * is found, or the package lookup fails, it throws AssertionError.
     */
    public static ComponentName getComponentName(Context context) {
        try {
            for (ServiceInfo x : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
                if (Objects.equals(x.permission, Manifest.permission.BIND_CONDITION_PROVIDER_SERVICE))
                    return new ComponentName(context.getPackageName(), x.name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        throw new AssertionError();
    }
}
