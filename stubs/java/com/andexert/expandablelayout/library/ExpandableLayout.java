/*
 * Small stand-in for com.andexert.expandablelayout.library.ExpandableLayout, written from this
 * app's calls (view/ProductDescriptionView). No served version of the library has the called API
 * (setHeader(View, int), setContent(View) and a public collapse(View)).
 */
package com.andexert.expandablelayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A header above a content part that is hidden at first. A tap on the header shows or hides the
 * content; the header's arrow view is rotated 180 degrees while the content is shown. State
 * changes are immediate, so isOpened() is right as soon as show, hide or collapse returns.
 */
public class ExpandableLayout extends LinearLayout {

    private FrameLayout headerLayout;
    private FrameLayout contentLayout;
    private View arrow;
    private Boolean isOpened = false;

    public ExpandableLayout(Context context) {
        super(context);
        init();
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        headerLayout = new FrameLayout(getContext());
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentLayout = new FrameLayout(getContext());
        contentLayout.setVisibility(GONE);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        headerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpened)
                    hide();
                else
                    show();
            }
        });
    }

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Adds the header view. The child of the header with id arrowId is the arrow that shows the
     * open state.
     */
    public void setHeader(View header, int arrowId) {
        headerLayout.addView(header);
        arrow = header.findViewById(arrowId);
        updateArrow();
    }

    public void setContent(View content) {
        contentLayout.addView(content);
    }

    public Boolean isOpened() {
        return isOpened;
    }

    public void show() {
        contentLayout.setVisibility(VISIBLE);
        isOpened = true;
        updateArrow();
    }

    public void hide() {
        collapse(contentLayout);
    }

    /**
     * Hides the given view, normally the content layout, and marks the layout closed.
     */
    public void collapse(View view) {
        view.setVisibility(GONE);
        isOpened = false;
        updateArrow();
    }

    private void updateArrow() {
        if (arrow != null)
            arrow.setRotation(isOpened ? 180 : 0);
    }
}
