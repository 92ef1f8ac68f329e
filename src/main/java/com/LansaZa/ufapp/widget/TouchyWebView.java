package com.LansaZa.ufapp.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * Web view that keeps its parents, such as the ScrollView of ContactsView, from taking over its
 * touches, so a map inside it can be panned.
 */
public class TouchyWebView extends WebView {

    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lint asks for performClick alongside onTouchEvent; this override adds no click handling of
     * its own, so it has nothing to call.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The request lasts for the current gesture only; it is made again on every event, the
        // first being ACTION_DOWN, before the parent gets a chance to intercept a move.
        ViewParent parent = getParent();
        // getParent() is null while the view is detached, and then there is no parent to hold off.
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(true);
        // The web view still handles every event itself; the request only decides who may take the
        // gesture.
        return super.onTouchEvent(event);
    }
}
