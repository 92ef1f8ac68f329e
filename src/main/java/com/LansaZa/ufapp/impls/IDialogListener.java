package com.LansaZa.ufapp.impls;

import android.app.DialogFragment;

/**
 * Implement this interface to have own alert dialog's buttons handler.
 */
public interface IDialogListener {
    /**
     * Called with the dialog whose button was pressed.
     */
    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);
}
