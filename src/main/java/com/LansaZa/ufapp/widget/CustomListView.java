package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * List view that knows the direction of its last scroll. "Down" means toward later items: the
 * first visible position grows, or the first row moves up.
 *
 * <p>AbsListView calls onScrollChanged (with dummy arguments) right after the
 * OnScrollListener.onScroll of the same scroll step, so the position recorded there is the one
 * before the step that onScroll reports. isScrollingDown compares the current position with it
 * and so gives the direction of that step while onScroll runs.</p>
 */
public class CustomListView extends ListView {

    /** First visible position and top of its row, recorded in onScrollChanged */
    private int lastFirstVisiblePosition;
    private int lastFirstChildTop;
    /** Direction of the last step that actually moved the list */
    private boolean scrollingDown;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollingDown() {
        int difference = compareWithRecorded();
        // 0 means nothing moved since the last record, so the direction of the last real move is
        // kept.
        if (difference == 0)
            return scrollingDown;
        return difference > 0;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        int difference = compareWithRecorded();
        if (difference != 0)
            scrollingDown = difference > 0;

        // Recorded after comparing, so the next comparison measures the next step only.
        lastFirstVisiblePosition = getFirstVisiblePosition();
        lastFirstChildTop = getFirstChildTop();
    }

    /**
     * Positive when the list has moved down since the last record, negative when up, 0 when it has
     * not moved.
     */
    private int compareWithRecorded() {
        int firstVisiblePosition = getFirstVisiblePosition();
        if (firstVisiblePosition != lastFirstVisiblePosition)
            return firstVisiblePosition > lastFirstVisiblePosition ? 1 : -1;

        int firstChildTop = getFirstChildTop();
        if (firstChildTop != lastFirstChildTop)
            return firstChildTop < lastFirstChildTop ? 1 : -1;

        return 0;
    }

    private int getFirstChildTop() {
        View firstChild = getChildAt(0);
        // With no children the top counts as 0, so an empty list never reports movement from its
        // top.
        return firstChild != null ? firstChild.getTop() : 0;
    }
}
