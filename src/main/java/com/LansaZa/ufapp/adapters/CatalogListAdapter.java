/*
 * Shows the catalog as a sectioned list. calculateItemsPositions builds, once in the constructor,
 * a map from list position to either a header String or a MedicineCard, and every adapter method
 * reads only that map. Headers are a drafts header or an upper-cased first letter. getView
 * inflates one of two layouts by the entry's type, and it swaps layouts when a recycled view has
 * the wrong type. Only card rows are enabled.
 */
package com.LansaZa.ufapp.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;

public class CatalogListAdapter extends CatalogAdapterBase {

    /**
     * Stays 0 until getView inflates a header row on the fresh-view path; getHeaderHeight exposes
     * it.
     */
    private int headerHeight;
    /**
     * Keys run from 0 up to the number of cards plus headers; getCount is its size, and getItem
     * returns whatever entry is stored there.
     */
    private final HashMap<Integer, Object> itemsPositions;

    public CatalogListAdapter(Context c, List<MedicineCard> data) {
        super(c, data);
        headerHeight = 0;
        itemsPositions = calculateItemsPositions(data);
    }

    /**
     * Вычисляет положение строк заголовка в списке
     * @param data - преобразуемый список
     * @return - HashMap вида <int позиция в списке, Object (String или MedicineCard)>
     */
    private HashMap<Integer,Object> calculateItemsPositions(List<MedicineCard> data ){

        // Each row's position is its card index plus the number of headers put in before it.
        HashMap<Integer,Object> hm = new HashMap<>();

        String previousGroupHeader = "";
        int groupCount = 0;
        for ( int i = 0 ; i < data.size() ; i++){
            // Throws if a title is empty, because charAt(0) needs at least one character.
            char firstTitleLetter = (Character.toUpperCase(data.get(i).getTitle().charAt(0)));
            MedicineCard item = data.get(i);

            // A draft card sets the drafts text as the current group even when no drafts header is
            // added, so the next non-draft card always starts a new letter group.
            if (item.isDraft()) {
                previousGroupHeader = this.context.getResources().getString(R.string.catalog_list_drafts_group_header);
                if (groupCount == 0) { //помещаем только первую разновидность
                    hm.put(groupCount + i, previousGroupHeader);
                    groupCount++;
                }
            } else if (! Character.toString(firstTitleLetter).contentEquals(previousGroupHeader)){
                previousGroupHeader = Character.toString(firstTitleLetter);
                // A new letter header is added only when the upper-cased first letter differs from
                // the previous group, so input sorted by title gives one header per letter.
                hm.put(groupCount + i ,  Character.toString(firstTitleLetter));
                groupCount++;
            }

            // Trace: draft "Ab", draft "Ac", then "Bx" gives the drafts header at 0, Ab at 1, Ac
            // at 2, header "B" at 3 and Bx at 4.
            hm.put(groupCount + i , item );
        }

        return hm;
    }

    @Override
    public Object getItem(int position) {
            return itemsPositions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return itemsPositions.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not clickable; only card rows are.
        return itemsPositions.get(position) instanceof MedicineCard;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and type 1 is a card, matching the two types declared in
        // getViewTypeCount.
        return itemsPositions.get(position) instanceof String ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder vh;

        if (v == null) {
            //тип 1, строка заголовка
            if (itemsPositions.get(position) instanceof String) {

                v = layoutInflater.inflate(R.layout.catalog_list_view_letter_item,
                        parent, false);

                TextView letterView = (TextView)v.findViewById(R.id.catalogListViewLetter);
                letterView.setText( itemsPositions.get(position).toString());

                // Taken from the letter view at inflation time; only this fresh-view path updates
                // it.
                headerHeight =letterView.getMeasuredHeightAndState();

                v.setId(position);

                return v;
            } else { // тип 2, строка со значением препарата

                v = layoutInflater.inflate(R.layout.catalog_list_view_item,
                        parent, false);

                vh = new ViewHolder(v);
                v.setTag(vh);
            }

        } else {
            // Header views are never tagged, so a null tag marks a recycled header view.
            vh = (ViewHolder) v.getTag();
            if (vh == null) { //если ранее tag === заголовок
                // A recycled header view cannot show a card, so a card layout is inflated in its
                // place.
                if (itemsPositions.get(position) instanceof MedicineCard) {
                    v = layoutInflater.inflate(R.layout.catalog_list_view_item,
                            parent, false);

                    vh = new ViewHolder(v);
                    v.setTag(vh);
                } else { //если только что заполняем заголовком
                    TextView letterView = (TextView)v.findViewById(R.id.catalogListViewLetter);
                    letterView.setText( itemsPositions.get(position).toString());
                    v.setId(position);
                    return v;
                }
            } else if (itemsPositions.get(position) instanceof String) { //если в итоге должны заполняем заголовком
                v = layoutInflater.inflate(R.layout.catalog_list_view_letter_item,
                        parent, false);

                TextView letterView = (TextView)v.findViewById(R.id.catalogListViewLetter);
                letterView.setText( itemsPositions.get(position).toString());

                v.setId(position);

                return v;
            }
        }

        // Reached only for card rows, with vh bound to a card layout either inflated or recycled
        // above.
        MedicineCard mc = (MedicineCard) getItem(position);

        String heroImageUrl = mc.getHeroImageUrl();
        if (heroImageUrl != null && !heroImageUrl.isEmpty()) {
            Glide.with(context)
                    .load(heroImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .animate(android.R.anim.fade_in)
                    .placeholder(R.drawable.fish_photo)
                    .error(R.drawable.fish_photo)
                    .into(vh.coverImage);
        } else {
            Glide.with(context)
                    .load(R.drawable.fish_photo)
                    .animate(android.R.anim.fade_in)
                    .into(vh.coverImage);
            Log.d(CatalogListAdapter.class.getSimpleName(), "heroImageUrl null or empty");
        }
        vh.medicineTitle.setText(mc.getTitle());
        vh.medicineForm.setText(mc.getForm());

        if (mc.hasCalculator()) {
            vh.calculatorImage.setVisibility(View.VISIBLE);
        } else {
            vh.calculatorImage.setVisibility(View.INVISIBLE);
        }
        if (mc.isDraft()) {
            vh.draftImage.setVisibility(View.VISIBLE);
            vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.bordercolor_catalog_item_draft));
        } else {
            vh.draftImage.setVisibility(View.INVISIBLE);
            vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.bordercolor_catalog_item_normal));
        }

        // Every row's view id is set to its list position, for headers and cards alike.
        v.setId(position);

        return v;
    }

    public static class ViewHolder {
        public final ImageView coverImage;
        public final ImageView calculatorImage;
        public final ImageView draftImage;
        public final TextView medicineTitle;
        public final TextView medicineForm;
        public final CardView cardView;

        public ViewHolder(View view) {
            cardView = (CardView)view.findViewById(R.id.catalogListViewCardView);
            coverImage = (ImageView) view.findViewById(R.id.catalogListViewCoverImage);
            calculatorImage = (ImageView)view.findViewById(R.id.catalogListViewCalcImage);
            draftImage = (ImageView)view.findViewById(R.id.catalogListViewDraftImage);
            medicineTitle = (TextView)view.findViewById(R.id.catalogListViewMedicineTitle);
            medicineForm = (TextView)view.findViewById(R.id.catalogListViewMedicineForm);
        }
    }

    /**
     * Returns 0 when no header row has been inflated on the fresh-view path yet.
     */
    public int getHeaderHeight(){
        return headerHeight;
    }

}
