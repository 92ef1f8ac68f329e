/*
 * Handles Firebase instance tokens. On refresh it passes the new token to DataManager and records
 * in "UriaFarmPrefs" whether the app server has it: true after a successful callback, false if
 * starting the send throws. The static helper fetches the current token and subscribes the device
 * to the global topic; it does not send the token anywhere.
 */
package com.LansaZa.ufapp.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.LansaZa.ufapp.utils.DataManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class UfappInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseListenerService";

    public static void sendPushTokenAndSubscribe(Context context){
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token obtained.");
        // A topic subscription lets the device receive broadcast pushes, which PushListenerService
        // then handles.
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/global");
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token refreshed.");
        // The catch covers only exceptions thrown while starting the send; a callback reporting
        // failure leaves the stored flag unchanged.
        try {
            sendRegistrationToServer(refreshedToken);
        } catch (Exception e) {
            SharedPreferences sp = getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
            sp.edit().putBoolean("IsInstanceIDTokenSentToUfappServer", false).apply();
        }

    }

    private void sendRegistrationToServer(String token) {
        DataManager.current().sendFirebaseToken(this, token, new DataManager.SendFirebaseTokenListener() {
            @Override
            public void tokenSent(boolean isSuccessful) {
                if(isSuccessful){
                    SharedPreferences sp = getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
                    sp.edit().putBoolean("IsInstanceIDTokenSentToUfappServer", true).apply();
                    Log.d("PUSH", "token was sent successfully");
                }
            }
        });
    }

}
