/*
 * An EditText that takes its typeface and text size from XML attributes and switches them with the
 * app's font-size setting. applyParams reads a base font and style plus a size and font for each
 * of the three settings, and updateTextStyle applies the set chosen by
 * SPConstants.getCurrentFontSize, keeping what is already set when a value is missing. Only the
 * two attribute constructors read the attributes.
 */
package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.utils.FontSize;
import com.LansaZa.ufapp.utils.SPConstants;

/**
 * Класс для EditText, на который можно установить шрифт через указание пути к ресурсу шрифта
 * Любые другие методы вызываются как и раньше
 * Можно указать стиль текста
 */
public class TypeFaceEditText extends EditText implements TypeFaceView {

	//размер шрифта
    int fontSizeDefault;
    /**
     * Like fontSizeDefault, pixels from getDimensionPixelSize, with 0 when the attribute is
     * absent.
     */
    int fontSizeMedium;
    int fontSizeLarge;

	//стиль текста
    int textStyleFlag;

    //сами шрифты
    Typeface typefaceDefault;
    /**
     * Stays null unless its attribute names an asset font.
     */
    Typeface typefaceMedium;
    Typeface typefaceLarge;

    /**
     * With no AttributeSet, applyParams is not run: sizes stay 0, typefaces stay null, and
     * textStyleFlag stays 0.
     */
    public TypeFaceEditText(Context context) {
        super(context);
    }

    public TypeFaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyParams(context, attrs);
    }

    public TypeFaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyParams(context, attrs);
    }
	
	/**
	 * Изменяет параметры текста и применяет его на EditText
	 * @param attributeSet набор арибутов
	 */
    public void applyParams(Context context, AttributeSet attributeSet){
        if (!isInEditMode()) {
            // getContext() is used to read the attributes, while the context argument goes on to
            // updateTextStyle for the setting.
            final TypedArray arr = getContext().obtainStyledAttributes(attributeSet, R.styleable.TypeFaceEditText);
            try {
                String fontName = arr.getString(R.styleable.TypeFaceEditText_fontTypeface);
                if (fontName != null) {
                    Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                    // The style is read only together with fontTypeface; without it textStyleFlag
                    // keeps 0 (Typeface.NORMAL) for later setTypeface calls.
                    textStyleFlag = arr.getInt(R.styleable.TypeFaceEditText_fontTextStyle, Typeface.NORMAL);
                    setTypeface(myTypeface, textStyleFlag);
                }

                fontSizeDefault = arr.getDimensionPixelSize(R.styleable.TypeFaceEditText_fontSizeDefault, 0);
                fontSizeMedium = arr.getDimensionPixelSize(R.styleable.TypeFaceEditText_fontSizeMedium, 0);
                fontSizeLarge = arr.getDimensionPixelSize(R.styleable.TypeFaceEditText_fontSizeLarge, 0);

                if(arr.getString(R.styleable.TypeFaceEditText_fontTypefaceDefault) != null){
                    typefaceDefault = Typeface.createFromAsset(getContext().getAssets(), arr.getString(R.styleable.TypeFaceEditText_fontTypefaceDefault));
                }
                if(arr.getString(R.styleable.TypeFaceEditText_fontTypefaceMedium) != null){
                    typefaceMedium = Typeface.createFromAsset(getContext().getAssets(), arr.getString(R.styleable.TypeFaceEditText_fontTypefaceMedium));
                }
                if(arr.getString(R.styleable.TypeFaceEditText_fontTypefaceLarge) != null){
                    typefaceLarge = Typeface.createFromAsset(getContext().getAssets(), arr.getString(R.styleable.TypeFaceEditText_fontTypefaceLarge));
                }

                // Runs before recycle, using the fields just filled; a size-specific typeface
                // found here replaces the one set from fontTypeface.
                updateTextStyle(context);
            } finally {
                // In finally, so the TypedArray is recycled even when createFromAsset fails on a
                // missing asset.
                arr.recycle();
            }
        }
    }
	
	/**
	 * Метод для установки типа шрифта
	 */
    @Override
    public void updateTextStyle(Context context){
        FontSize fontSize = SPConstants.getCurrentFontSize(context);
        int textSize = 0;
        Typeface typeface = null;
        // Each case takes one size and one typeface together, e.g. LARGE with fontSizeLarge 24px
        // and typefaceLarge null sets 24px and leaves the font as it is.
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
            // The sizes are pixels, so unit PX stops the text from being scaled by density and
            // font scale a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if(typeface != null) {
            setTypeface(typeface, textStyleFlag);
        }
    }
	
	/**
	 * Получить размер шрифта с настройками по умолчанию
	 * @return размер шрифта
	 */
    @Override
    public int getTextSizeDefault(){
        return fontSizeDefault;
    }
	
	/**
	 * Получить размер шрифта с настройками средними
	 * @return размер шрифта
	 */
	@Override
    public int getTextSizeMedium(){
        return fontSizeMedium;
    }
	
	/**
	 * Получить размер шрифта с настройками большим
	 * @return размер шрифта
	 */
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
