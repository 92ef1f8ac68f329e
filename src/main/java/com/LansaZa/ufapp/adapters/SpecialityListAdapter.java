/*
 * Lists specialty names as single-choice rows. Each row is the inflated view cast to
 * TypeFaceCheckedTextView. getView sets the row's text, the default typeface and a colour state
 * list parsed from an XML resource on every call. setSpecialities swaps in a new list and
 * invalidates the views built from the old one.
 */
package com.LansaZa.ufapp.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.widget.TypeFaceCheckedTextView;

import java.util.List;

public class SpecialityListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<String> specialities;
    Context context;

    public SpecialityListAdapter(Context context, List<String> specialities) {
        this.specialities = specialities;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    public void setSpecialities(List<String> specialities) {
        this.specialities = specialities;
        // notifyDataSetInvalidated tells attached views the old data is no longer valid, rather
        // than only that it changed.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return specialities.size();
    }

    @Override
    public Object getItem(int position) {
        return specialities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = layoutInflater.inflate(R.layout.select_dialog_singlechoice, parent, false);
            ((TypeFaceCheckedTextView) v).setText(specialities.get(position));
        }

        TypeFaceCheckedTextView tfctv = (TypeFaceCheckedTextView) v;
        tfctv.setText(specialities.get(position));
        tfctv.setTypeface(Typeface.DEFAULT);

        // The selector is parsed again on each call. Any parse exception is swallowed, leaving the
        // row's current text colour, and the parser is closed after the try in either case.
        XmlResourceParser xrp = context.getResources().getXml(R.drawable.selector_mediacal_speciality_item);
        try {
            ColorStateList csl = ColorStateList.createFromXml(context.getResources(), xrp);
            tfctv.setTextColor(csl);
        } catch (Exception e) {
        }
        xrp.close();

        return v;
    }
}
