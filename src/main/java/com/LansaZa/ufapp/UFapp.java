package com.LansaZa.ufapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.LansaZa.ufapp.services.StatisticsService;
import com.LansaZa.ufapp.utils.SPConstants;
import com.google.firebase.FirebaseApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Application class: keeps the application context for SPConstants, creates the client id once,
 * records the launch date for statistics and starts StatisticsService.
 */
public class UFapp extends Application {

    /**
     * Set in onCreate, so it is null for any code that reads it before the Application is created.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept before the preferences and the service below, which may reach it through
        // SPConstants.
        context = getApplicationContext();
        // Push needs the default Firebase app (its options are in google_services.xml).
        FirebaseApp.initializeApp(this);

        SharedPreferences sp = getSharedPreferences(SPConstants.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The client id identifies this installation to the server; it is created on the first
        // launch only and never replaced.
        if (!sp.contains(SPConstants.CLIENT_UUID)) {
            editor.putString(SPConstants.CLIENT_UUID, UUID.randomUUID().toString());
        }
        // Sent to the server as "lastdate" with the statistics.
        String launchDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        editor.putString(SPConstants.STATISTICS_LAST_APP_LAUNCH_DATE, launchDate);
        // One apply writes both values. The in-memory preferences change at once, so the service
        // started next already sees them.
        editor.apply();

        // Started on every launch, after the launch date has been stored.
        startService(new Intent(this, StatisticsService.class));
    }
}
