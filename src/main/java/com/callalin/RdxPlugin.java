/*
 * Links a Unity game to Android services by reflecting on com.unity3d.player.UnityPlayer: the
 * constructor resolves its currentActivity field and UnitySendMessage method, and most actions
 * first fetch the current activity and do nothing when it is null. Local notifications are set as
 * RTC alarms aimed at AlarmReceiver, and each request code is listed in the callalin-data
 * preferences as notify1..notifyN so cancelAllLocalNotification can cancel them later. It also
 * wraps Facebook app-event and deferred app-link calls, returning link results to Unity, and reads
 * and writes string and int preference values.
 */
package com.callalin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class RdxPlugin {
	/**
	 * Supplies request codes when the caller passes none. It starts at 100 and is kept in
	 * preferences as "request_code", so a new process goes on where the last one stopped.
	 */
	private static int _continusRequestCode = 100;
	/**
	 * Built on the first instance() call; the reflection fields below are static, so each
	 * construction overwrites them.
	 */
	private static RdxPlugin _instance;
	private static Class<?> _unityPlayerClass;
	private static Field _unityPlayerActivityField;
	/**
	 * Unlike the fields above this is per instance; it stays null if reflection failed, and
	 * unitySendMessage then only logs.
	 */
	private Method _unitySendMessageMethod;
	/**
	 * Preferences file also read and written by ReferrerReceiver; it holds request_code,
	 * notify_count, the notifyN entries and referrer.
	 */
	public static final String SHAREPERF_KEY = "callalin-data";

	public static RdxPlugin instance() {
		if(_instance == null) _instance = new RdxPlugin();
		return _instance;
	}

	/**
	 * A reflection failure is only logged and leaves the later fields null, so getActivity returns
	 * null and every action needing an activity is skipped.
	 */
	public RdxPlugin() {
		try {
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
			Log.d("Callalin", "RdxPlugin()");
		}
		catch(Exception e) {
			Log.d("Callalin", "RdxPlugin() exception: " + e.getMessage());
		}
	}

	protected static Activity getActivity() {
		if(_unityPlayerActivityField != null) {
			try {
				// currentActivity is static, so the object passed to get is ignored.
				Activity act = (Activity)_unityPlayerActivityField.get(_unityPlayerClass);

				if(act == null)
					Log.d("Callalin", "activity is empty");

				return act;
			}
			catch(Exception e) {
				Log.d("Callalin", "error getting currentActivity: "+ e.getMessage());
			}
		}

		return null;
	}

	protected void unitySendMessage(String go, String function, String message) {
		// A null message goes to Unity as an empty string, as when no deferred app link was found.
		if(message == null)
			message = "";

		try {
			if(_unitySendMessageMethod != null)
				_unitySendMessageMethod.invoke(null, go, function, message);
			else
				Log.d("Callalin", "No method UnitySendMessage");
		}
		catch(Exception e) {
			Log.d("Callalin", "UnitySendMessage: " + e.getMessage());
		}
	}

	public void scheduleLocalNotification(long secondsFromNow, String title, String body, String tickerText, String data, int requestCode) {
		Log.d("Callalin", "scheduleLocalNotification()");
		Activity activity;

		if( (activity = getActivity()) != null ) {
            AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(activity, AlarmReceiver.class);
            intent.putExtra("title", title);
            intent.putExtra("body", body);
            intent.putExtra("ticker", tickerText);
            intent.putExtra("data", data);
            // AlarmReceiver opens this activity class when the notification is tapped.
            intent.putExtra("class", activity.getClass().getName());
            // The stored counter is reloaded first so numbering carries on across processes;
            // otherwise each restart would begin again at 100 and reuse earlier codes.
            _continusRequestCode = activity.getApplicationContext()
                    .getSharedPreferences(SHAREPERF_KEY, Context.MODE_PRIVATE)
                    .getInt("request_code", _continusRequestCode);
            // A positive requestCode is used as given; zero or less takes the counter, e.g. a
            // stored 100 gives reqCode 100 and leaves the counter at 101.
            int reqCode = requestCode > 0 ? requestCode : _continusRequestCode++;

            // FLAG_UPDATE_CURRENT makes a repeat of the same reqCode refresh the existing pending
            // intent's extras, and setting an alarm for it replaces the earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(activity, reqCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            long alarm = System.currentTimeMillis();
            // Computed in long milliseconds, e.g. 3600 seconds adds 3600000; RTC does not wake the
            // device, so delivery can wait until it is awake.
            alarm += secondsFromNow*1000;

            am.set(AlarmManager.RTC, alarm, sender);

			SharedPreferences settings = activity.getApplicationContext()
					.getSharedPreferences(SHAREPERF_KEY, Context.MODE_PRIVATE);

			int notifyCount = settings.getInt("notify_count", 0);

			notifyCount++;

			SharedPreferences.Editor editor = settings.edit();

			// Codes are appended as notify1, notify2 and so on; a reused code is appended again,
			// not merged.
			editor.putInt("notify"+notifyCount, reqCode);
			editor.putInt("notify_count", notifyCount);
			// The counter is saved after its increment so the next call, here or in a later
			// process, starts one higher.
			editor.putInt("request_code", _continusRequestCode);
			editor.commit();
        }
	}
	
	public void cancelLocalNotification(int requestCode) {
		Log.d("Callalin", "cancelLocalNotification("+ requestCode + ")");
		Activity activity;

		if( (activity = getActivity()) != null ) {
            AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(activity, AlarmReceiver.class);
            // Pending intents match on component and request code, not extras, so this bare intent
            // finds the one scheduled with the same code.
            PendingIntent pi = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
            am.cancel(pi);
        }
	}
	
	public void cancelAllLocalNotification() {
		Log.d("Callalin", "cancelAllLocalNotification()");
		Activity activity;

		if( (activity = getActivity()) != null ) {
			SharedPreferences settings = activity.getApplicationContext()
					.getSharedPreferences(SHAREPERF_KEY, Context.MODE_PRIVATE);

			int notifyCount = settings.getInt("notify_count", 0);

			// Keys run notify1..notifyN; a missing key reads as -1 and is skipped.
			for (int i = 0; i < notifyCount; i++) {
				int reqCode = settings.getInt("notify" + (i + 1), -1);

				if (reqCode != -1) {
					cancelLocalNotification(reqCode);
				}
			}

			SharedPreferences.Editor editor = settings.edit();
			// Only the count is reset; old notifyN entries remain until new codes overwrite them
			// starting again at notify1.
			editor.putInt("notify_count", 0);
			editor.commit();
		}
	}
	
	public boolean onReceivedLocalNotification() {
		// Always false, so AlarmReceiver always posts its own notification.
		return false;
	}
	
	public String getInstallReferrer() {
		// Gives the referrer saved by ReferrerReceiver, or an empty string when none was stored or
		// no activity exists.
		return ReferrerReceiver.getInstallReferrer();
	}
	
	public void fbActivateApp(String appID) {
		Activity activity;

		if( (activity = getActivity()) != null ) {
			Log.d("Callalin", "fbActivateApp()");
			AppEventsLogger.activateApp(activity, appID);
		}
	}
	
	public void fbDeactivateApp(String appID) {
		Activity activity;

		if( (activity = getActivity()) != null ) {
			Log.d("Callalin", "fbDeactivateApp()");
			AppEventsLogger.deactivateApp(activity, appID);
        }
	}

	public void fbFetchDeferredAppLinkData(String appID) {
		Activity activity;

		if( (activity = getActivity()) != null ) {
			Log.d("Callalin", "fbFetchDeferredAppLinkData()");

            // The handler runs when the fetch completes and hands its result to the Unity object
            // RdxPlugin through OnDeferredAppLinkDataFetched.
            AppLinkData.fetchDeferredAppLinkData(activity, appID, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                	String data = null;

					if(appLinkData != null) {
                        data = appLinkData.getTargetUri().toString();
                        Log.d("Callalin", "uri: " + data);
					}
					else {
                        Log.d("Callalin", "empty deferred app link data");
					}

					unitySendMessage("RdxPlugin", "OnDeferredAppLinkDataFetched", data);
                }
            });
        }
	}

	public void putSharedString(String name, String key, String value) {
		Log.d("Callalin", "putSharedString()");
		Activity activity;

		if( (activity = getActivity()) != null ) {
			try {
				// Writes to this app's own preferences file called name; any exception is
				// swallowed and the value is not saved.
				SharedPreferences settings = activity.getSharedPreferences(name, Context.MODE_PRIVATE);

				if (settings != null) {
					SharedPreferences.Editor editor = settings.edit();

					editor.putString(key, value);
					editor.commit();
				}
			}
			catch(Exception e) {
			}
		}
	}

	public String getSharedString(String packageName, String name, String key, String defValue) {
		Log.d("Callalin", "getSharedString()");
		Activity activity;

		String result = defValue;

		if( (activity = getActivity()) != null ) {
			try {
				// Opens another installed package's context to read its preferences; a missing
				// package or failed read leaves defValue as the result.
				Context ctx = activity.createPackageContext(packageName, 0);

				SharedPreferences settings = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);

				if (settings != null) {
					result = settings.getString(key, defValue);
				}
			}
			catch(Exception e) {
			}
		}

		return result;
	}

	public void putSharedInt(String name, String key, int value) {
		Log.d("Callalin", "putSharedInt()");
		Activity activity;

		if( (activity = getActivity()) != null ) {
			try {
				SharedPreferences settings = activity.getSharedPreferences(name, Context.MODE_PRIVATE);

				if (settings != null) {
					SharedPreferences.Editor editor = settings.edit();

					editor.putInt(key, value);
					editor.commit();
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Works like getSharedString for int values; a key stored as another type throws
	 * ClassCastException, which also ends in defValue.
	 */
	public int getSharedInt(String packageName, String name, String key, int defValue) {
		Log.d("Callalin", "getSharedInt()");
		Activity activity;

		int result = defValue;

		if( (activity = getActivity()) != null ) {
			try {
				Context ctx = activity.createPackageContext(packageName, 0);

				SharedPreferences settings = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);

				if (settings != null) {
					result = settings.getInt(key, defValue);
				}
			}
			catch(Exception e) {
			}
		}

		return result;
	}

	/**
	 * Compares the package of the top task's top activity with this app's package, ignoring case;
	 * an empty task list or any exception counts as not in the foreground.
	 */
	private boolean isAppInForeground(Context context) {
		if (context == null) {
			return false;
		}

		try {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			if (!tasks.isEmpty()) {
				ComponentName topActivity = tasks.get(0).topActivity;
				return topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}
}
