/*
 * Changes the font of a support Toolbar's title, either from a font file in the app's assets or
 * from a ready Typeface, by reaching the title's private TextView through reflection.
 */
package com.LansaZa.ufapp.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ToolbarUtils {

    /**
     * Creates a new Typeface from the asset on every call.
     */
    public static void setTitleTypeFace(Toolbar toolbar, AssetManager assets, String typefaceName) {
        Typeface typeface = Typeface.createFromAsset(assets, typefaceName);
        setTitleTypeFace(toolbar, typeface);
    }

    public static void setTitleTypeFace(Toolbar toolbar, Typeface typeface) {
        Field fieldTitleTextView = null;
        try {
            // Reads the private mTitleTextView field; if it cannot be found or read, the stack
            // trace is printed and the title keeps its font.
            fieldTitleTextView = toolbar.getClass().getDeclaredField("mTitleTextView");
            fieldTitleTextView.setAccessible(true);
            TextView titleTextView = (TextView) fieldTitleTextView.get(toolbar);
            // The title view exists only once a title has been set.
            if (titleTextView != null) {
                titleTextView.setTypeface(typeface);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
