/*
 * Shows a list of medicine cards in one of three modes, a grid, an alphabetical list and a search
 * screen, and lets the user move between them and open a card. Inflation wires up the tab clicks,
 * item clicks and the list's scroll listener. After that, setCatalogMode decides which child
 * layouts are visible and builds the grid or list adapter on first use. The host must call
 * setCatalogMode before setMedicineList, because the latter reads the stored mode. Search input
 * arrives through setLastSearchRequestsList, setSearchQuery and handleSearchButtonPressed, which
 * swap adapters on one shared ListView and pick between the results, nothing-found and suggestion
 * layouts.
 */
package com.LansaZa.ufapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.adapters.CatalogGridAdapter;
import com.LansaZa.ufapp.adapters.CatalogListAdapter;
import com.LansaZa.ufapp.adapters.CatalogSearchAdapter;
import com.LansaZa.ufapp.adapters.CatalogSearchLastQueriesAdapter;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.ClickTimeController;
import com.LansaZa.ufapp.widget.CustomListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

/**
 * Compound view whose children come from the inflated XML; every child reference stays null in
 * edit mode because onFinishInflate skips the lookups there.
 */
public class CatalogView extends LinearLayout
{
    GridView catalogGridView;
    CustomListView catalogListView;
    RelativeLayout catalogListLayout;
    RelativeLayout searchResultsLayout;
    View searchResultsTouchOverlay;
    ListView searchResultsListView;
    ScrollView nothingButSuggestionsFoundLayout;
    LinearLayout nothingFoundLayout;
    LinearLayout catalogTabsLayout;
    TextView listTv;
    View listLine;
    TextView gridTv;
    View gridLine;
    /**
     * Current mode string: "GRID", "LIST", "SEARCH" or whatever tag a tab carries. It stays null
     * until setCatalogMode runs.
     */
    String catalogMode;
    /**
     * The list shared by the grid, list and search adapters; the populate methods and
     * setSearchQuery do nothing while it is null.
     */
    List<MedicineCard> mcList;
    List<String> lastSearchRequests;
    /**
     * These flags make each catalog adapter get built only once. They are set on first population
     * and never cleared in this class, so a later list passed to setMedicineList does not rebuild
     * an adapter that already exists.
     */
    boolean gridViewPopulated;
    boolean listViewPopulated;
    onLastSearchQueryClicked lastSearchQueryClickedCallback;
    onMedicineCardClicked medicineCardClickedCallback;
    private TextView tvStickyLetter;
    /**
     * When true, switching to LIST simulates a tap on list position 1 right after the adapter is
     * attached.
     */
    private boolean mNeedShowNews;

    public CatalogView(Context context) {
        super(context);
    }

