/*
 * Process-wide debounce: clickPerformed stamps the current time, and canPerfomClick is true only
 * once more than 500 ms have passed since that stamp.
 */
package com.LansaZa.ufapp.utils;

import android.util.Log;

public class ClickTimeController {
    
    private static long lastClickTime = 0;
    private static final long IGNORE_TIME = 500;

    synchronized public static void clickPerformed() {
        Log.d(ClickTimeController.class.getSimpleName(), "clickPerformed");
        lastClickTime = System.currentTimeMillis();
    }
    
    synchronized public static boolean canPerfomClick() {
        boolean canPerform = (System.currentTimeMillis() - lastClickTime) > IGNORE_TIME;
        Log.d(ClickTimeController.class.getSimpleName(), "Can perform click " + canPerform);
        return canPerform;
    }
}
