package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Lays out indicator views in centred horizontal lines inside one vertical container, with at most
 * oneLineItemCount views per line once that count is set.
 */
public class IndicatorContainer extends LinearLayout {

	/**
	 * Количество элементов в строке
	 * Необходимо для разбиения IndicatorView на строки
	 */
	private int oneLineItemCount = -1;

	/**
	 * Проинициализированная LinearLayout, которая используется как
	 * container, в который добавлются линии с Indicator CustomButton
	 */
	private LinearLayout container;

	/**
	 * Внутренний listener, который не может быть переопределен
	 */
	private OnClickListener onClickListenerInternal;

	/**
	 * Внешний listener, который устанавливается с помощью setOnClickListener()
	 */
	private OnClickListener onClickListenerExternal;

	/**
	 * Последний выбранный Индикатор
	 */
	private int lastSelected = -1;

	/**
	 * Верхний отступ для Индикаторов на каждой строке
	 */
	private int marginTop = 0;

	/**
	 * Конструктор для коннструкторов
	 *
	 * @param context
	 */
	public IndicatorContainer(Context context
	) {
		super(context);
		init();
	}

	/**
	 * Конструктор для XML
	 *
	 * @param attrs данные в xml
	 */
	public IndicatorContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndicatorContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/**
	 * Метод для инициализации контейнера, установки listener и добавления первой линии
	 */
	private void init() {
		container = new LinearLayout(getContext());
		container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setOrientation(VERTICAL);
		onClickListenerInternal = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks from every indicator go through this one listener, so a listener set
				// later still receives them.
				if (onClickListenerExternal != null) {
					onClickListenerExternal.onClick(v);
				}
			}
		};
		addView(container);
		addLine();
	}

	/**
	 * Метод для добавления в main LinearLayout новой линии
	 */
	private void addLine() {
		LinearLayout newLine = new LinearLayout(getContext());
		newLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) newLine.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
		((LayoutParams) newLine.getLayoutParams()).setMargins(0, marginTop, 0, 0);
		newLine.setOrientation(HORIZONTAL);
		newLine.setGravity(Gravity.CENTER_HORIZONTAL);
		container.addView(newLine);
	}

	/**
	 * Метод для добавления Indicatoe
	 *
	 * @param cb
	 */
	public void addItem(View cb) {
		// While the per-line count is -1, every item goes into the first line with no wrapping.
		if (oneLineItemCount != -1) {
			int count = getIndicatorsCount();
			// A new line starts when the current total is an exact multiple of the per-line count;
			// with 4 per line, the 5th item opens line 2.
			if(count % oneLineItemCount == 0 && count != 0){
				addLine();
			}

			((LinearLayout) container.getChildAt(container.getChildCount() - 1)).addView(cb);
		}else{
			((LinearLayout) container.getChildAt(0)).addView(cb);
		}
		cb.setOnClickListener(onClickListenerInternal);
	}

	/**
	 * Метод для удаления Indicator
	 *
	 * @param position позиция Indicator который подлежит удалению
	 */
	public void deleteItem(int position) {
		// Position maps to a line and a slot; with 4 per line, position 6 is line 1, slot 2. The
		// per-line count must already be set, since -1 gives the wrong slot and 0 makes the
		// remainder throw.
		final int oldLineIndex = (int) Math.floor((double) position / oneLineItemCount);
		final int checkedIndicatorIndex = position % oneLineItemCount;
		LinearLayout child1 = (LinearLayout) container.getChildAt(oldLineIndex);
		child1.removeViewAt(checkedIndicatorIndex);
		// The selection goes with its view, and a later selected view moves one place down.
		if (position == lastSelected) {
			lastSelected = -1;
		} else if (position < lastSelected) {
			lastSelected--;
		}
		if (oldLineIndex + 1 != container.getChildCount()) {
			// The first view of each later line moves up to the end of the previous line, so every
			// line stays full except the last.
			for (int i = oldLineIndex + 1; i < container.getChildCount(); i++) {
				View child = ((LinearLayout) container.getChildAt(i)).getChildAt(0);
				((LinearLayout) container.getChildAt(i)).removeView(child);
				((LinearLayout) container.getChildAt(i - 1)).addView(child);
			}
		}
		checkForEmptyLines();
	}

	/**
	 * Метод для выбора Indicatoe
	 *
	 * @param indicator Indicatoe который необходимо выбрать
	 */
	public void setSelectedItem(int indicator) {
		if (lastSelected != -1) {
			// The earlier selection is cleared by the same line and slot mapping; this assumes the
			// per-line count has not changed since it was selected.
			int oldLineIndex = (int) ((float) lastSelected / oneLineItemCount);
			int oldCheckedIndicatorIndex = lastSelected % oneLineItemCount;
			((LinearLayout) container.getChildAt(oldLineIndex)).getChildAt(oldCheckedIndicatorIndex).setSelected(false);
		}
		int lineIndex = (int) Math.floor((double) indicator / oneLineItemCount);
		// Nothing is selected when the target line is empty, and lastSelected then keeps its old
		// value.
		if(((LinearLayout)container.getChildAt(lineIndex)).getChildCount() > 0){
			int checkedIndicatorIndex = indicator % oneLineItemCount;
			((LinearLayout) container.getChildAt(lineIndex)).getChildAt(checkedIndicatorIndex).setSelected(true);
			lastSelected = indicator;
		}
	}

	/**
	 * Задаем количество Indicatoe на одной линии
	 *
	 * @param count количество
	 */
	public void setOneLineItemCount(int count) {
		oneLineItemCount = count;
	}

	/**
	 * Рассчитываем количество Indicatoe на одной линии на основе необходимой ширины
	 * @param parentWidth ширина родительской вью
	 * @param itemWidth ширина Indicatoe
	 */
	public void calcOneLineItemCount(int parentWidth, float itemWidth) {
		// Integer truncation: with 1000 px of width inside the padding and 120 px items, 8 items
		// fit per line.
		int newOneLineItemCount = (int) ((parentWidth - getPaddingLeft() - getPaddingRight()) / itemWidth);
		int oldOneLineItemCount = oneLineItemCount;
		oneLineItemCount = newOneLineItemCount;

		// On the first calculation items are not moved; only the count is stored.
		if (oldOneLineItemCount == -1) {
		}else if(newOneLineItemCount > oldOneLineItemCount){
			// The loop goes from the first line forward, filling each line from the start of the
			// lines below it in turn, so every line but the last ends up full.
			for(int i = 0; i < container.getChildCount() - 1; i++){
				LinearLayout child = (LinearLayout) container.getChildAt(i);
				for(int k = i + 1; k < container.getChildCount() && child.getChildCount() != newOneLineItemCount; k++){
					LinearLayout child2 = (LinearLayout) container.getChildAt(k);
					int spaceForCB = newOneLineItemCount - child.getChildCount();
					if(spaceForCB > child2.getChildCount()){
						spaceForCB = child2.getChildCount();
					}
					for(int j = spaceForCB; j != 0; j--){
						View temp = child2.getChildAt(0);
						child2.removeViewAt(0);
						child.addView(temp);
					}
				}
			}
		}else if(newOneLineItemCount < oldOneLineItemCount){
			// The loop goes forward, pushing each line's extra views to the front of the next
			// line, so order is kept.
			for(int i = 0; i < container.getChildCount() - 1; i++){
				LinearLayout child = (LinearLayout) container.getChildAt(i);
				LinearLayout child2 = (LinearLayout) container.getChildAt(i + 1);
				if(child.getChildCount() != newOneLineItemCount){
					int spaceForRemove = child.getChildCount() - newOneLineItemCount;
					for(int j = spaceForRemove; j != 0; j--){
						View temp = child.getChildAt(child.getChildCount() - 1);
						child.removeViewAt(child.getChildCount() - 1);
						child2.addView(temp, 0);
					}
				}
			}
			LinearLayout child = (LinearLayout) container.getChildAt(container.getChildCount() - 1);
			if(child.getChildCount() > newOneLineItemCount){
				int j = container.getChildCount() - 1;
				// Extra lines for the overflow in the last line; 10 items with 4 per line need
				// ceil(6/4) = 2 more lines.
				int linesCount = (int) Math.ceil((float) (child.getChildCount() - newOneLineItemCount) / newOneLineItemCount);
				for(int i = 0; i < linesCount; i++){
					addLine();
				}
				for(int i = j; i < container.getChildCount() - 1; i++){
					LinearLayout child1 = (LinearLayout) container.getChildAt(i);
					LinearLayout child2 = (LinearLayout) container.getChildAt(i + 1);
					if(child1.getChildCount() != newOneLineItemCount){
						int spaceForRemove = child1.getChildCount() - newOneLineItemCount;
						for(int k = spaceForRemove; k != 0; k--){
							View temp = child1.getChildAt(child1.getChildCount() - 1);
							child1.removeViewAt(child1.getChildCount() - 1);
							child2.addView(temp, 0);
						}
					}
				}

			}
		}
		checkForEmptyLines();
	}

	/**
	 * Возвращает общее количество Indicatoe
	 *
	 * @return total count
	 */
	public int getIndicatorsCount() {
		int count = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			count += ((LinearLayout) container.getChildAt(i)).getChildCount();
		}
		return count;
	}

	/**
	 * Удаляет линию, если в ней нет Indicatoe
	 */
	private void checkForEmptyLines(){
		// The first line is never removed when it is the only one, so addItem always has a line to
		// add to.
		if (container.getChildCount() != 1) {
			for (int i = 0; i < container.getChildCount(); i++) {
				LinearLayout child = (LinearLayout) container.getChildAt(i);
				if (child.getChildCount() == 0) {
					// Removing a line shifts the lines after it down by one, so the index steps
					// back to check the line that moved into this place.
					container.removeView(child);
					i--;
				}
			}
		}
	}

	/**
	 * Задает верхний отступ для каждой линии
	 * @param margin
	 */
	public void setMarginTop(int margin){
		marginTop = margin;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		onClickListenerExternal = l;
	}

	public void clearAll(){
		// After clearing, nothing is selected and one empty line is created again, as the code
		// needs at least one line.
		container.removeAllViews();
		lastSelected = -1;
		addLine();
	}
}
