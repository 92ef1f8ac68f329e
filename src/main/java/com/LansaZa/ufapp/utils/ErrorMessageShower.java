/*
 * Builds and shows an alert dialog with a title, a message and up to two buttons, all given by the
 * caller.
 */
package com.LansaZa.ufapp.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.LansaZa.ufapp.R;

public class ErrorMessageShower {

    public static void showErrorMessage(Activity activity, String errTitle, String errMsg, String negativeBtn, String positiveBtn, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
        // set title
        alertDialogBuilder.setTitle(errTitle);
        // set dialog message
        alertDialogBuilder
                .setMessage(errMsg);
        // A null label leaves that button out. Both buttons share one listener, which can tell
        // them apart by the button id it receives.
        if (negativeBtn != null)
            alertDialogBuilder.setNegativeButton(negativeBtn, onClickListener);
        if (positiveBtn != null)
            alertDialogBuilder.setPositiveButton(positiveBtn, onClickListener);
        alertDialogBuilder.show();
    }
}
