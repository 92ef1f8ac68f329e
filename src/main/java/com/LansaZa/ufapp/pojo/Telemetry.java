/*
 * Builds a serializable snapshot of user and device data for upload. The static factory reads the
 * user's saved choices and last launch date from the "UriaFarmPrefs" preferences and takes the
 * device model. It takes the first Google account whose name looks like an email address. It reads
 * the device id and line number only when READ_PHONE_STATE is granted. StatisticsService calls
 * getTelemetry and hands the result to DataManager; regid is never filled by the factory, so
 * callers must set it themselves.
 */
package com.LansaZa.ufapp.pojo;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.Serializable;
import java.util.HashSet;
import java.util.regex.Pattern;

public class Telemetry implements Serializable {
    String imei;
    String medicalSpeciality;
    String country;
    String city;
    HashSet<String> chosenProducts;
    HashSet<String> chosenSegments;
    String lastLaunchDate;
    String deviceName;
    String phoneNumber;
    String email;
    /**
     * Left null by getTelemetry; only setRegid assigns it.
     */
    String regid;

    /**
     * Unset values differ by source: preference fields default to "" or an empty set, email is ""
     * when no account matches, but imei and phoneNumber stay null when the permission is not
     * granted.
     */
    public static Telemetry getTelemetry(Context context){
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        String possibleEmail = "";
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            // Both tests must pass, so an email-like name on a non-Google account is skipped; the
            // loop breaks on the first match in the order AccountManager returns accounts.
            if (emailPattern.matcher(account.name).matches()) {
                if( account.type.contentEquals("com.google")){
                    possibleEmail = account.name;
                    break;
                }

            }
        }

        SharedPreferences sp = context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);

        Telemetry telemetry = new Telemetry();

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        telemetry.setMedicalSpeciality(sp.getString("StatisticsMedicalSpeciality", ""));
        // The defaults are fresh empty HashSets, so a missing key gives an empty set rather than
        // null; StatisticsService relies on this when it calls size(). The cast assumes a stored
        // set is also a HashSet.
        telemetry.setChosenProducts((HashSet<String>)sp.getStringSet("StatisticsChosenProductsSet", new HashSet<String>()));
        telemetry.setChosenSegments((HashSet<String>)sp.getStringSet("StatisticsChosenSegmentsSet", new HashSet<String>()));
        telemetry.setCity(sp.getString("StatisticsCity", ""));
        telemetry.setCountry(sp.getString("StatisticsCountry", ""));
        telemetry.setDeviceName(Build.MODEL);
        telemetry.setEmail(possibleEmail);
        // Without this permission getDeviceId cannot be read, so imei is left null instead of
        // being requested.
        if(RxPermissions.getInstance(context).isGranted(Manifest.permission.READ_PHONE_STATE)){
            telemetry.setImei(telephonyManager.getDeviceId());
        }
        telemetry.setLastLaunchDate(sp.getString("StatisticsLastAppLaunchDate", ""));
        if(RxPermissions.getInstance(context).isGranted(Manifest.permission.READ_PHONE_STATE)){
            // getLine1Number may return null when the number is unknown, so with permission the
            // field becomes "" in that case, while without permission it remains null.
            telemetry.setPhoneNumber((telephonyManager.getLine1Number() != null) ? telephonyManager.getLine1Number() : "");
        }

        return telemetry;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMedicalSpeciality() {
        return medicalSpeciality;
    }

    public void setMedicalSpeciality(String medicalSpeciality) {
        this.medicalSpeciality = medicalSpeciality;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public HashSet<String> getChosenProducts() {
        return chosenProducts;
    }

    public void setChosenProducts(HashSet<String> chosenProducts) {
        this.chosenProducts = chosenProducts;
    }

    public HashSet<String> getChosenSegments() {
        return chosenSegments;
    }

    public void setChosenSegments(HashSet<String> chosenSegments) {
        this.chosenSegments = chosenSegments;
    }

    public String getLastLaunchDate() {
        return lastLaunchDate;
    }

    public void setLastLaunchDate(String lastLaunchDate) {
        this.lastLaunchDate = lastLaunchDate;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRegid() {
        return regid;
    }

    public void setRegid(String regid) {
        this.regid = regid;
    }
}
