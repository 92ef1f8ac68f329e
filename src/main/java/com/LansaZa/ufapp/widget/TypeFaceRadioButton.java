/*
 * Radio button that reads three pixel text sizes, three asset fonts and a style flag from its XML
 * attributes when inflated. It keeps them in fields and applies the size and font for the level
 * returned by SPConstants.getCurrentFontSize. applyParams fills the fields and then calls
 * updateTextStyle, which can be called again later to re-apply them. The getters expose the fields
 * through TypeFaceView. A level whose size is 0 or whose font is null leaves the current size or
 * font unchanged.
 */
package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.utils.FontSize;
import com.LansaZa.ufapp.utils.SPConstants;

public class TypeFaceRadioButton extends AppCompatRadioButton implements TypeFaceView {

    /**
     * Each font is loaded from assets and stays null when its attribute is absent, which
     * updateTextStyle treats as keeping the current font.
     */
    Typeface typefaceDefault;
    Typeface typefaceMedium;
    Typeface typefaceLarge;
    /**
     * Sizes are in pixels, or 0 when unset, because getDimensionPixelSize has already converted
     * them; for example, 16sp at a scaled density of 2.0 gives 32.
     */
    int fontSizeDefault;
    int fontSizeMedium;
    int fontSizeLarge;
    /**
     * Style bits passed with every setTypeface call; they default to Typeface.NORMAL.
     */
    int textStyleFlag;

    /**
     * Without an AttributeSet, applyParams never runs, so every field stays null or 0 and
     * updateTextStyle changes nothing.
     */
    public TypeFaceRadioButton(Context context) {
        super(context);
    }

    public TypeFaceRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyParams(context, attrs);
    }

    public TypeFaceRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyParams(context, attrs);
    }

    public void applyParams(Context context, AttributeSet attributeSet) {
        // In the layout editor preview, no attributes are read and no fonts are loaded, so the
        // button shows its inherited size and font.
        if (!isInEditMode()) {
            // Reuses the TypeFaceTextView styleable but reads other font attributes than that class
            // does: here fontTypeface, fontTypefaceLarge and fontTypefaceDefault are the
            // default, medium and large fonts.
            final TypedArray attrArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.TypeFaceTextView);
            try {
                textStyleFlag = attrArray.getInt(R.styleable.TypeFaceTextView_fontTextStyle, Typeface.NORMAL);
                fontSizeDefault = attrArray.getDimensionPixelSize(R.styleable.TypeFaceTextView_fontSizeDefault, 0);
                fontSizeMedium = attrArray.getDimensionPixelSize(R.styleable.TypeFaceTextView_fontSizeMedium, 0);
                fontSizeLarge = attrArray.getDimensionPixelSize(R.styleable.TypeFaceTextView_fontSizeLarge, 0);
                if (attrArray.getString(R.styleable.TypeFaceTextView_fontTypeface) != null) {
                    typefaceDefault = Typeface.createFromAsset(getContext().getAssets(), attrArray.getString(R.styleable.TypeFaceTextView_fontTypeface)); // Font path
                }
                if (attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceLarge) != null) {
                    typefaceMedium = Typeface.createFromAsset(getContext().getAssets(), attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceLarge)); // Font path
                }
                if (attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceDefault) != null) {
                    typefaceLarge = Typeface.createFromAsset(getContext().getAssets(), attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceDefault)); // Font path
                }
                // Runs only after every field is set, because it reads them back through the
                // getters.
                updateTextStyle(context);
            } finally {
                // Recycling in finally returns the TypedArray even when createFromAsset throws for
                // a font file that cannot be found.
                attrArray.recycle();
            }
        }
    }

    @Override
    public void updateTextStyle(Context context) {
        FontSize fontSize = SPConstants.getCurrentFontSize(context);
        int textSize = 0;
        Typeface typeface = null;
        // The level is read again on each call, so a later call after the stored level changes
        // switches the pair; for example, LARGE with fontSizeLarge 40 and typefaceLarge null sets
        // 40 px and keeps the current font.
        switch (fontSize) {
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
        if (textSize != 0) {
            // The pixel unit is used because the sizes are already pixels; the default sp unit
            // would scale them a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (typeface != null) {
            setTypeface(typeface, textStyleFlag);
        }
    }

    @Override
    public int getTextSizeDefault() {
        return fontSizeDefault;
    }

    @Override
    public int getTextSizeMedium() {
        return fontSizeMedium;
    }

    @Override
    public int getTextSizeLarge() {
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
