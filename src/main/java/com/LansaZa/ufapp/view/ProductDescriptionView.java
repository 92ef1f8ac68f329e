/*
 * Renders a product card: a name and form header, an image carousel with dot indicators, draft and
 * recommended badges, and a stack of collapsible description sections inside a scroll container.
 * onFinishInflate looks up the child views. initWithData then fills them, leaving pager setup and
 * draft-badge placement until the first global layout pass, because both need measured widths or
 * screen positions. When there is more than one image, the pager adds a copy of the last image
 * before the first and a copy of the first after the last, and its change listener jumps back to
 * the real page once a swipe settles. A scroll listener shows an overlay copy of the header of the
 * opened section lying under the top bar, and pushes it up as the next header arrives. Tapping the
 * overlay collapses that section, and image taps and description events go out through
 * ViewListener.
 */
package com.LansaZa.ufapp.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.fragments.ImageFragment;
import com.LansaZa.ufapp.pojo.Description;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.ClickTimeController;
import com.LansaZa.ufapp.utils.ProductDescriptionParser;
import com.LansaZa.ufapp.utils.SPConstants;
import com.LansaZa.ufapp.widget.IndicatorContainer;
import com.LansaZa.ufapp.widget.ScrollView;
import com.andexert.expandablelayout.library.ExpandableLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout must contain every id looked up in onFinishInflate, and initWithData must run after
 * inflation, since all the fields it touches are set there.
 */
public class ProductDescriptionView extends RelativeLayout {

    /**
     * Its scroll callbacks drive the sticky overlay header.
     */
    private ScrollView container;

    private ViewGroup viewPagerContainer;
    private TextView tvMedicineName, tvMedicineDesc;
    private View draftIndicatorTop, draftIndicatorBottom;
    private IndicatorContainer pageIndicatorContainer;
    private com.LansaZa.ufapp.widget.ViewPager viewPager;
    /**
     * Null until the first layout pass of viewPagerContainer; pageChangeListener reads it, but
     * that listener is only attached in the same pass, right after the adapter is set.
     */
    private PagerAdapter pagerAdapter;
    private ViewGroup descriptionContainer;
    private ImageView recommendedIndicator;

    /**
     * Null until inflateFromDescription runs; setViewListener forwards the listener to it only if
     * it already exists.
     */
    private ProductDescriptionParser productDescriptionParser;
    private ViewListener viewListener;

    /**
     * Overlay header; its tag holds the ExpandableLayout it currently mirrors, or null when
     * hidden.
     */
    private ViewGroup stickyTitle;
    private ImageView stickyTitleIcon;
    private TextView stickyTitleTitle;

    public ProductDescriptionView(Context context) {
        super(context);
    }

    public ProductDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //main container
        container = (ScrollView) findViewById(R.id.rootContainer);
        // Each scroll change recomputes which section the overlay mirrors and where it sits.
        container.setScrollListener(scrollListener);

        stickyTitle = (ViewGroup) findViewById(R.id.expandableTitle);
        // Stays hidden until a scroll finds an opened section under it.
        stickyTitle.setVisibility(INVISIBLE);
        stickyTitle.setOnClickListener(stickyTitleListener);
        stickyTitleIcon = (ImageView) stickyTitle.findViewById(R.id.medicineHeroImageView);
        // The overlay only ever stands for an opened section, so its icon is turned 180 degrees
        // once here and never changed again.
        stickyTitleIcon.setRotation(180);
        stickyTitleTitle = (TextView) stickyTitle.findViewById(R.id.title);

        tvMedicineName = (TextView) findViewById(R.id.medicineTitleTv);
        tvMedicineDesc = (TextView) findViewById(R.id.responseContentTv);

        // Two views share the draftIndicator id; searching inside topContainer here and inside
        // viewPagerContainer below picks each one, and setDraft shows at most one of them.
        draftIndicatorTop = findViewById(R.id.topContainer)
                .findViewById(R.id.draftIndicator);
        recommendedIndicator = (ImageView) findViewById(R.id.recommendIndicator);

        // A font-size value not listed here leaves the badge image set by the layout.
        switch (SPConstants.getCurrentFontSize(getContext())) {
            case DEFAULT:
                recommendedIndicator.setImageResource(R.drawable.best_choise_bage);
                break;
            case MEDIUM:
                recommendedIndicator.setImageResource(R.drawable.best_choise_bage_medium);
                break;
            case LARGE:
                recommendedIndicator.setImageResource(R.drawable.best_choise_bage_big);
                break;
        }

