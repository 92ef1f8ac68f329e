/*
 * Small stand-in for com.tbruyelle.rxpermissions.RxPermissions, written from this app's calls
 * (fragments/MainFragment, pojo/Telemetry). No served version of the library has the called API
 * (the static getInstance(Context) of its early releases).
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Checks and requests runtime permissions. request() asks the system only when the context is an
 * Activity; the system dialog answers asynchronously, in the Activity's
 * onRequestPermissionsResult, so the value emitted is the state right after asking.
 */
public class RxPermissions {

    private static final int REQUEST_CODE = 42;

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On subscription emits true if every permission is granted. Otherwise, with an Activity
     * context, asks the system for the permissions and emits whether they are all granted then.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (areAllGranted(permissions))
                    return true;

                if (context instanceof Activity)
                    ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_CODE);

                // The library emits only once the user has answered the dialog. Here, a permission
                // not granted before asking still gives false.
                return areAllGranted(permissions);
            }
        });
    }

    private boolean areAllGranted(String... permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission))
                return false;
        }
        return true;
    }
}
