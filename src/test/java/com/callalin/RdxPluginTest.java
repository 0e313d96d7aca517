/*
 * Tests the plug-in's Android side under Robolectric: scheduling and cancelling alarms, the
 * notification a fired alarm posts, the install-referrer receiver and its forwarding, the
 * app-event and app-link calls, and shared-preference access. setUp gives each test a fresh
 * activity as UnityPlayer.currentActivity and opens the plugin's own preference file, and tearDown
 * clears the activity again. Alarms and broadcasts are only recorded, so tests fire them and idle
 * the main looper before they check results. Calls to the app-event logger and UnitySendMessage
 * are checked through the log lines they write.
 */
package com.callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.applinks.AppLinkData;
import com.jalvitra.fruitmachine.fifth.R;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RdxPluginTest {
    /**
     * The list is static because the framework creates the receiver instances, not the test. setUp
     * clears it before each test.
     */
    private static final List<Intent> forwarded = new ArrayList<Intent>();

    /**
     * Forwarding target that records every intent it receives.
     */
    public static class RecordingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            forwarded.add(intent);
        }
    }

    /**
     * Forwarding target that always throws. It checks that one failing receiver does not stop
     * forwarding to the next one.
     */
    public static class FailingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            throw new IllegalStateException("broken receiver");
        }
    }

    private Activity activity;
    private RdxPlugin plugin;
    private ShadowAlarmManager alarms;
    private SharedPreferences data;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        plugin = RdxPlugin.instance();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The plug-in's own preference file, where tests read notify_count, the notifyN request
        // codes and the saved referrer.
        data = activity.getSharedPreferences(RdxPlugin.SHAREPERF_KEY, Context.MODE_PRIVATE);
        // Without this, the static list would keep intents from earlier tests.
        forwarded.clear();
    }

    @After
    public void tearDown() {
        // Clearing the static field keeps a later test from seeing this test's activity.
        UnityPlayer.currentActivity = null;
    }

    private void schedule(String title, int requestCode) {
        // Uses a fixed delay of 60 seconds. The extras are built from the title, so each alarm's
        // intent can be told apart.
        plugin.scheduleLocalNotification(60, title, "body", "ticker", "data-" + title, requestCode);
    }

    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // The fired alarm's broadcast waits on the main looper, and idling the looper runs the
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Finds the alarm whose PendingIntent was made with the given request code. If none matches it
     * throws AssertionError, which fails the test.
     */
    private ScheduledAlarm alarmFor(int requestCode) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        throw new AssertionError("no alarm for request code " + requestCode);
    }

    // Names the receivers in ReferrerReceiver's meta-data under keys "a", "b", ..., which a Bundle
    // iterates in that (hash) order.
    private void forwardReferrerTo(Class<?>... receivers) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = ReferrerReceiver.class.getName();
        info.metaData = new Bundle();
        for (int i = 0; i < receivers.length; i++)
            info.metaData.putString(String.valueOf((char) ('a' + i)), receivers[i].getName());
        // Registers ReferrerReceiver with this meta-data in the package manager, so the receiver's
        // info carries the forwarding list.
        shadowOf(activity.getPackageManager()).addOrUpdateReceiver(info);
    }

    private void sendReferrer(Intent intent) {
        // setPackage keeps the broadcast to this app's receivers, and the idle then runs them.
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void scheduleSetsAnRtcAlarmForAlarmReceiverAndRecordsTheCode() {
        long before = System.currentTimeMillis();
        plugin.scheduleLocalNotification(60, "Bonus", "Spins", "Ticker", "payload", 5);

        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC, alarm.type);
        // With a 60-second delay the trigger time is the call time plus 60000 ms. Because the
        // exact call time is unknown, it must fall between before + 60000 and the time after the
        // call + 60000.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Bonus", intent.getStringExtra("title"));
        assertEquals("Spins", intent.getStringExtra("body"));
        assertEquals("Ticker", intent.getStringExtra("ticker"));
        assertEquals("payload", intent.getStringExtra("data"));
        // The class extra is the current activity's class name. The posted notification's tap
        // intent later opens that class.
        assertEquals(Activity.class.getName(), intent.getStringExtra("class"));
        // The first recorded request code is stored as notify1, and notify_count counts the
        // records, here 1.
        assertEquals(5, data.getInt("notify1", -1));
        assertEquals(1, data.getInt("notify_count", -1));
    }

    @Test
    public void firedAlarmPostsTheNotificationThatOpensTheGame() {
        plugin.scheduleLocalNotification(0, "Bonus", "Spins", "Ticker", "payload", 0);
        fire(alarms.peekNextScheduledAlarm());

        Notification n = notifications().get(0);
        assertEquals(1, notifications().size());
        assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spins", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", n.tickerText);
        assertEquals(R.drawable.notify_icon, n.getSmallIcon().getResId());
        // Tapping the notification starts an activity rather than sending a broadcast. It opens
        // the class from the class extra and carries the data payload as the notification extra.
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(activity, Activity.class), tap.getComponent());
        assertEquals("payload", tap.getStringExtra("notification"));
    }

    @Test
    public void aSecondFiredAlarmReplacesTheFirstNotification() {
        schedule("first", 1);
        schedule("second", 2);
        fire(alarmFor(1));
        fire(alarmFor(2));

        // Both fired alarms post into the same notification slot, so only the second one, titled
        // "second", remains.
        assertEquals(1, notifications().size());
        assertEquals("second", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() {
        schedule("one", 1);
        schedule("two", 2);
        plugin.cancelLocalNotification(1);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // Throws if cancelling code 1 also removed alarm 2.
        alarmFor(2);
    }

    @Test
    public void cancelAllRemovesEveryRecordedAlarmAndResetsTheCount() {
        schedule("auto", 0);
        schedule("eight", 8);
        schedule("nine", 9);
        plugin.cancelAllLocalNotification();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The count is set back to 0 rather than removed, so getInt returns 0 and not the -1
        // default.
        assertEquals(0, data.getInt("notify_count", -1));
    }

    @Test
    public void requestCodesAreAutomaticWhenNotGivenAndTheSameCodeReplacesItsAlarm() throws Exception {
        // Sets the static automatic-code counter by reflection so that the codes are known in
        // advance. Starting from 100, code 0 gets 100 and code -1 gets 101, stored as notify1 and
        // notify2.
        Field counter = RdxPlugin.class.getDeclaredField("_continusRequestCode");
        counter.setAccessible(true);
        counter.setInt(null, 100);
        schedule("auto", 0);
        schedule("auto again", -1);
        schedule("given", 42);
        schedule("given again", 42);

        int first = data.getInt("notify1", -1);
        assertEquals(100, first);
        assertEquals(first + 1, data.getInt("notify2", -1));
        assertEquals(42, data.getInt("notify3", -1));
        // Code 42 is scheduled twice, and the second alarm replaces the first because the request
        // code is the same. That leaves 3 alarms, and alarm 42 carries the later title.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals("given again", shadowOf(alarmFor(42).operation).getSavedIntent().getStringExtra("title"));

        // Resetting the counter to 100 imitates a restart. The new automatic alarm must not take
        // over code 100: there are 4 alarms, and the one with code 100 still has the title "auto".
        counter.setInt(null, 100); // the app restarts before the alarms fire
        schedule("after restart", 0);
        assertEquals(4, alarms.getScheduledAlarms().size());
        assertEquals("auto", shadowOf(alarmFor(first).operation).getSavedIntent().getStringExtra("title"));
    }

    @Test
    public void referrerBroadcastIsSavedAndForwardedPastAFailingReceiver() {
        // FailingReceiver goes under key "a" and runs first. RecordingReceiver must still receive
        // the intent after it.
        forwardReferrerTo(FailingReceiver.class, RecordingReceiver.class);

        sendReferrer(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));

        assertEquals("utm_source=ad", data.getString("referrer", null));
        assertEquals(1, forwarded.size());
        assertEquals("utm_source=ad", forwarded.get(0).getStringExtra("referrer"));
    }

    @Test
    public void referrerBroadcastWithoutReferrerSavesAndForwardsNothing() {
        forwardReferrerTo(RecordingReceiver.class);

        sendReferrer(new Intent("com.android.vending.INSTALL_REFERRER"));

        // Without a referrer extra, nothing is saved under "referrer" and nothing is forwarded.
        assertFalse(data.contains("referrer"));
        assertTrue(forwarded.isEmpty());
    }

    @Test
    public void getInstallReferrerReadsTheSavedReferrer() {
        // Before any referrer is saved, the result is the empty string.
        assertEquals("", plugin.getInstallReferrer());
        sendReferrer(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        assertEquals("utm_source=ad", plugin.getInstallReferrer());
    }

    @Test
    public void activateAndDeactivateReachFacebookWithTheActivityAndAppId() {
        plugin.fbActivateApp("123");
        plugin.fbDeactivateApp("123");

        List<String> calls = logs("AppEventsLogger");
        assertEquals(2, calls.size());
        // The logged class is the current activity's class, which shows the plug-in passes that
        // activity and the app id through.
        assertEquals("activateApp " + Activity.class.getName() + " 123", calls.get(0));
        assertEquals("deactivateApp " + Activity.class.getName() + " 123", calls.get(1));
    }

    @Test
    public void deferredAppLinkUriIsSentToUnityOrEmptyWhenNone() {
        AppLinkData.setDeferredAppLink("with-link", Uri.parse("game://bonus/7"));
        plugin.fbFetchDeferredAppLinkData("with-link");
        plugin.fbFetchDeferredAppLinkData("without-link");

        List<String> messages = logs("UnityPlayer");
        // The message is the link's URI as a string. For an app id with no link the handler gets
        // null, and the message is empty.
        assertEquals("RdxPlugin.OnDeferredAppLinkDataFetched(game://bonus/7)", messages.get(0));
        assertEquals("RdxPlugin.OnDeferredAppLinkDataFetched()", messages.get(1));
    }

    @Test
    public void putThenGetString() {
        plugin.putSharedString("shared", "player", "Alice");
        // The getter takes a package name. With the app's own package it reads the same file that
        // the put call wrote.
        assertEquals("Alice", plugin.getSharedString(activity.getPackageName(), "shared", "player", "none"));
    }

    @Test
    public void putThenGetInt() {
        plugin.putSharedInt("shared", "coins", 250);
        assertEquals(250, plugin.getSharedInt(activity.getPackageName(), "shared", "coins", -1));
    }

    @Test
    public void getOfAMissingPackageGivesTheDefault() {
        plugin.putSharedString("shared", "player", "Alice");
        plugin.putSharedInt("shared", "coins", 250);

        // A package that is not installed gives back the caller's default.
        assertEquals("none", plugin.getSharedString("com.example.missing", "shared", "player", "none"));
        assertEquals(-1, plugin.getSharedInt("com.example.missing", "shared", "coins", -1));
    }

    @Test
    public void withoutACurrentActivityNothingHappens() {
        // A referrer is saved first, so the empty result below comes from the missing activity and
        // not from an empty file.
        data.edit().putString("referrer", "utm_source=ad").commit();
        UnityPlayer.currentActivity = null;

        schedule("none", 3);
        plugin.putSharedString("shared", "player", "Alice");
        plugin.putSharedInt("shared", "coins", 250);
        plugin.fbActivateApp("123");
        plugin.fbFetchDeferredAppLinkData("123");

        // With no current activity, no alarm, preference value or log line is produced, and every
        // getter returns its default.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(data.contains("notify_count"));
        assertTrue(activity.getSharedPreferences("shared", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("none", plugin.getSharedString(activity.getPackageName(), "shared", "player", "none"));
        assertEquals(-1, plugin.getSharedInt(activity.getPackageName(), "shared", "coins", -1));
        assertEquals("", plugin.getInstallReferrer());
        assertTrue(logs("AppEventsLogger").isEmpty());
        assertTrue(logs("UnityPlayer").isEmpty());
    }
}