        viewPagerContainer = (ViewGroup) findViewById(R.id.viewPagerContainer);
        draftIndicatorBottom = viewPagerContainer.findViewById(R.id.draftIndicator);
        viewPager = (com.LansaZa.ufapp.widget.ViewPager) viewPagerContainer.findViewById(R.id.viewPager);
        pageIndicatorContainer = (IndicatorContainer) viewPagerContainer.findViewById(R.id.pageIndicatorContainer);

        descriptionContainer = (ViewGroup) findViewById(R.id.descriptionContainer);
    }

    /**
     * Safe to call in either order with inflateFromDescription, because a parser created later is
     * built with the stored listener.
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        if (productDescriptionParser != null) {
            productDescriptionParser.setDescriptionListener(viewListener);
        }
    }

    /**
     * Text is set and the name resized before the pager and badges, and description sections are
     * added only when the card has a description list.
     */
    public void initWithData(final FragmentManager fragmentManager, MedicineCard medicineCard) {
        //set text
        tvMedicineName.setText(medicineCard.getTitle());
        tvMedicineDesc.setText(medicineCard.getForm());

        //Need check text indents
        checkTvNameWidth();

        initViewPager(fragmentManager, medicineCard.getImagesUrls());
        setDraft(medicineCard.isDraft());
        setRecommended(medicineCard.isAnalog());
        if (medicineCard.getDescription() != null) {
            inflateFromDescription(medicineCard.getDescription());
        }
    }

    /**
     * Shrinks the name only when its unwrapped width exceeds the screen, but never below the form
     * text size. Example: width 1500 px on a 1080 px screen gives 0.72; a size of 60 px becomes
     * 60*0.72-1 = 42.2, and with a form size of 45 px the name gets 45.
     */
    private void checkTvNameWidth() {
        tvMedicineName.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int width = tvMedicineName.getMeasuredWidth();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (width > displayMetrics.widthPixels) {
            float changeSizeCoef = (float) displayMetrics.widthPixels / width;
            float newSize = tvMedicineName.getTextSize() * changeSizeCoef - 1;
            float formTextSize = tvMedicineDesc.getTextSize();
            newSize = formTextSize > newSize ? formTextSize : newSize;
            tvMedicineName.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
    }

    /**
     * Waits for layout so the container width is known for the dot rows; the listener removes
     * itself on its first call, so the setup runs once.
     */
    private void initViewPager(final FragmentManager fragmentManager, final List<String> urls) {
        final int count = urls.size();
        viewPagerContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        viewPagerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        //init adapter for view pager
                        pagerAdapter = new PagerAdapter(fragmentManager, urls);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.addOnPageChangeListener(pageChangeListener);
                        initPageIndicators(viewPagerContainer.getWidth(), count);
                        // In wrap mode position 0 is the copy of the last image, so starting at
                        // position 1 shows the first real image.
                        if (pagerAdapter.getCount() > pagerAdapter.getUrlCount()) {
                            viewPager.setCurrentItem(1, false);
                        }
                    }
                });
    }

    /**
     * With zero or one image there is nothing to page through, so the dots are hidden. Otherwise
     * each dot is 12dp square with 2dp padding, and the container gets its width and the dot size
     * before any dot is added.
     */
    private void initPageIndicators(int parentWidth, int count) {
        if (count < 2) {
            pageIndicatorContainer.setVisibility(INVISIBLE);
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int oneItemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
            pageIndicatorContainer.calcOneLineItemCount(parentWidth, oneItemSize);
            for (int i = 0; i < count; i++) {
                pageIndicatorContainer.addItem(generateIndicatorIcon(R.drawable.selector_indicator_dot, oneItemSize, padding));
            }
            // The first dot matches the start page, which is position 1 in wrap mode and 0
            // otherwise.
            pageIndicatorContainer.setSelectedItem(0);
        }
    }

    private View generateIndicatorIcon(int drawable, int size, int padding) {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setImageResource(drawable);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        return imageView;
    }

    /**
     * A draft card shows the top badge only if it ends left of both the name and the form text;
     * otherwise the badge under the pager is shown. Example: badge at x=16 with width 40 ends at
     * 56; name and form at x=72 keep it on top, but a name at x=48 moves it down. requestLayout
     * makes sure a layout pass runs, so the one-shot listener fires.
     */
    private void setDraft(boolean draft) {
        if (draft) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int[] draftIndicatorCords = new int[2];
                    draftIndicatorTop.getLocationOnScreen(draftIndicatorCords);
                    int[] medicineNameCords = new int[2];
                    tvMedicineName.getLocationOnScreen(medicineNameCords);
                    int[] medicineFormCords = new int[2];
                    tvMedicineDesc.getLocationOnScreen(medicineFormCords);
                    int draftIndicatorRight = draftIndicatorCords[0] + draftIndicatorTop.getWidth();
                    if (medicineNameCords[0] > draftIndicatorRight
                            && medicineFormCords[0] > draftIndicatorRight) {
                        draftIndicatorTop.setVisibility(VISIBLE);
                        draftIndicatorBottom.setVisibility(INVISIBLE);
                    } else {
                        draftIndicatorTop.setVisibility(INVISIBLE);
                        draftIndicatorBottom.setVisibility(VISIBLE);
                    }
                }
            });
            requestLayout();
        } else {
            draftIndicatorBottom.setVisibility(INVISIBLE);
            draftIndicatorTop.setVisibility(INVISIBLE);
        }
    }

    private void setRecommended(boolean recommended) {
        recommendedIndicator.setVisibility(recommended ? VISIBLE : GONE);
    }

    /**
     * Each call creates a new parser and appends to descriptionContainer without clearing it. One
     * divider comes first when the list is not empty, and each section adds one more after itself,
     * so n sections get n+1 dividers.
     */
    public void inflateFromDescription(List<Description> descriptions) {
        productDescriptionParser = new ProductDescriptionParser(getContext(), viewListener);


        LayoutInflater layoutInflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if(descriptions.size() != 0) {
            View divider = createDividerView(2);
            descriptionContainer.addView(divider);
        }

        for (Description description : descriptions) {
            ExpandableLayout expandableLayout = new ExpandableLayout(getContext());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            expandableLayout.setLayoutParams(layoutParams);
            // The header layout is passed only for layout params; attachToRoot is false, and
            // setHeader attaches the view.
            View titleView = layoutInflater.inflate(
                    R.layout.product_description_expandable_title,
                    expandableLayout.getHeaderLayout(),
                    false
            );
            ((TextView) titleView.findViewById(R.id.title)).setText(description.getName());
            expandableLayout.setHeader(titleView, R.id.medicineHeroImageView);

            LinearLayout descriptionContentContainer = new LinearLayout(getContext());
            descriptionContentContainer.setOrientation(LinearLayout.VERTICAL);
            descriptionContentContainer.setPadding(0, getResources()
                    .getDimensionPixelSize(R.dimen.product_descr_top_padding) , 0, 0);

            expandableLayout.setContent(descriptionContentContainer);

            productDescriptionParser.inflate(description, descriptionContentContainer);
            descriptionContainer.addView(expandableLayout);
            descriptionContainer.addView(createDividerView(2));
        }
    }

    private View createDividerView(int dividerHeight) {
        View view = new View(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        view.setBackgroundResource(R.drawable.divider_expandable);
        return view;
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        private List<String> urls;
        private int count;

        public PagerAdapter(FragmentManager fm, List<String> urls) {
            super(fm);
            // Copies the list, so later changes to the caller's list do not change the pages.
            this.urls = new ArrayList<>(urls);
            int urlCount = urls.size();
            // More than one url adds two wrap pages: 3 urls give 5 pages showing u2, u0, u1, u2,
            // u0. One url gives 1 page and none gives 0.
            if (urlCount > 1) {
                count = urlCount + 2;
            } else {
                count = urlCount;
            }
        }

        @Override
        public Fragment getItem(int position) {
            int urlCount = urls.size();
            String urlToDisplay;
            // In wrap mode position p shows url p-1, except the ends. With 3 urls, position 0
            // shows u2 and position 4 shows u0.
            if (count > urlCount) {
                if (position == 0) {
                    urlToDisplay = urls.get(urlCount - 1);
                } else if (position == count - 1) {
                    urlToDisplay = urls.get(0);
                } else {
                    urlToDisplay = urls.get(position - 1);
                }
            } else {
                urlToDisplay = urls.get(position);
            }
            ImageFragment imageFragment = ImageFragment.getInstance(urlToDisplay);
            imageFragment.setPageListener(imagePageListener);
            return imageFragment;
        }

        /**
         * FragmentPagerAdapter can reuse a fragment already held by the FragmentManager without
         * calling getItem, so the page listener is attached again here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageFragment fragment = (ImageFragment) super.instantiateItem(container, position);
            fragment.setPageListener(imagePageListener);
            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        public int getUrlCount() {
            return urls.size();
        }
    }

    private ImageFragment.ImagePageListener imagePageListener = new ImageFragment.ImagePageListener() {
        @Override
        public void onClick(String imageLink) {
            // Image taps before a listener is set are dropped.
            if (viewListener != null) {
                viewListener.onImageClicked(imageLink);
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // settedPage is the page this listener itself jumped to, or -1 when no jump is pending.
        private int prevScrollState = ViewPager.SCROLL_STATE_IDLE;
        private int settedPage = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            int pageCount = pagerAdapter.getCount();
            int urlCount = pagerAdapter.getUrlCount();
            // In wrap mode positions 1..urlCount map to dots 0..urlCount-1, and the two end copies
            // leave the dots unchanged. While a jump is pending, selections other than its target
            // are ignored. Example with 3 urls: swiping to 4 changes no dot; on idle the jump to 1
            // sets settedPage=1, and onPageSelected(1) clears it and selects dot 0.
            if (pageCount > urlCount) {
                Log.d("ViewPager", "Setted page " + settedPage + ", page " + position);
                if (settedPage == -1 || settedPage == position) {
                    settedPage = -1;
                    if (position > 0 && position <= urlCount) {
                        pageIndicatorContainer.setSelectedItem(position - 1);
                    }
                }
            } else {
                pageIndicatorContainer.setSelectedItem(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Acts only when motion ends, so the silent jump never interrupts a drag or settle.
            if ((prevScrollState == ViewPager.SCROLL_STATE_SETTLING
                    || prevScrollState == ViewPager.SCROLL_STATE_DRAGGING)
                    && state == ViewPager.SCROLL_STATE_IDLE) {
                int pageCount = pagerAdapter.getCount();
                int urlCount = pagerAdapter.getUrlCount();
                if (pageCount > urlCount) {
                    int currentItem = viewPager.getCurrentItem();
                    settedPage = -1;
                    // Page 0 holds a copy of the last image, so the pager moves to pageCount-2,
                    // the real last page (3 of 5). The last page holds a copy of the first, so it
                    // moves to page 1.
                    if (currentItem == 0) {
                        settedPage = pageCount - 2;
                        Log.d("ViewPager", "Set page " + settedPage);
                        viewPager.setCurrentItem(settedPage, false);
                    } else if (currentItem == pageCount - 1) {
                        settedPage = 1;
                        Log.d("ViewPager", "Set page " + settedPage);
                        viewPager.setCurrentItem(settedPage, false);
                    }
                }
            }
            prevScrollState = state;
        }
    };

    private ScrollView.ScrollListener scrollListener = new ScrollView.ScrollListener() {
        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // The overlay is shown only when the section straddling its top edge is opened; in
            // every other case it is hidden and its tag cleared, so a tap does nothing.
            ExpandableLayout expandableLayout = findFirstVisibleItem();
            //если первый видимый открыт
            if (expandableLayout != null) {
                if (expandableLayout.isOpened()) {
                    CharSequence current = extractString(expandableLayout);
                    stickyTitle.setTag(expandableLayout);
                    setTitleAndRestore(current);
                    // The next section below the overlay is the one whose header may push the
                    // overlay up.
                    expandableLayout = findSecondVisibleItem();
                    if (expandableLayout != null) {
                        performTranslation(expandableLayout.getHeaderLayout());
                    }
                } else {
                    stickyTitle.setTag(null);
                    stickyTitle.setVisibility(INVISIBLE);
                }
            } else {
                stickyTitle.setTag(null);
                stickyTitle.setVisibility(INVISIBLE);
            }
        }

        // Returns the first section in child order whose top lies above the overlay's top and
        // whose bottom is at or below it; only vertical screen positions are compared.
        private ExpandableLayout findFirstVisibleItem() {
            if (descriptionContainer.getChildCount() == 0) {
                return null;
            }

            int[] stickyTitleGlobalCords = new int[2];
            stickyTitle.getLocationOnScreen(stickyTitleGlobalCords);

            ExpandableLayout expandableLayout;
            int[] childGlobalCords = new int[2];
            for (int i = 0; i < descriptionContainer.getChildCount(); i++) {
                View view = descriptionContainer.getChildAt(i);
                if (view != null && view instanceof ExpandableLayout) {
                    expandableLayout = (ExpandableLayout) view;
                    expandableLayout.getLocationOnScreen(childGlobalCords);
                    int expandableBottom = childGlobalCords[1] + expandableLayout.getHeight();
                    if (childGlobalCords[1] < stickyTitleGlobalCords[1]
                            && stickyTitleGlobalCords[1] <= expandableBottom) {
                        Log.d("FirstItem", "y = " + childGlobalCords[1]);
                        return expandableLayout;
                    }
                }
            }
            return null;
        }

        // Returns the first section in child order whose top lies below the overlay's top.
        private ExpandableLayout findSecondVisibleItem() {
            if (descriptionContainer.getChildCount() == 0) {
                return null;
            }

            int[] stickyTitleGlobalCords = new int[2];
            stickyTitle.getLocationOnScreen(stickyTitleGlobalCords);

            ExpandableLayout expandableLayout;
            int[] childGlobalCords = new int[2];
            for (int i = 0; i < descriptionContainer.getChildCount(); i++) {
                View view = descriptionContainer.getChildAt(i);
                if (view != null && view instanceof ExpandableLayout) {
                    expandableLayout = (ExpandableLayout) view;
                    expandableLayout.getLocationOnScreen(childGlobalCords);
                    if (stickyTitleGlobalCords[1] < childGlobalCords[1]) {
                        Log.d("SecondItem", "y = " + childGlobalCords[1]);
                        return expandableLayout;
                    }
                }
            }
            return null;
        }

        private String findPrevString(View currentFirst) {
            return "";
        }

        // The overlay's current translation is taken off so its bottom is measured from the
        // resting position. Example: resting top 100, height 50 gives bottom 150; a header at 130
        // gives a translation of -20, moving the overlay up 20 px, and a header at 150 or lower
        // resets it to 0.
        private void performTranslation(View titleView) {
            int[] childCords = new int[2];
            titleView.getLocationOnScreen(childCords);

            int[] stickTextCords = new int[2];
            stickyTitle.getLocationOnScreen(stickTextCords);
            int stickTextBottom = stickTextCords[1] + stickyTitle.getHeight()
                    - (int) stickyTitle.getTranslationY();
            if (childCords[1] < stickTextBottom) {
                int translation = childCords[1] - stickTextBottom;
                stickyTitle.setTranslationY(translation);
            } else {
                stickyTitle.setTranslationY(0f);
            }
        }

        // Reads the title text that inflateFromDescription put into the section header.
        private String extractString(ExpandableLayout expandableLayout) {
            return ((TextView) expandableLayout.getHeaderLayout()
                    .findViewById(R.id.title)).getText().toString();
        }

        // Resets any push-up translation before showing, so performTranslation always starts from
        // the resting position.
        public void setTitleAndRestore(CharSequence charSequence) {
            stickyTitleTitle.setText(charSequence);
            stickyTitle.setTranslationY(0f);
            stickyTitle.setVisibility(VISIBLE);
        }
    };

    private View.OnClickListener stickyTitleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click passes only when ClickTimeController allows it, and it is recorded only when
            // a collapse actually happens.
            if(ClickTimeController.canPerfomClick()) {
                Object tag = v.getTag();
                // The tag is cleared before collapsing; the next scroll works out the overlay
                // state again.
                if (tag instanceof ExpandableLayout && v.getVisibility() == VISIBLE) {
                    v.setTag(null);
                    ((ExpandableLayout) tag).collapse(((ExpandableLayout) tag).getContentLayout());
                    ClickTimeController.clickPerformed();
                }
            }
        }
    };

    /**
     * Declares nothing of its own, so onImageClicked and the parser callbacks come from
     * DescriptionListener, and one object serves both this view and the parser.
     */
    public static interface ViewListener extends ProductDescriptionParser.DescriptionListener {

    }
}
