/*
 * Small stand-in for com.google.firebase.iid.FirebaseInstanceIdService, written from this app's
 * calls (services/UfappInstanceIDListenerService). No served firebase-iid has the class any more.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that calls onTokenRefresh() when it is started with the INSTANCE_ID_EVENT intent (the
 * manifest declares the matching intent filter), then stops itself. It binds nothing.
 */
public class FirebaseInstanceIdService extends Service {

    private static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /**
     * Called when the instance ID token may have changed; subclasses send the new token on.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction()))
            onTokenRefresh();
        // Nothing is left to do for this start once the hook has run.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
