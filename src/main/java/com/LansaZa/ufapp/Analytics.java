package com.LansaZa.ufapp;

import android.util.Log;

/**
 * Logs user events. There is no analytics SDK: each event goes to the system log under the tag
 * "Analytics". Log is thread-safe, so events may be logged from worker threads too.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Each constant's name() is the logged text, so renaming a constant changes what appears in
     * the log.
     */
    public enum Event {
        CalculatedReceiptPatientName,
        CameraManualSearch,
        CameraScannedCode,
        CameraScannerFailed,
        CameraTurnTorchOn,
        ContactsCallNumber,
        FeedbackSendMessage,
        ItemSegmentPicked,
        ListCardType,
        ListSearch,
        ListTableType,
        SegueAbout,
        SegueCameraToMenu,
        SegueCardWithCalculator,
        SegueCatalogToCamera,
        SegueContacts,
        SegueFacebook,
        SegueMenuToCamera,
        SegueRecommendationFromSearch,
        SegueYoutube,
        SettingsDisableNotifications
    }

    /**
     * Logs the bare event name at info level.
     */
    public static void logEvent(Event event) {
        Log.i(TAG, event.name());
    }

    /**
     * The parameter is logged after the event name; a null parameter is logged as "null".
     */
    public static void logEvent(Event event, String parameter) {
        // The event name and parameter go into one log line, such as "ListSearch: query".
        Log.i(TAG, event.name() + ": " + parameter);
    }
}
