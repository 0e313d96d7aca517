/*
 * Turns an alarm broadcast into a status-bar notification. The alarm's extras, filled by
 * RdxPlugin.scheduleLocalNotification, carry the title, body, ticker, a data string and the
 * activity class to open on tap. When RdxPlugin.instance().onReceivedLocalNotification() returns
 * false, which it always does, the notification is built here and posted under one fixed id.
 */
package com.callalin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Every notification posted here uses this id, so a newer one replaces any still shown instead
     * of stacking.
     */
    private static final int NOTIFY_ID = 101;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Callalin", "AlarmReceiver.onReceive");
		Bundle b = intent.getExtras();

		if ( !RdxPlugin.instance().onReceivedLocalNotification() )
		{
			// b is null when the intent has no extras; the class extra names an activity inside
			// this package.
			ComponentName comp = new ComponentName(context.getPackageName(), b.getString("class"));
			Intent activityIntent = new Intent().setComponent(comp);
			activityIntent.putExtra("notification", b.getString("data"));
			
			// With request code 0 and FLAG_CANCEL_CURRENT, each new notification replaces the
			// previous pending intent, so a tap delivers only the latest data extra.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS);
		
            if(b.getString("ticker") != null)
            	builder.setTicker(b.getString("ticker"));
			
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(b.getString("title"));
            builder.setContentText(b.getString("body"));
			builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);

            // From KitKat on, both icons are found by drawable name; getIdentifier gives 0 when a
            // name is absent.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                Resources res = context.getResources();
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        res.getIdentifier("app_icon", "drawable",
                                context.getPackageName())));
                builder.setSmallIcon(res.getIdentifier("notify_icon", "drawable",
                        context.getPackageName()));
            }
            else
            {
                builder.setSmallIcon(context.getApplicationInfo().icon);
            }

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_ID, builder.build());
		}
	}
}
