package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.LansaZa.ufapp.R;

/**
 * Wraps a PopupWindow whose layout must contain views with the ids button and message.
 */
public class PopupWindowManager implements View.OnClickListener{

	//PopupWindow
    private PopupWindow window;

	//TextView в которое подставляем текст при отрисовке PopupWindow
    private TextView tvMessage;

	//поскольку нам PopupWindow может быть любой вариации, руководствуемся
	//только кнопкой на этом окне и соответственно
	//устанавливаем на него OnClickListener, чтобы можно было от куда
	//нибудь обработать нажатие
    public OnButtonClickListener onButtonClickListener;

	//разметка, которая находится в PopupWindow
    private ViewGroup rootView;

	//отступ по оси Y, чтобы поднять PopupWindow от нижнего края экрана
    private int yOffset = 0;

    public PopupWindowManager(Context context, int contentLayout){
		
		//инфлейтим разметку окна
        rootView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(contentLayout, null, false);
        // With focusable set to false, the popup does not take focus from the window under it.
        window = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		
		//ставим обработчик нажатий на кнопку с окна
        View btn = rootView.findViewById(R.id.button);
        btn.setOnClickListener(this);
		
		//сохраняем TextView для дальнейшего использования
        tvMessage = (TextView) rootView.findViewById(R.id.message);

		//подготавливаем величину отступа по оси Y
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The popup sits 55 dp above the bottom edge; at density 2 that is 110 px.
        yOffset = (int)(displayMetrics.density * 55f);
    }

    public void show(View root){
		//устанавливаем PopupWindow на экран как overlay
		//если не показывается в данный момент
        if(!window.isShowing()) {
            window.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        }
    }

    public void hide(){
		//скрываем PopupWindow
        window.dismiss();
    }

	/**
	 * Нажатие на кнопку в PopupWindow
	 * @param v
	 */
    @Override
    public void onClick(View v) {
		//если есть слушатель кнопки, вызываем его
        if(onButtonClickListener != null){
            onButtonClickListener.buttonClicked();
        }
    }

	/**
	 * Установить слушатель нажатий на кнопку в PopupWindow
	 * @param onButtonClickListener 
	 */
    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener){
        this.onButtonClickListener = onButtonClickListener;
    }

	/**
	 * Установить в PopupWindow сообщение
	 * @param message сообщение
	 */
    public void setMessage(String message){
        tvMessage.setText(message);
    }

	/**
	 * Слушатель нажатий на кнопку в PopupWindow
	 */
    public static interface OnButtonClickListener{
        public void buttonClicked();
    }
}
