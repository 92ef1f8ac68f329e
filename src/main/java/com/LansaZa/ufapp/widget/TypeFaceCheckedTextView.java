/*
 * A CheckedTextView whose typeface and text size follow the app's font-size setting. The attribute
 * constructors call applyParams, which loads a base typeface plus per-size sizes and asset fonts
 * into fields, then calls updateTextStyle to pick the set that matches
 * SPConstants.getCurrentFontSize. updateTextStyle is public, so it can be called again after the
 * setting changes.
 */
package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckedTextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.utils.FontSize;
import com.LansaZa.ufapp.utils.SPConstants;

/**
 * Uses the same attribute handling as TypeFaceEditText, with the TypeFaceCheckedTextView styleable.
 */
public class TypeFaceCheckedTextView extends CheckedTextView implements TypeFaceView {

    /**
     * Sizes in pixels from getDimensionPixelSize; 0 means the attribute was absent, and
     * updateTextStyle then keeps the current size.
     */
    int fontSizeDefault;
    int fontSizeMedium;
    int fontSizeLarge;

    /**
     * Style passed with every setTypeface call; it is read only when fontTypeface is given,
     * otherwise it stays 0, the value of Typeface.NORMAL.
     */
    int textStyleFlag;

    /**
     * null when the matching attribute is absent, so updateTextStyle keeps whatever typeface is
     * already set.
     */
    Typeface typefaceDefault;
    Typeface typefaceMedium;
    Typeface typefaceLarge;

    /**
     * No attributes are read here, so all sizes stay 0, the typefaces stay null, and
     * updateTextStyle changes nothing.
     */
    public TypeFaceCheckedTextView(Context context) {
        super(context);
    }

    public TypeFaceCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyParams(context, attrs);
    }

    public TypeFaceCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyParams(context, attrs);
    }

    public void applyParams(Context context, AttributeSet attributeSet){
        // In the layout editor no attributes are read, so no asset fonts are loaded there.
        if (!isInEditMode()) {
            final TypedArray arr = getContext().obtainStyledAttributes(attributeSet, R.styleable.TypeFaceCheckedTextView);
            try {
                String fontName = arr.getString(R.styleable.TypeFaceCheckedTextView_fontTypeface);
                if (fontName != null) {
                    Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                    textStyleFlag = arr.getInt(R.styleable.TypeFaceCheckedTextView_fontTextStyle, Typeface.NORMAL);
                    setTypeface(myTypeface, textStyleFlag);
                }

                fontSizeDefault = arr.getDimensionPixelSize(R.styleable.TypeFaceCheckedTextView_fontSizeDefault, 0);
                fontSizeMedium = arr.getDimensionPixelSize(R.styleable.TypeFaceCheckedTextView_fontSizeMedium, 0);
                fontSizeLarge = arr.getDimensionPixelSize(R.styleable.TypeFaceCheckedTextView_fontSizeLarge, 0);

                if(arr.getString(R.styleable.TypeFaceCheckedTextView_fontTypefaceDefault) != null){
                    typefaceDefault = Typeface.createFromAsset(getContext().getAssets(), arr.getString(R.styleable.TypeFaceCheckedTextView_fontTypefaceDefault));
                }
                if(arr.getString(R.styleable.TypeFaceCheckedTextView_fontTypefaceMedium) != null){
                    typefaceMedium = Typeface.createFromAsset(getContext().getAssets(), arr.getString(R.styleable.TypeFaceCheckedTextView_fontTypefaceMedium));
                }
                if(arr.getString(R.styleable.TypeFaceCheckedTextView_fontTypefaceLarge) != null){
                    typefaceLarge = Typeface.createFromAsset(getContext().getAssets(), arr.getString(R.styleable.TypeFaceCheckedTextView_fontTypefaceLarge));
                }

                // The per-size values are applied at once and override the base typeface: with
                // setting MEDIUM, fontSizeMedium 18px and no fontTypefaceMedium, the text gets
                // 18px and keeps the fontTypeface font.
                updateTextStyle(context);
            } finally {
                // recycle sits in finally, so the TypedArray is returned even if createFromAsset
                // throws for a missing font.
                arr.recycle();
            }
        }
    }

    @Override
    public void updateTextStyle(Context context){
        FontSize fontSize = SPConstants.getCurrentFontSize(context);
        int textSize = 0;
        Typeface typeface = null;
        switch (fontSize){
            case DEFAULT:
                textSize = getTextSizeDefault();
                typeface = getTypefaceDefault();
                break;
            case MEDIUM:
                textSize = getTextSizeMedium();
                typeface = getTypefaceMedium();
                break;
            case LARGE:
                textSize = getTextSizeLarge();
                typeface = getTypefaceLarge();
                break;
        }

        if(textSize != 0) {
            // COMPLEX_UNIT_PX because the stored sizes are already pixels; the plain
            // setTextSize(float) would treat them as sp and scale them again.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if(typeface != null) {
            setTypeface(typeface, textStyleFlag);
        }
    }

    @Override
    public int getTextSizeDefault(){
        return fontSizeDefault;
    }

    @Override
    public int getTextSizeMedium(){
        return fontSizeMedium;
    }

    @Override
    public int getTextSizeLarge(){
        return fontSizeLarge;
    }

    @Override
    public Typeface getTypefaceDefault() {
        return typefaceDefault;
    }

    @Override
    public Typeface getTypefaceMedium() {
        return typefaceMedium;
    }

    @Override
    public Typeface getTypefaceLarge() {
        return typefaceLarge;
    }
}
