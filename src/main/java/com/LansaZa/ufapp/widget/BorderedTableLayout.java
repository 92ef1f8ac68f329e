/*
 * Draws a black stroke around each row that is a ViewGroup and vertical dividers between its
 * cells. init sets up the stroke, widens the padding so the outer strokes fit, and enables onDraw,
 * which on every pass reads the laid-out bounds of the rows and cells.
 */
package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;


/**
 * Класс, который прорисовывает границы элементов таблицы
 */
public class BorderedTableLayout extends TableLayout {

	//Paint для линий, которые надо отрисовать
    private Paint borderPaint;

	//толщина линии
    private int borderWidth;

    public BorderedTableLayout(Context context) {
        super(context);
        init();
    }

    /**
     * init runs after super, so padding from the XML attributes is already set and Math.max keeps
     * any larger value.
     */
    public BorderedTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	/**
	 * Метод для предварительной инициализации
	 */
    private void init(){
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.BLACK);
        // 2dp in pixels, cut by the int cast and raised to at least 1: density 1.5 gives 3px,
        // while density 0.375 gives 0.75, cut to 0, then raised to 1.
        borderWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        if(borderWidth < 1){
            borderWidth = 1;
        }
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // A stroke is centred on its edge, so half of it falls outside a row; padding of twice the
        // stroke width keeps it inside the table.
        int paddingLeft = Math.max(getPaddingLeft(), 2 * borderWidth);
        int paddingTop = Math.max(getPaddingTop(), 2 * borderWidth);
        int paddingRight = Math.max(getPaddingRight(), 2 * borderWidth);
        int paddingBottom = Math.max(getPaddingBottom(), 2 * borderWidth);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // ViewGroups skip onDraw by default; without this no line is drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
			
			//перебираем строки таблицы
            View v = getChildAt(i);
            if(v != null){
				
				//если строка является ViewGroup
                if(v instanceof ViewGroup){
                    ViewGroup viewGroup = (ViewGroup) v;
                    canvas.drawRect(viewGroup.getLeft(), viewGroup.getTop(), viewGroup.getRight(), viewGroup.getBottom(), borderPaint);
					
				//вертикальные линии между ячейками строки
				
                    for(int j = 0; j < viewGroup.getChildCount() - 1; j++){
                        View view = viewGroup.getChildAt(j);
                        if(view != null){
                            canvas.drawLine(viewGroup.getLeft() + view.getRight(), viewGroup.getTop(), viewGroup.getLeft() + view.getRight(), viewGroup.getBottom(), borderPaint);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void addView(View child) {
		//при добавлении вью вызываем перерисовку таблицы
		//для прорисовки границ элементов
        super.addView(child);
        invalidate();
    }

}
