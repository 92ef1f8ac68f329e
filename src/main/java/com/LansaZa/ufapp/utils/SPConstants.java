/*
 * Holds the key names for the app's single SharedPreferences file and static helpers to read and
 * write it. spWrite and both spRead overloads use the static UFapp.context rather than a passed
 * Context. They do nothing, or return false or null, when that context or the key is null.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.LansaZa.ufapp.UFapp;

public class SPConstants {
    public static final String NAME = "UriaFarmPrefs";
    public static final String FIRST_START = "isFirstAppRun";
    public static final String CATALOG_VIEW_MODE = "catalogViewMode";
    public static final String PICK_SIZE_WAS_SHOWN = "pickSizeWasShown";
    public static final String XML_DATE = "xmlDate";
    public static final String CLIENT_UUID = "clientUUID";
    public static final String SELECTED_FONTS_SIZE = "selectedFontsSize";
    public static final String PRIVACY_ACCEPTED = "isPrivacyAccepted";
    public static final String PUSH_TOKEN = "kPushToken";
    public static final String PUSH_NOTIFICATIONS_ENABLED = "PushNotificationEnabled";
    public static final String IS_INSTANCEID_TOKEN_SENT_TO_UFAPP_SERVER = "IsInstanceIDTokenSentToUfappServer";
    public static final String STATISTICS_LAST_FEEDBACK_SEND_TIME_MS = "StatisticsLastFeedbackSendTimeMs";
    public static final String STATISTICS_LAST_APP_LAUNCH_DATE = "StatisticsLastAppLaunchDate";
    public static final String STATISTICS_CHOSEN_SEGMENTS_SET = "StatisticsChosenSegmentsSet";
    public static final String STATISTICS_CHOSEN_PRODUCTS_SET = "StatisticsChosenProductsSet";
    public static final String STATISTICS_COUNTRY = "StatisticsCountry";
    public static final String STATISTICS_CITY = "StatisticsCity";
    public static final String STATISTICS_MEDICAL_SPECIALITY = "StatisticsMedicalSpeciality";
    public static final String FORCE_LOAD_NEWS = "FORCE_LOAD_NEWS";
    public static final String STATISTICS_LAST_TRANSACTION_TIME_MS = "StatisticsLastTransactionTimeMs";



    /**
     * Every helper here opens the same preferences file, NAME, in private mode.
     */
    public static SharedPreferences getCommonSharedPref(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value is stored as "". apply() writes the change to disk asynchronously.
     */
    public static void spWrite(String key, String newValue) {
        if (newValue == null) {
            newValue = "";
        }
        Context context = UFapp.context;
        if (key != null && context != null) {
            SharedPreferences sharedPreferences = getCommonSharedPref(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, newValue);
            editor.apply();
        }
    }

    /**
     * Returns false when the key is absent, null, or there is no context.
     */
    public static boolean spRead(String key) {
        boolean value = false;
        Context context = UFapp.context;
        if (key != null && context != null) {
            SharedPreferences sharedPreferences = getCommonSharedPref(context);
            value = sharedPreferences.getBoolean(key, false);
        }
        return value;
    }

    /**
     * When the key or context is null, this returns null rather than def. def is used only for an
     * absent key.
     */
    public static String spRead(String key, String def) {
        String str = null;
        Context context = UFapp.context;
        if (key != null && context != null) {
            SharedPreferences sharedPreferences = getCommonSharedPref(context);
            str = sharedPreferences.getString(key, def);
        }
        return str;
    }

    /**
     * A missing value gives ordinal 0, which is DEFAULT. A stored value outside 0 to 2 makes the
     * array index throw. Reordering FontSize changes what existing stored values mean.
     */
    public static FontSize getCurrentFontSize(Context context) {
        SharedPreferences sharedPreferences = getCommonSharedPref(context);
        int fontOrdinal = sharedPreferences.getInt(SELECTED_FONTS_SIZE, 0);
        return FontSize.values()[fontOrdinal];
    }

    /**
     * Stores the ordinal, so it pairs with getCurrentFontSize above.
     */
    public static void setCurrentFontSize(Context context, FontSize fontSize) {
        getCommonSharedPref(context).edit().putInt(SELECTED_FONTS_SIZE, fontSize.ordinal()).apply();
    }
}
