/*
 * Receives the install referrer broadcast, stores the referrer in the callalin-data preferences
 * for later reads through getInstallReferrer, then passes the same intent on to other receivers.
 * Those receivers are listed as class names in this receiver's own manifest meta-data, and each is
 * created by reflection and called in turn.
 */
package com.callalin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Set;

public class ReferrerReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    Log.d("Callalin", "ReferrerReceiver.onReceive");

    // A broadcast without a referrer extra is ignored: nothing is stored or forwarded.
    final String referrer = intent.getStringExtra("referrer");

    if(referrer != null) {
      Log.d("Callalin", "Google Play referrer: " + referrer);

      SharedPreferences settings = context.getApplicationContext()
              .getSharedPreferences(RdxPlugin.SHAREPERF_KEY, Context.MODE_PRIVATE);

      SharedPreferences.Editor editor = settings.edit();
      editor.putString("referrer", referrer);
      editor.commit();

      forwardInstallReferrer(context, intent);
    }
  }

  public static String getInstallReferrer()
  {
    String ret = "";
    // Reads UnityPlayer.currentActivity directly; with no activity the result stays an empty
    // string.
    Activity activity = UnityPlayer.currentActivity;

    if(activity != null) {
      SharedPreferences settings = activity.getApplicationContext()
              .getSharedPreferences(RdxPlugin.SHAREPERF_KEY, Context.MODE_PRIVATE);

      ret = settings.getString("referrer", "");
    }

    return ret;
  }
  private void forwardInstallReferrer(Context context, Intent intent) {
    try {
      PackageManager pm = context.getPackageManager();
      if (pm != null) {
        // Looks up this receiver's own manifest entry to reach its meta-data.
        ComponentName component = new ComponentName(context, "com.callalin.ReferrerReceiver");
        ActivityInfo ai = pm.getReceiverInfo(component, PackageManager.GET_META_DATA);
        if (ai != null && ai.metaData != null) {

          Set<String> keys = ai.metaData.keySet();
          Iterator<String> it = keys.iterator();

          while (it.hasNext()) {
            String key = it.next();
            // Each meta-data value must name a BroadcastReceiver class with a no-argument
            // constructor; a class that fails is logged and the loop moves on to the next.
            String receiverClassName = ai.metaData.getString(key);
            try {
              Class<?> clazz = Class.forName(receiverClassName);
              BroadcastReceiver br = (BroadcastReceiver) clazz.newInstance();

              // Runs synchronously with this receiver's context and intent, so all forwarded
              // receivers execute inside this onReceive.
              br.onReceive(context, intent);
              Log.d("Callalin", "Successfully forwarded install referrer to " + receiverClassName);
            } catch (Exception ee) {
              Log.w("Callalin", "Could not forwarded install referrer to " + receiverClassName, ee);
            }
          }
        }
      }
    } catch (Exception e) {
      Log.w("Callalin", "Unhandled exception while forwarding install referrer.", e);
    }
  }
}
