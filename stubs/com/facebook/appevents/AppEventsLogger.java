package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger: the ad-measurement service it reports to can't
 * be reached here, so activation and deactivation are only logged.
 */
public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "activateApp " + context.getClass().getName() + " " + applicationId);
    }

    public static void deactivateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "deactivateApp " + context.getClass().getName() + " " + applicationId);
    }
}
