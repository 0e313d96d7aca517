/*
 * Runs the plug-in end to end under Robolectric, calling it the way the game's script side would,
 * and prints what each call left behind: alarms, notifications, the saved referrer, the app-link
 * message and shared values. UnityPlayer.currentActivity is set before the first plug-in call so
 * that every call has an activity to work through. Alarms and broadcasts are only recorded until
 * the run fires them and idles the main looper, so each delivery step is followed by an idle.
 */
package com.callalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.applinks.AppLinkData;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays the game's part under Robolectric. It sets Unity's current activity and calls
 * the plug-in as the game's C# side would, printing what each call did or returned.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void playTheGame() {
        // Sends android.util.Log output to the console, so the lines written by the app-events
        // logger and UnitySendMessage show up in the run.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        RdxPlugin plugin = RdxPlugin.instance();
        // Robolectric's alarm manager records alarms instead of scheduling them, and this shadow
        // lets the run count them and fire them by hand.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // A delay of 0 makes the alarm due at once. Request code 0 asks for an automatic code, as
        // the test file's auto-code test expects. The second call passes code 7 and a null ticker.
        plugin.scheduleLocalNotification(0, "Daily bonus", "Your free spins are waiting", "Free spins!", "bonus:daily", 0);
        plugin.scheduleLocalNotification(3600, "Jackpot", "The jackpot has grown", null, "jackpot", 7);
        System.out.println("scheduled: " + alarms.getScheduledAlarms().size() + " alarms, notify_count = "
                + activity.getSharedPreferences(RdxPlugin.SHAREPERF_KEY, Context.MODE_PRIVATE).getInt("notify_count", 0));

        // Firing the next alarm queues its broadcast, and idling the main looper delivers it,
        // which posts the notification printed below.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " / ticker " + n.tickerText);

        // Removes only the alarm scheduled with request code 7.
        plugin.cancelLocalNotification(7);
        System.out.println("after cancel(7): " + alarms.getScheduledAlarms().size() + " alarms");
        // One more alarm is added just before cancelAll, so that cancelAll has several alarms to
        // clear and notify_count is printed after its reset.
        plugin.scheduleLocalNotification(60, "Reminder", "Come back and spin", null, "reminder", 0);
        plugin.cancelAllLocalNotification();
        System.out.println("after cancelAll: " + alarms.getScheduledAlarms().size() + " alarms, notify_count = "
                + activity.getSharedPreferences(RdxPlugin.SHAREPERF_KEY, Context.MODE_PRIVATE).getInt("notify_count", 0));

        // Plays the store's install broadcast, limited to this package so that only the app's
        // receivers get it. After the idle, getInstallReferrer returns the referrer string that
        // was saved.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=example&utm_medium=banner"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getInstallReferrer: " + plugin.getInstallReferrer());

        plugin.fbActivateApp("1234567890");
        plugin.fbDeactivateApp("1234567890");
        // Registers a deferred link for the same app id before the fetch, so the fetch finds it
        // and UnitySendMessage logs the URI.
        AppLinkData.setDeferredAppLink("1234567890", Uri.parse("fruitmachine://bonus?spins=10"));
        plugin.fbFetchDeferredAppLinkData("1234567890");

        // Values are written to the preference file "shared" and read back through the app's own
        // package name.
        plugin.putSharedString("shared", "player", "Alice");
        System.out.println("getSharedString: " + plugin.getSharedString(activity.getPackageName(), "shared", "player", "none"));
        plugin.putSharedInt("shared", "coins", 250);
        System.out.println("getSharedInt: " + plugin.getSharedInt(activity.getPackageName(), "shared", "coins", -1));
    }
}
