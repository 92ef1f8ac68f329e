/*
 * Contract for views that hold default, medium and large sizes and fonts, and re-apply the current
 * level's pair through updateTextStyle.
 */
package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.graphics.Typeface;

public interface TypeFaceView {
    void updateTextStyle(Context context);
    int getTextSizeDefault();
    int getTextSizeMedium();
    int getTextSizeLarge();
    Typeface getTypefaceDefault();
    Typeface getTypefaceMedium();
    Typeface getTypefaceLarge();
}
