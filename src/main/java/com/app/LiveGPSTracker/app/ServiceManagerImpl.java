/*
 * Reports whether ActivityManager lists a running service with the given package and class name.
 * It scans the list and returns at the first match.
 */
package com.app.LiveGPSTracker.app;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceManagerImpl {
    public static boolean isServiceRunning(Context context, String packageName, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On Android O and later getRunningServices returns only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getPackageName().equals(packageName)
                    && service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
