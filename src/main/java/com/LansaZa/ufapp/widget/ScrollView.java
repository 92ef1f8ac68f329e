package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Scroll view that passes each scroll change on to a ScrollListener.
 */
public class ScrollView extends android.widget.ScrollView {

    private ScrollListener scrollListener;

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first, so getScrollY already returns t when the listener runs.
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener, changes are not passed on.
        if (scrollListener != null)
            scrollListener.onScrollChanged(l, t, oldl, oldt);
    }

    public interface ScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