    public CatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatalogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        // isInEditMode is true in the layout preview, where the ids and the listeners are not
        // needed.
        if(!isInEditMode()) {
            listTv = (TextView) findViewById(R.id.listTextView);
            listLine = findViewById(R.id.listLine);
            gridTv = (TextView) findViewById(R.id.gridTextView);
            gridLine = findViewById(R.id.gridLine);

            catalogTabsLayout = (LinearLayout)findViewById(R.id.tabsLayout);
            searchResultsLayout = (RelativeLayout)findViewById(R.id.searchResultsLayout);
            searchResultsTouchOverlay = findViewById(R.id.searchResultsTouchOverlay);
            nothingFoundLayout = (LinearLayout)findViewById(R.id.nothingFoundLayout);
            searchResultsListView = (ListView)findViewById(R.id.searchResultsListView);
            nothingButSuggestionsFoundLayout = (ScrollView)findViewById(R.id.nothingButSuggestionsFoundLayout);
            tvStickyLetter=(TextView)findViewById(R.id.catalogListStickyLetter);

            LinearLayout tabList = (LinearLayout)findViewById(R.id.tabList);
            LinearLayout tabGrid = (LinearLayout)findViewById(R.id.tabGrid);

            // Each tab's tag holds its mode string, so one listener serves both tabs.
            // ClickTimeController gates rapid repeat taps, and the click is recorded even when the
            // tapped mode is already active.
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickTimeController.canPerfomClick()) {
                        String clickedMode = v.getTag().toString();
                        if (!clickedMode.equals(catalogMode))
                            setCatalogMode(clickedMode);

                        ClickTimeController.clickPerformed();
                    }
                }
            };

            tabList.setOnClickListener(clickListener);
            tabGrid.setOnClickListener(clickListener);

            catalogGridView = (GridView)findViewById(R.id.catalogGridView);
            catalogListView = (CustomListView)findViewById(R.id.catalogListView);
            catalogListLayout = (RelativeLayout)findViewById(R.id.catalogListLayout);
            // The sticky-letter header in LIST mode is driven entirely by this listener.
            catalogListView.setOnScrollListener(headerScrollListener);

            // One ListView shows either recent queries or live results, so the click is routed by
            // the adapter's class. Recent-query items are Strings and are passed back for a new
            // search, while result items are MedicineCards.
            searchResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    ListAdapter adapter = searchResultsListView.getAdapter();

                    if (adapter!= null) {

                        if (adapter instanceof CatalogSearchLastQueriesAdapter)
                        {
                            String selectedQuery = (String)adapter.getItem(position);

                            if (lastSearchQueryClickedCallback != null)
                                lastSearchQueryClickedCallback.searchQuery(selectedQuery);
                        }
                        else if (adapter instanceof CatalogSearchAdapter)
                        {
                            if (medicineCardClickedCallback != null)
                                medicineCardClickedCallback.goToMedicineCard((MedicineCard)parent.getItemAtPosition(position));
                        }
                    }
                }
            });

            // Shared by the grid and the list, since both adapters yield MedicineCard items.
            AdapterView.OnItemClickListener catalogItemClickedListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (medicineCardClickedCallback != null)
                        medicineCardClickedCallback.goToMedicineCard((MedicineCard) parent.getItemAtPosition(position));
                }
            };

            catalogListView.setOnItemClickListener(catalogItemClickedListener);
            catalogGridView.setOnItemClickListener(catalogItemClickedListener);

            // A tap on the overlay dismisses it and hides the keyboard; see
            // hideSearchResultsTouchOverlay.
            searchResultsTouchOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSearchResultsTouchOverlay();
                }
            });
        }
    }

    public String getCatalogMode()
    {
        return catalogMode;
    }

    /**
     * The mode must not be null, since switching on a null String throws NullPointerException. Any
     * value other than the three cases is only stored and changes no view. Each case sets every
     * related view explicitly, so the result does not depend on which mode was active before.
     */
    public void setCatalogMode(String catalogMode)
    {
        this.catalogMode = catalogMode;
        switch (catalogMode)
        {
            // GRID shows the tabs and the grid and hides the list, the search layouts, the overlay
            // and the sticky letter. The adapter is built lazily.
            case "GRID":
                Analytics.logEvent(Analytics.Event.ListCardType);

                listLine.setVisibility(View.INVISIBLE);
                listTv.setTextColor(getResources().getColor(R.color.textcolor_catalog_mode_selector_unselected));
                gridLine.setVisibility(View.VISIBLE);
                gridTv.setTextColor(getResources().getColor(R.color.green_main));

                catalogGridView.setVisibility(View.VISIBLE);
                catalogTabsLayout.setVisibility(View.VISIBLE);
                catalogListLayout.setVisibility(View.GONE);
                searchResultsLayout.setVisibility(View.GONE);
                searchResultsListView.setVisibility(View.GONE);
                nothingFoundLayout.setVisibility(View.GONE);
                nothingButSuggestionsFoundLayout.setVisibility(View.GONE);

                tvStickyLetter.setVisibility(GONE);

                searchResultsTouchOverlay.setVisibility(GONE);

                populateGridView();
                break;
            // LIST mirrors GRID, but it leaves the sticky letter as it was, because the scroll
            // listener controls it.
            case "LIST":
                Analytics.logEvent(Analytics.Event.ListTableType);

                gridLine.setVisibility(View.INVISIBLE);
                gridTv.setTextColor(getResources().getColor(R.color.textcolor_catalog_mode_selector_unselected));
                listLine.setVisibility(View.VISIBLE);
                listTv.setTextColor(getResources().getColor(R.color.green_main));

                catalogListLayout.setVisibility(View.VISIBLE);
                catalogTabsLayout.setVisibility(View.VISIBLE);
                catalogGridView.setVisibility(View.GONE);
                searchResultsLayout.setVisibility(View.GONE);
                searchResultsListView.setVisibility(View.GONE);
                nothingFoundLayout.setVisibility(View.GONE);
                nothingButSuggestionsFoundLayout.setVisibility(View.GONE);

                searchResultsTouchOverlay.setVisibility(GONE);

                populateListView();

                // The simulated click goes through catalogItemClickedListener, so it opens
                // whatever card sits at position 1 through the card callback. The adapter must
                // already be attached, which is why this runs after populateListView.
                if (mNeedShowNews && catalogListView != null) {
                    try {
                        catalogListView.performItemClick(catalogListView, 1, catalogListView.getItemIdAtPosition(1));
                    } catch (Exception e) {
                    }
                }

                break;
            // SEARCH hides the tabs and both catalog views, and it shows the shared results
            // ListView. It creates no adapter; setLastSearchRequestsList or setSearchQuery
            // supplies one.
            case "SEARCH":
                searchResultsLayout.setVisibility(View.VISIBLE);
                searchResultsListView.setVisibility(View.VISIBLE);

                gridLine.setVisibility(View.GONE);
                listLine.setVisibility(View.GONE);
                catalogGridView.setVisibility(View.GONE);
                catalogListLayout.setVisibility(View.GONE);
                catalogTabsLayout.setVisibility(View.GONE);
                nothingFoundLayout.setVisibility(View.GONE);
                nothingButSuggestionsFoundLayout.setVisibility(View.GONE);

                searchResultsTouchOverlay.setVisibility(GONE);

                break;
            default: break;
        }
    }

    /**
     * Creates the grid adapter only when data exists and it has not been built yet. A call before
     * setMedicineList is therefore a no-op, and setMedicineList repeats the attempt later.
     */
    private void populateGridView()
    {
        if (mcList != null && !gridViewPopulated)
        {
            CatalogGridAdapter cga = new CatalogGridAdapter(getContext(), mcList);

            catalogGridView.setAdapter(cga);
            gridViewPopulated = true;
        }
    }
    /**
     * Same lazy one-time rule as populateGridView, applied to the list.
     */
    private void populateListView()
    {
        if (mcList != null && !listViewPopulated)
        {
            CatalogListAdapter cla = new CatalogListAdapter(getContext(), mcList);

            catalogListView.setAdapter(cla);
            listViewPopulated = true;
        }
    }

    /**
     * The mode comparison ignores case, so "grid" also populates. A null catalogMode here throws,
     * so setCatalogMode has to run first. SEARCH mode only stores the list, and setSearchQuery
     * reads it later.
     */
    public void setMedicineList (List<MedicineCard> mcList)
    {
        this.mcList = mcList;

        if (catalogMode.equalsIgnoreCase("GRID"))
            populateGridView();
        else if (catalogMode.equalsIgnoreCase("LIST"))
            populateListView();
    }

    /**
     * The list must be non-null. An empty list hides the results list and the nothing-found layout
     * but keeps the old adapter. A non-empty list gets a 2dp divider and a new recent-queries
     * adapter, which later routes clicks to lastSearchQueryClickedCallback.
     */
    public void setLastSearchRequestsList(List<String> lastRequests)
    {
        if (lastRequests.size() == 0)
        {
            searchResultsListView.setVisibility(View.GONE);
            nothingFoundLayout.setVisibility(View.GONE);
        }
        else
        {
            searchResultsListView.setVisibility(View.VISIBLE);
            nothingFoundLayout.setVisibility(View.GONE);
            nothingButSuggestionsFoundLayout.setVisibility(View.GONE);

            // Converts 2dp to pixels for the screen density: at density 3.0 the divider is 6px.
            searchResultsListView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics()));

            lastSearchRequests = lastRequests;
            CatalogSearchLastQueriesAdapter cssa = new CatalogSearchLastQueriesAdapter(getContext(), lastSearchRequests);
            searchResultsListView.setAdapter(cssa);
        }
    }

    /**
     * Acts only in SEARCH mode once the medicine list is loaded. Results use a 0dp divider, unlike
     * the 2dp recent-query rows.
     */
    public void setSearchQuery (String query)
    {
        if (mcList != null && "SEARCH".equals(catalogMode)) {

            searchResultsListView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                    getResources().getDisplayMetrics()));

            searchResultsListView.setVisibility(View.VISIBLE);
            nothingFoundLayout.setVisibility(View.GONE);
            nothingButSuggestionsFoundLayout.setVisibility(View.GONE);

            ListAdapter adapter = searchResultsListView.getAdapter();
            // Any other adapter, such as the recent-queries one, is replaced. An existing search
            // adapter is reused and only filtered again for each keystroke.
            if (adapter == null || !(adapter instanceof CatalogSearchAdapter))
            {
                adapter = new CatalogSearchAdapter(getContext(), mcList);
                searchResultsListView.setAdapter(adapter);
            }

            ((CatalogSearchAdapter)adapter).filterData(query);
            ((CatalogSearchAdapter)adapter).notifyDataSetInvalidated();
        }
    }

    /**
     * The query is logged every time. The outcome depends only on the current search adapter's
     * state, so setSearchQuery should already have filtered with the same query. With a
     * recent-queries adapter nothing changes.
     */
    public void handleSearchButtonPressed(String query)
    {
        Analytics.logEvent(Analytics.Event.ListSearch, query);

        ListAdapter adapter = searchResultsListView.getAdapter();

        if (adapter instanceof CatalogSearchAdapter) {

            // Zero rows means neither matches nor suggestions exist, so the plain nothing-found
            // layout is shown.
            if (adapter.getCount() == 0) {
                searchResultsListView.setVisibility(View.GONE);
                nothingFoundLayout.setVisibility(View.VISIBLE);
                nothingButSuggestionsFoundLayout.setVisibility(View.GONE);

                TextView tv = (TextView)nothingFoundLayout.findViewById(R.id.catalogSearchNotFoundTextView);
                showNothingFoundMessage(tv, query);
            } else {
                CatalogSearchAdapter csa = (CatalogSearchAdapter)adapter;

                // Rows that are all suggestions switch to the suggestion layout. When at least one
                // product matched, the results list stays as it is.
                if (csa.getFoundProducts().length == 0 && csa.getSuggestedProducts().length > 0) {
                    searchResultsListView.setVisibility(View.GONE);
                    nothingFoundLayout.setVisibility(View.GONE);
                    nothingButSuggestionsFoundLayout.setVisibility(View.VISIBLE);

                    Collection<MedicineCard> suggestedMcs =
                            CollectionUtils.collect(Arrays.asList(csa.getSuggestedProducts()), new Transformer<Object, MedicineCard>() {
                                @Override
                                public MedicineCard transform(Object o) {
                                    return (MedicineCard) o;
                                }
                            });

                    inflateSuggestions(suggestedMcs);

                    TextView tv = (TextView)nothingButSuggestionsFoundLayout.findViewById(R.id.nothingButSuggestionsFoundTextView);
                    showNothingFoundMessage(tv, query);
                }
            }
        }
    }

    /**
     * Rebuilds the suggestion rows inside the first child of the suggestion ScrollView. Old rows
     * are removed first, so repeated searches do not pile up rows.
     */
    void inflateSuggestions(Collection<MedicineCard> suggestions)
    {
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout viewgroupLayout = (LinearLayout)nothingButSuggestionsFoundLayout.getChildAt(0);

        // A child counts as an old suggestion row when it contains the suggestion title id, so
        // other children stay. The views are collected first and removed afterwards, so removing
        // them does not shift the indices the loop is reading.
        ArrayList<View> viewsToRemove = new ArrayList<>();
        for (int i = 0; i < viewgroupLayout.getChildCount(); i++)
        {
            View v = viewgroupLayout.getChildAt(i);

            if (v.findViewById(R.id.catalogSearchSuggestedTitle) != null)
            {
                viewsToRemove.add(v);
            }
        }

        for (View v : viewsToRemove)
        {
            viewgroupLayout.removeView(v);
        }

        for (final MedicineCard mc : suggestions)
        {
            // attachToRoot is false, so the parent only supplies layout params and addView at the
            // end attaches the row.
            View v = layoutInflater.inflate(R.layout.catalog_search_suggestion_item, viewgroupLayout, false);

            TextView medicineTitle = (TextView)v.findViewById(R.id.catalogSearchSuggestedTitle);
            TextView medicineForm = (TextView)v.findViewById(R.id.catalogSearchSuggestedMedicineForm);
            ImageView medicineImage = (ImageView)v.findViewById(R.id.catalogSearchSuggestedImage);
            ImageView draftImage = (ImageView)v.findViewById(R.id.catalogSearchSuggestedDraftImage);
            TextView draftTv = (TextView)v.findViewById(R.id.catalogSearchSuggestedDraftTv);

            medicineTitle.setText(mc.getTitle());
            medicineForm.setText(mc.getForm());

            // Glide caches the downloaded source image on disk and shows the fish_photo drawable
            // if loading fails.
            Glide.with(getContext())
                    .load(mc.getHeroImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.drawable.fish_photo)
                    .into(medicineImage);

            // Both draft markers are set either way, because every row is freshly inflated with
            // its XML defaults.
            if (mc.isDraft())
            {
                draftImage.setVisibility(View.VISIBLE);
                draftTv.setVisibility(View.VISIBLE);
            }
            else
            {
                draftImage.setVisibility(View.GONE);
                draftTv.setVisibility(View.GONE);
            }

            // mc is final so this listener keeps the card of its own row.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (medicineCardClickedCallback != null)
                        medicineCardClickedCallback.goToMedicineCard(mc);
                }
            });

            viewgroupLayout.addView(v);
        }
    }

    /**
     * Marks the query inside the localized message. The offset of %1$s in the raw format equals
     * the query's offset in the result as long as nothing before the placeholder is substituted.
     * For example, with "No %1$s found" the offset is 3, and the query "aspirin" is colored and
     * bolded over 3..10. A format without %1$s gives -1, which setSpan rejects.
     */
    private void showNothingFoundMessage(TextView tv, String query)
    {
        String formatStr = getResources().getString(R.string.catalog_search_nothing_found);
        final int startOffset = formatStr.indexOf("%1$s");
        String message = String.format(formatStr, query);

        SpannableStringBuilder ssb = new SpannableStringBuilder(message);

        ssb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.green_main)),
                startOffset,
                startOffset + query.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(
                new StyleSpan(Typeface.BOLD),
                startOffset,
                startOffset + query.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        tv.setText(ssb);
    }

    /**
     * Each adapter is detached before its recycle call, so the view stops drawing from it first.
     * The casts expect the catalog adapter types on these views.
     */
    public void recycle()
    {
        CatalogGridAdapter catalogGridAdapter = (CatalogGridAdapter)catalogGridView.getAdapter();
        if (catalogGridAdapter!= null)
        {
            catalogGridView.setAdapter(null);
            catalogGridAdapter.recycle();
        }

        CatalogListAdapter catalogListAdapter = (CatalogListAdapter)catalogListView.getAdapter();
        if (catalogListAdapter!= null)
        {
            catalogListView.setAdapter(null);
            catalogListAdapter.recycle();
        }
    }

    public interface onLastSearchQueryClicked
    {
        void searchQuery (String query);
    }

    public void setOnSearchSuggestionClickedCallback (onLastSearchQueryClicked searchQueryClickedCallback)
    {
        lastSearchQueryClickedCallback = searchQueryClickedCallback;
    }

    public interface onMedicineCardClicked
    {
        void goToMedicineCard (MedicineCard mc);
    }
    public void setOnMedicineCardClickedCallback (onMedicineCardClicked medicineCardClicked)
    {
        medicineCardClickedCallback = medicineCardClicked;
    }

    public void showSearchResultsTouchOverlay()
    {
        searchResultsTouchOverlay.setVisibility(VISIBLE);
    }

    /**
     * Hides the overlay and the soft keyboard for this view's window. The results layout then
     * requests focus so focus leaves the element that held it.
     */
    public void hideSearchResultsTouchOverlay()
    {
        searchResultsTouchOverlay.setVisibility(GONE);

        InputMethodManager inputMethodManager = (InputMethodManager)getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        searchResultsLayout.requestFocus();
    }

    /**
     * Keeps a floating letter over the catalog list showing the section of the top row. Rows of
     * view type 0 are letter headers whose item is that String. lastFirstVisiblePos separates
     * step-by-step scrolling from jumps.
     */
    private AbsListView.OnScrollListener headerScrollListener = new AbsListView.OnScrollListener() {
        private int prevScrollState = -1;
        private int lastFirstVisiblePos = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view,
                             int firstVisibleItem,
                             int visibleItemCount,
                             int totalItemCount) {

            CatalogListAdapter catalogListAdapter = (CatalogListAdapter) view.getAdapter();
            if (catalogListAdapter == null)
                return;

            boolean scrollingDown = ((CustomListView) view).isScrollingDown();
            //проверяем, сдвинулась ли первая видимая позиция не больше чем на одну
            Log.d("Visible position",""+firstVisibleItem);
            int scrollDifference = lastFirstVisiblePos - firstVisibleItem;
            // A change of 0 or 1 position counts as smooth scrolling. For example, going from 5 to
            // 9 gives a difference of -4 and takes the jump branch below.
            if (scrollDifference == 0 || Math.abs(scrollDifference) == 1) {
                lastFirstVisiblePos = firstVisibleItem;
                // Scrolling down onto a header row adopts its letter at once. Otherwise, when the
                // letter is already visible, the next header may push it up.
                if (scrollingDown) {
                    if (tvStickyLetter.getVisibility() != View.VISIBLE) {
                        if (catalogListAdapter.getItemViewType(firstVisibleItem) == 0) {
                            String letter = (String) catalogListAdapter.getItem(firstVisibleItem);
                            setTextAndRestore(letter);
                        }
                    } else {
                        if (catalogListAdapter.getItemViewType(firstVisibleItem) == 0) {
                            String letter = (String) catalogListAdapter.getItem(firstVisibleItem);
                            setTextAndRestore(letter);
                        } else {
                            performTranslation(view, catalogListAdapter, firstVisibleItem);
                        }
                    }
                } else {
                    // Scrolling up moves the letter back as the header drops, and it shows the
                    // nearest header at or above the top row. An empty result, meaning no header
                    // above, leaves the letter unchanged.
                    performTranslation(view, catalogListAdapter, firstVisibleItem);
                    String prevLetter = findPrevString(catalogListAdapter, firstVisibleItem);
                    if (!prevLetter.equals("")) {
                        tvStickyLetter.setVisibility(View.VISIBLE);
                        tvStickyLetter.setText(prevLetter);
                    }
                }
            } else { //проскролили несколько позиций
                // In both directions the sticky letter shows the nearest header at or above the
                // new first visible row.
                String prevLetter = findPrevString(catalogListAdapter, firstVisibleItem);
                if (!prevLetter.equals("")) {
                    setTextAndRestore(prevLetter);
                }
                lastFirstVisiblePos = firstVisibleItem;
            }
        }
        // Walks up from the given position to index 0 and returns the first header's String, or ""
        // if none exists. For example, headers at 0 and 7 with the top row at 10 give the letter
        // of row 7.
        public String findPrevString (CatalogListAdapter catalogListAdapter, int firstVisibleItem) {
            String prevLetter = "";
            for (int iterator = firstVisibleItem; iterator > -1; iterator--) {
                if (catalogListAdapter.getItemViewType(iterator) == 0) {
                    prevLetter = (String) catalogListAdapter.getItem(iterator);
                    break;
                }
            }
            return prevLetter;
        }
        // Looks at the next two rows for a header and handles only the first one found. The sticky
        // letter moves up by the amount the header overlaps its bottom, and returns to 0 when
        // there is no overlap.
        public void performTranslation(AbsListView view, CatalogListAdapter catalogListAdapter, int firstVisibleItem) {
            for (int iterator = firstVisibleItem + 1; iterator <= firstVisibleItem + 2; iterator++) {
                if (catalogListAdapter.getItemViewType(iterator) == 0) {
                    View child = view.findViewById(iterator);
                    if (child != null) {
                        int[] childCords = new int[2];
                        child.getLocationOnScreen(childCords);
                        int[] stickTextCords = new int[2];
                        tvStickyLetter.getLocationOnScreen(stickTextCords);
                        // getLocationOnScreen includes the translation, so subtracting
                        // translationY gives the bottom at rest. For example, a resting top of
                        // 100, height 40 and translation -10 report a top of 90, so 90+40+10 =
                        // 140. A header top at 125 then gives a translation of -15.
                        int stickTextBottom = stickTextCords[1] + tvStickyLetter.getHeight() - (int) tvStickyLetter.getTranslationY();
                        if (childCords[1] < stickTextBottom){
                            int translation = childCords[1] - stickTextBottom;
                            tvStickyLetter.setTranslationY(translation);
                        } else {
                            tvStickyLetter.setTranslationY(0);
                        }
                    }
                    break;
                }
            }
        }

        // Clears any leftover push-up offset before showing a new letter, so it never appears
        // shifted.
        public void setTextAndRestore (CharSequence charSequence) {
            tvStickyLetter.setTranslationY(0);
            tvStickyLetter.setVisibility(View.VISIBLE);
            tvStickyLetter.setText(charSequence);
        }
    };

    /**
     * Only read the next time LIST mode is selected through setCatalogMode.
     */
    public void setNeedShowNews(boolean needShowNews) {
        mNeedShowNews = needShowNews;
    }
}
