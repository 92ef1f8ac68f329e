/*
 * Holds search results over the catalog list. filterData must run before the list shows anything.
 * It matches the query, and for queries of four or more characters also up to three shorter
 * prefixes, against card fields and against analog barcodes and names. It then fills
 * itemsPositions with the direct matches, a suggestions header and the analog matches. getView
 * reads that map, highlights the query inside each card title, and swaps between header and card
 * layouts on recycled views as CatalogListAdapter does.
 */
package com.LansaZa.ufapp.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class CatalogSearchAdapter extends CatalogAdapterBase {

    /**
     * The last query passed to filterData; getView uses it to find the part of each title to
     * highlight.
     */
    String searchQuery = "";
    /**
     * Null until filterData first runs, which is why getFoundProducts is marked Nullable.
     */
    Object[] mcFound;
    Object[] mcSuggestions;
    /**
     * Empty until filterData runs, so getCount is 0 and the list shows nothing before the first
     * search.
     */
    private HashMap<Integer,Object> itemsPositions = new HashMap<>();

    public CatalogSearchAdapter(Context c, List<MedicineCard> data) {
        super(c, data);

    }

    @Override
    public int getCount() {
        return itemsPositions.size();
    }

    @Override
    public Object getItem(int position) {
        //todo тут и далее различать, что именно выдаем - медикамент или заголовок
        return itemsPositions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder vh;

        if (v == null) {
            Object item = getItem(position);

            // Anything that is not a card is treated as a header and cast to String.
            if (! (item instanceof MedicineCard) ){
                //заполнение заголовка
                v = layoutInflater.inflate(R.layout.catalog_search_group_header_item,
                        parent, false);
                TextView tv = (TextView) v.findViewById(R.id.catalogSearchListGroupHeader);
                tv.setText((String)item);

                return v;
            } else {
                // для строки со значением препарата

                v = layoutInflater.inflate(R.layout.catalog_list_view_item,
                        parent, false);

                vh = new ViewHolder(v);
                v.setTag(vh);
            }

        } else {

            vh = (ViewHolder) v.getTag();
            // Header views carry no tag, so a null tag marks a recycled header view that must be
            // replaced before it can show a card.
            if (vh == null) { //если ранее tag === заголовок
                if (itemsPositions.get(position) instanceof MedicineCard) {
                    v = layoutInflater.inflate(R.layout.catalog_list_view_item,
                            parent, false);

                    vh = new ViewHolder(v);
                    v.setTag(vh);
                } else { //если только что заполняем заголовком
                    TextView tv = (TextView) v.findViewById(R.id.catalogSearchListGroupHeader);
                    tv.setText((String)itemsPositions.get(position));

                    return v;
                }
            } else if (itemsPositions.get(position) instanceof String) { //если в итоге должны заполняем заголовком
                v = layoutInflater.inflate(R.layout.catalog_search_group_header_item,
                        parent, false);

                TextView tv = (TextView) v.findViewById(R.id.catalogSearchListGroupHeader);
                tv.setText((String)itemsPositions.get(position));

                return v;
            }
        }

        MedicineCard mc = (MedicineCard) getItem(position);

        String title = mc.getTitle();
        // Both sides are upper-cased, so the match ignores case; -1 means the query is not in the
        // title, for example when the card matched only by barcode, form or an analog.
        int startIndex = title.toUpperCase().indexOf( searchQuery.toUpperCase() );

        if (searchQuery.isEmpty() || startIndex == -1) {
            vh.medicineTitle.setText(title);
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder( title );
            TextAppearanceSpan tas = new TextAppearanceSpan(context, R.style.CatalogSearchHighlightAppearance);
            // The span covers the query's length from the match start; for title "Aspirin" and
            // query "pir" the index is 2, so characters 2 to 5 ("pir") are highlighted.
            ssb.setSpan(tas, startIndex, searchQuery.length() + startIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            vh.medicineTitle.setText(ssb);
        }
        // Unlike the other adapters, no placeholder or error image is set here.
        Glide.with(context).load(mc.getHeroImageUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(vh.coverImage);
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

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        return itemsPositions.get(position) instanceof MedicineCard;
    }

    /**
     * запускает производный от Apache Collections полнотекстовый поиск
     * @param query поисковый запрос
     */
    public void filterData(final String query) {

        // Clearing first means each call fully replaces the previous results rather than adding to
        // them.
        itemsPositions.clear();

        // запоминаем запрос для подсвечивания в строке списка
        searchQuery = query;

        //в зависимости от длины поискового запроса тактика немного меняется

        if (query.length() == 4){ //4
            // Dropping the last character also matches the prefix, so "aspx" still finds cards
            // containing "asp".
            String lessQuery  = query.substring(0, 4 - 1);

            Collection<MedicineCard> mcFoundCl = searchProducts(query);
            Collection<MedicineCard> mcFoundLessCl = searchProducts(lessQuery);
            Collection<MedicineCard> mcSuggestionsCl = searchSuggestedProducts(query);
            Collection<MedicineCard> mcSuggestionsLessCl = searchSuggestedProducts(lessQuery);

            // Merging the sets removes cards found by several prefixes; the insertion order keeps
            // the matches of the full query first.
            Set<MedicineCard> tsFound = new LinkedHashSet<>();
            tsFound.addAll(mcFoundCl);
            tsFound.addAll(mcFoundLessCl);
            mcFound = tsFound.toArray();

            // Declared as HashSet but built as LinkedHashSet, so suggestions from the full query
            // keep their place ahead of the shorter-prefix ones.
            HashSet<MedicineCard> tsSuggestions = new LinkedHashSet<>();
            tsSuggestions.addAll(mcSuggestionsCl);
            tsSuggestions.addAll(mcSuggestionsLessCl);
            mcSuggestions =  tsSuggestions.toArray();

        } else if (query.length() == 5) {
            String lessQuery = query.substring(0, 5 - 1);
            // For a five-character query, two prefixes are tried: "aspir" also searches "aspi" and
            // "asp".
            String lesserQuery = query.substring(0, 5 - 2);

            Collection<MedicineCard> mcFoundCl = searchProducts(query);
            Collection<MedicineCard> mcFoundLessCl = searchProducts(lessQuery);
            Collection<MedicineCard> mcFoundLesserCl = searchProducts(lesserQuery);
            Collection<MedicineCard> mcSuggestionsCl = searchSuggestedProducts(query);
            Collection<MedicineCard> mcSuggestionsLessCl = searchSuggestedProducts(lessQuery);
            Collection<MedicineCard> mcSuggestionsLesserCl = searchSuggestedProducts(lesserQuery);

            Set<MedicineCard> tsFound = new LinkedHashSet<>();
            tsFound.addAll(mcFoundCl);
            tsFound.addAll(mcFoundLessCl);
            tsFound.addAll(mcFoundLesserCl);
            mcFound = tsFound.toArray();

            HashSet<MedicineCard> tsSuggestions = new LinkedHashSet<>();
            tsSuggestions.addAll(mcSuggestionsCl);
            tsSuggestions.addAll(mcSuggestionsLessCl);
            tsSuggestions.addAll(mcSuggestionsLesserCl);
            mcSuggestions = tsSuggestions.toArray();

        } else if (query.length() > 5) {
            // Longer queries try three prefixes, each one character shorter; "aspirin" also
            // searches "aspiri", "aspir" and "aspi".
            String lessQuery = query.substring(0, query.length() - 1);
            String lesserQuery = query.substring(0, query.length() - 2);
            String mostLessQuery = query.substring(0, query.length() - 3);

            Collection<MedicineCard> mcFoundCl = searchProducts(query);
            Collection<MedicineCard> mcFoundLessCl = searchProducts(lessQuery);
            Collection<MedicineCard> mcFoundLesserCl = searchProducts(lesserQuery);
            Collection<MedicineCard> mcFoundMoseLesserCl = searchProducts(mostLessQuery);

            Collection<MedicineCard> mcSuggestionsCl = searchSuggestedProducts(query);
            Collection<MedicineCard> mcSuggestionsLessCl = searchSuggestedProducts(lessQuery);
            Collection<MedicineCard> mcSuggestionsLesserCl = searchSuggestedProducts(lesserQuery);
            Collection<MedicineCard> mcSuggestionsMostLessCl = searchSuggestedProducts(mostLessQuery);

            Set<MedicineCard> tsFound = new LinkedHashSet<>();
            tsFound.addAll(mcFoundCl);
            tsFound.addAll(mcFoundLessCl);
            tsFound.addAll(mcFoundLesserCl);
            tsFound.addAll(mcFoundMoseLesserCl);

            HashSet<MedicineCard> tsSuggestions = new LinkedHashSet<>();
            tsSuggestions.addAll(mcSuggestionsCl);
            tsSuggestions.addAll(mcSuggestionsLessCl);
            tsSuggestions.addAll(mcSuggestionsLesserCl);
            tsSuggestions.addAll(mcSuggestionsMostLessCl);

            mcFound = tsFound.toArray();
            mcSuggestions = tsSuggestions.toArray();
        }  else {

            // Queries of up to three characters are searched as given; an empty query matches
            // every card by its own fields, because contains("") is always true.
            Collection<MedicineCard> mcFoundCl = searchProducts(query);
            Collection<MedicineCard> mcSuggestionsCl = searchSuggestedProducts(query);
            mcFound = mcFoundCl.toArray();
            mcSuggestions = mcSuggestionsCl.toArray();
        }

        // обработка найденных продуктов
        for(int i = 0; i < mcFound.length; i++){
            // Direct matches take positions 0 to mcFound.length - 1, and each is marked as not
            // suggested.
            itemsPositions.put( i ,  ((MedicineCard)mcFound[i]).setSuggested(false));
        }

        //продукты, найденные по аналогам
        if (mcSuggestions.length > 0 ){
            // The suggestions header comes straight after the direct matches and only when there
            // is at least one suggestion; with 3 found cards it sits at 3 and the suggestions
            // start at 4.
            String suggestionedHeader = this.context.getResources().getString(R.string.search_list_group_header_suggestions);
            int offset = itemsPositions.size();
            itemsPositions.put( offset ,  suggestionedHeader );
            offset++;

            for(int i = 0; i < mcSuggestions.length ; i++){
                // setSuggested changes the shared MedicineCard; a later search clears it for a card
                // found directly. The cast to MedicineCard relies on setSuggested returning the card.
                itemsPositions.put( offset + i ,  ((MedicineCard)mcSuggestions[i]).setSuggested(true));
            }
        }

    }

    /**
     * A card matches when its title, barcode or form contains the query, ignoring case; a null
     * field throws. CollectionUtils.select keeps the order of mcList.
     */
    private Collection<MedicineCard> searchProducts(final String query) {
        return CollectionUtils.select(mcList, new Predicate<MedicineCard>() {
            @Override
            public boolean evaluate(MedicineCard medicineCard) {
                return medicineCard.getTitle().toUpperCase().contains(query.toUpperCase())
                        || medicineCard.getBarcode().toUpperCase().contains(query.toUpperCase())
                        || medicineCard.getForm().toUpperCase().contains(query.toUpperCase());
            }
        });
    }

    /**
     * A card matches when any analog barcode, or failing that any analog name, contains the query
     * ignoring case; the first hit ends the check. A card found directly can also be returned
     * here, and then it shows in both sections.
     */
    private Collection<MedicineCard> searchSuggestedProducts(final String query){
        return CollectionUtils.select(mcList, new Predicate<MedicineCard>() {
            @Override
            public boolean evaluate(MedicineCard medicineCard) {
                for (String barcode : medicineCard.getAnalogBarcodes()){
                    if (barcode.toUpperCase().contains(query.toUpperCase())){
                        return true;
                    }
                }
                for (String analogTitle : medicineCard.getAnalogNames()){
                    if (analogTitle.toUpperCase().contains(query.toUpperCase())){
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns the direct matches of the last search, or null before any search has run.
     */
    @Nullable
    public Object[] getFoundProducts(){
        return mcFound;
    }

    @Nullable
    public Object[] getSuggestedProducts(){
        return mcSuggestions;
    }


    /**
     * Uses the same child ids as the card rows in CatalogListAdapter, since search results inflate
     * the same catalog_list_view_item layout.
     */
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

}
