/*
 * Text view that applies a base asset font from fontTypeface when inflated, then reads three pixel
 * sizes and three per-level asset fonts. It applies the pair that matches
 * SPConstants.getCurrentFontSize. Unlike TypeFaceRadioButton, it does not implement TypeFaceView,
 * and updateTextStyle reads the fields directly. A level with size 0 or no font keeps the
 * inherited size or the base font, and updateTextStyle can be re-run later from the stored fields.
 */
package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.utils.FontSize;
import com.LansaZa.ufapp.utils.SPConstants;

public class TypeFaceTextView extends TextView {

    Typeface typefaceDefault;
    Typeface typefaceMedium;
    Typeface typefaceLarge;
    int fontSizeDefault;
    int fontSizeMedium;
    int fontSizeLarge;
    /**
     * Read only when fontTypeface is present; otherwise it stays 0, which is Typeface.NORMAL, for
     * the per-level setTypeface calls.
     */
    int textStyleFlag;

    /**
     * This constructor skips applyParams, so no base font is set and every level field stays null
     * or 0.
     */
    public TypeFaceTextView(Context context) {
        super(context);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyParams(context, attrs);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyParams(context, attrs);
    }

    public void applyParams(Context context, AttributeSet attributeSet) {
        if (!isInEditMode()) {
            // Same styleable as TypeFaceRadioButton, but the per-level fonts come from other
            // attributes here, with fontTypeface as a base font.
            final TypedArray attrArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.TypeFaceTextView);
            try {
                // 设置TypeFace
                String textTypeface = attrArray.getString(R.styleable.TypeFaceTextView_fontTypeface);
                if (textTypeface != null) {
                    Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), textTypeface); // Font path
                    textStyleFlag = attrArray.getInt(R.styleable.TypeFaceTextView_fontTextStyle, Typeface.NORMAL);
                    // Applied at once so the base font shows even when the current level has no
                    // font of its own; a level font set by updateTextStyle then replaces it.
                    setTypeface(typeFace, textStyleFlag);
                }
                fontSizeDefault = attrArray.getDimensionPixelSize(R.styleable.TypeFaceTextView_fontSizeDefault, 0);
                fontSizeMedium = attrArray.getDimensionPixelSize(R.styleable.TypeFaceTextView_fontSizeMedium, 0);
                fontSizeLarge = attrArray.getDimensionPixelSize(R.styleable.TypeFaceTextView_fontSizeLarge, 0);
                if (attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceDefault) != null) {
                    typefaceDefault = Typeface.createFromAsset(getContext().getAssets(), attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceDefault)); // Font path
                }
                if (attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceMedium) != null) {
                    typefaceMedium = Typeface.createFromAsset(getContext().getAssets(), attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceMedium)); // Font path
                }
                if (attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceLarge) != null) {
                    typefaceLarge = Typeface.createFromAsset(getContext().getAssets(), attrArray.getString(R.styleable.TypeFaceTextView_fontTypefaceLarge)); // Font path
                }
                // Must come after the sizes and level fonts above are read, since it uses only
                // those fields.
                updateTextStyle(context);
            } finally {
                // Recycling in finally returns the TypedArray even if loading a font throws.
                attrArray.recycle();
            }
        }
    }

    public void updateTextStyle(Context context) {
        FontSize fontSize = SPConstants.getCurrentFontSize(context);
        int textSize = 0;
        Typeface typeface = null;
        // For example, MEDIUM with fontSizeMedium 0 and a loaded typefaceMedium keeps the current
        // size and swaps only the font.
        switch (fontSize) {
            case DEFAULT:
                textSize = fontSizeDefault;
                typeface = typefaceDefault;
                break;
            case MEDIUM:
                textSize = fontSizeMedium;
                typeface = typefaceMedium;
                break;
            case LARGE:
                textSize = fontSizeLarge;
                typeface = typefaceLarge;
                break;
        }
        if (textSize != 0) {
            // Pixel units are used because getDimensionPixelSize already scaled the sizes.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (typeface != null) {
            setTypeface(typeface, textStyleFlag);
        }
    }
}
