/*
 * Holds the light, regular and medium Roboto typefaces in one shared instance, so they are created
 * from assets once and then reused.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceHelper {

    private Typeface lightTypeface;
    private Typeface regularTypeface;
    private Typeface mediumTypeface;

    public static TypefaceHelper getInstance() {
        return TypefaceHelper.SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * Must run before the getters are used; until then each getter returns null.
     */
    public void init(Context appContext) {
        lightTypeface = Typeface.createFromAsset(appContext.getAssets(), "Roboto_Light.ttf");
        regularTypeface = Typeface.createFromAsset(appContext.getAssets(), "Roboto_Regular.ttf");
        mediumTypeface = Typeface.createFromAsset(appContext.getAssets(), "Roboto_Medium.ttf");
    }

    public Typeface getLightTypeface() {
        return lightTypeface;
    }

    public Typeface getRegularTypeface() {
        return regularTypeface;
    }

    public Typeface getMediumTypeface() {
        return mediumTypeface;
    }

    /**
     * The holder class creates the single instance on first access, through class initialization.
     */
    public static class SingletonHolder {
        public static final TypefaceHelper HOLDER_INSTANCE = new TypefaceHelper();
    }
}
