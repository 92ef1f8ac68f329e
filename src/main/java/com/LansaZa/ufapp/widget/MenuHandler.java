package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.LansaZa.ufapp.R;

/**
 * Контейнер левого меню шириной в экран за вычетом отступа.
 * На все элементы меню ставится общий обработчик нажатий,
 * который передаёт нажатия внешнему слушателю.
 */
public class MenuHandler extends RelativeLayout implements View.OnClickListener{

    //величина отступа от края экрана, устанавливается через атрибуты
    private int marginFromScreenSize = 0;

    //переопределяемый OnClickListener
    private OnClickListener onClickListener;

    /**
     * No attributes are read, so the margin stays 0 and the menu is as wide as the screen.
     */
    public MenuHandler(Context context) {
        super(context);
    }

    public MenuHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
        getCustomAttrs(attrs);
    }

    public MenuHandler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getCustomAttrs(attrs);
    }

    /**
     * Метод вытаскивает из атрибутов значение величины отступа
     * @param attributeSet
     */
    private void getCustomAttrs(AttributeSet attributeSet){
        TypedArray arr = getContext().obtainStyledAttributes(attributeSet, R.styleable.MenuHandler);
        // If menuScreenMargin is not set, the margin is 0.
        marginFromScreenSize = arr.getDimensionPixelSize(R.styleable.MenuHandler_menuScreenMargin, 0);
        arr.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This is skipped in the layout editor, which may lack the menu views.
        if(!isInEditMode()) {
            //устанавливает обработчики нажатий на все элементы меню,
            //чтобы можно было перехватить нажатие
            ViewGroup menu = (ViewGroup) findViewById(R.id.drawerMenuParent);
            // Both views must be in the inflated layout; if one is missing, the call fails on
            // null.
            setClickListeners(menu);
            ViewGroup footer = (ViewGroup) findViewById(R.id.drawerMenuFooter);
            setClickListeners(footer);
        }
    }

    /**
     * The width is set whenever a parent gives the layout params: an include gives them before
     * onFinishInflate, a plain child element only after it.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if(!isInEditMode()) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            //ставим ширину по ширине экрана, минус величина отступа
            params.width = displayMetrics.widthPixels - marginFromScreenSize;
        }
        super.setLayoutParams(params);
    }

    /**
     * Рекурсивный метод для перебора всех вью детей
     * @param vg ViewGroup
     */
    private void setClickListeners(ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View v = vg.getChildAt(i);
            // Only leaf views get the listener; containers are searched recursively, so a
            // clickable ViewGroup never reports clicks.
            if(ViewGroup.class.isAssignableFrom(v.getClass())){
                setClickListeners((ViewGroup)v);
            }else{
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Переопределение сохраняет внешний слушатель, которому
     * передаются нажатия на элементы меню
     * @param l OnClickListener
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // This stores the listener without registering it on the container itself, so only menu
        // items forward clicks.
        onClickListener = l;
    }

    /**
     * Слушатель событий нажатия
     * Передаём нажатие внешнему слушателю, если он установлен
     * @param v
     */
    @Override
    public void onClick(View v) {
        if(onClickListener != null){
            onClickListener.onClick(v);
        }
    }
}
