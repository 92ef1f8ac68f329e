/*
 * Shared base for the catalog adapters. The constructor stores the context and card list, builds a
 * LayoutInflater and reads the screen width in pixels once. Subclasses use that width to scale
 * item sizes against a fixed design width, and use dp2px to turn dp into pixels.
 */
package com.LansaZa.ufapp.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.LansaZa.ufapp.pojo.MedicineCard;

import java.util.Collection;
import java.util.List;

public abstract class CatalogAdapterBase extends BaseAdapter {

    /**
     * Reference width that item sizes are scaled against: size = displayWidth * units /
     * designWidth.
     */
    protected static final int designWidth = 768;
    final protected int displayWidth;
    protected Context context;
    protected LayoutInflater layoutInflater;
    protected List<MedicineCard> mcList;
    protected Collection<MedicineCard> mcCollection;
    protected Collection<MedicineCard> draftMcCollection;

    public CatalogAdapterBase(Context c, List<MedicineCard> data) {
        this.context = c;
        this.mcList = data;
        layoutInflater = LayoutInflater.from(c);
        // Read only once at construction, so a later change of screen width is not seen by this
        // adapter.
        displayWidth = c.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Dp value in pixels
     *
     * @param dp value of dp
     * @return value of pixels
     */
    protected int dp2px(float dp) {
        // 0.5f for round
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics()) + 0.5f);
    }

    /**
     * Empty hook; subclasses may release their resources here.
     */
    public void recycle() {
    }

}
