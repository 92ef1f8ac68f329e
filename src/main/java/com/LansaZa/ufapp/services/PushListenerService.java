/*
 * Receives Firebase data messages and reads the "message" and "tickerText" values from their
 * payload. Unless the user has turned push off in "UriaFarmPrefs" (it is on by default), it posts
 * a notification. Tapping the notification opens MainActivity with extras asking for the catalog
 * and news. A preference flag also forces news to reload.
 */
package com.LansaZa.ufapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.util.Log;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // get returns null for a missing key, so a payload without "message" yields a notification
        // with empty text.
        String message = remoteMessage.getData().get("message");
        String tickerText = remoteMessage.getData().get("tickerText");

        Log.d("UFapp PUSH", "From: " + remoteMessage.getFrom());
        Log.d("UFapp PUSH", "Message: " + message);
        Log.d("UFapp PUSH", "tickerText: " + tickerText);

        SharedPreferences sp = getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        boolean pushEnabled =  sp.getBoolean("PushNotificationEnabled", true);

        if(pushEnabled){
            showNotification(message, tickerText);
        }
    }

    private void showNotification(String message, String tickerText){
        Intent intent = new Intent(PushListenerService.this, MainActivity.class);
        intent.putExtra("PushNotificationFragmentToShow", "CatalogFragment");
        intent.putExtra("need_show_news_key", true);
        SharedPreferences sharedPref =  getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        // Set when the notification is posted, not when it is tapped, so news reloads even if the
        // user opens the app another way.
        sharedPref.edit().putBoolean("FORCE_LOAD_NEWS",true).apply();
        // Needed because the activity is started from a service context, which has no task of its
        // own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new push
        // overwrites the extras of the previous one.
        PendingIntent contentIntent = PendingIntent.getActivity(PushListenerService.this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.BigTextStyle layoutStyle = new Notification.BigTextStyle();
        layoutStyle.bigText(message);

        // The vibration pattern alternates wait and buzz times in milliseconds: wait 150, buzz 50
        // four times over, then wait 500 and buzz 500.
        Notification.Builder nBuilder = new Notification.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setVibrate(new long[]{150, 50, 150, 50, 150, 50, 150, 50, 500, 500})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(layoutStyle);

        NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 100 makes each new push replace the shown notification instead of adding
        // another.
        mNotificationManager.notify(100, nBuilder.build());
    }
}
