package com.LansaZa.ufapp.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's image pager (ProductDescriptionView); it behaves as the support ViewPager.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * Used when the pager is created in code.
     */
    public ViewPager(Context context) {
        super(context);
    }

    /**
     * Used when the pager is inflated from a layout.
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
