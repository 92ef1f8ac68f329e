/*
 * Shows one medicine calculation result: a header with hero image, title, segment and date, a
 * patient name field, the response and estimate blocks drawn by SavedRecipeParser, and
 * recommendation plates inserted into containersParent. onFinishInflate must run first, because it
 * finds the views and builds the shared parser listener. Then initWithData (a fresh result) or
 * initWithRecipe (a saved one) fills the header, creates the two parsers and calls showData.
 * Clicks are forwarded to an optional ViewListener. createRecipe and the image getters read the
 * state back for saving, and need one of the init methods to have run.
 */
package com.LansaZa.ufapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.utils.DataManager;
import com.LansaZa.ufapp.utils.FileManager;
import com.LansaZa.ufapp.utils.ProductDescriptionParser;
import com.LansaZa.ufapp.utils.SavedRecipeParser;
import com.LansaZa.ufapp.widget.TypeFaceEditText;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Inflated from XML, so the child ids looked up in onFinishInflate must exist in the layout that
 * hosts this view.
 */
public class CalcResultView extends RelativeLayout {

    /**
     * Set only by initWithData; createRecipe returns null while this is null, so a view opened
     * through initWithRecipe cannot produce a Recipe.
     */
    private MedicineCard mc;
    private RelativeLayout loader;
    private ImageView medicineHeroImageView;
    /**
     * Both parsers are recreated by each init method, and their image maps are what
     * getResponseImages and getEstimateImages return.
     */
    private SavedRecipeParser responseParser;
    private SavedRecipeParser estimateParser;
    /**
     * Holds the formatted time of initWithData; initWithRecipe shows the recipe's stored date on
     * screen but leaves this field untouched.
     */
    private String creationDate;
    private CalcResult calcResult;
    private TextView tvDate;
    private TextView tvSegment;
    private TextView tvMedicineName;
    private LinearLayout recipeResponseContainer;
    private LinearLayout estimateContainer;
    private LinearLayout containersParent;
    private TypeFaceEditText patientNameEditText;
    private ViewListener viewListener;
    /**
     * Supplies the segment name and input fields copied into createRecipe, so it must be non-null
     * before initWithData and createRecipe run.
     */
    ICalcSegment chosenSegment;
    /**
     * Shown while the patient name is being edited; a click on it ends editing through
     * dismissOverlay.
     */
    private View textEditOverlay;
    private LinearLayout patientNameLayout;
    private View patientNameLayoutShadow;
    private ScrollView containersScrollView;

    /**
     * Shared by every SavedRecipeParser this view creates, including the per-text recommendation
     * parsers, so all parsed content reports clicks through the same path.
     */
    SavedRecipeParser.SavedRecipeListener savedRecipeListener;
    public CalcResultView(Context context) {
        super(context);
    }

    public CalcResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalcResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Finds UI views
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recipeResponseContainer = (LinearLayout) findViewById(R.id.recipeResponseContainer);
        estimateContainer = (LinearLayout) findViewById(R.id.estimateContainer);
        containersParent = (LinearLayout) findViewById(R.id.containersParent);
        medicineHeroImageView = (ImageView) findViewById(R.id.medicineHeroImageView);
        tvMedicineName = (TextView) findViewById(R.id.medicineTitleTv);
        tvSegment = (TextView) findViewById(R.id.tvSegment);
        patientNameEditText = (TypeFaceEditText) findViewById(R.id.patientNameEditText);
        tvDate = (TextView) findViewById(R.id.recipeCreationDateTv);
        loader = (RelativeLayout) findViewById(R.id.loader);
        textEditOverlay = findViewById(R.id.searchResultsTouchOverlay);
        patientNameLayout = (LinearLayout) findViewById(R.id.patientNameLayout);
        patientNameLayoutShadow = findViewById(R.id.patientNameLayoutShadow);
        containersScrollView = (ScrollView) findViewById(R.id.containersScrollView);

        // Lets getHeroImageBitmap snapshot whatever is currently drawn, whether it came from Glide
        // or from a saved bitmap.
        medicineHeroImageView.setDrawingCacheEnabled(true);
        // The loader stays visible until an init method hides it; it is skipped in the layout
        // editor so the preview shows the content.
        if (!isInEditMode()) {
            loader.setVisibility(View.VISIBLE);
        }

        // The same call ends dismissOverlay, returning focus to this layout after the name has
        // been edited.
        requestFocus();


        LinearLayout headerMain = (LinearLayout) findViewById(R.id.headerMain);
        headerMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setViewListener may be called after
                // inflation without missing clicks.
                if (viewListener != null)
                    viewListener.productPreviewClicked();
            }
        });

        patientNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The overlay appears only when focus is gained; losing focus does not hide it,
                // only dismissOverlay does.
                if (hasFocus)
                    textEditOverlay.setVisibility(VISIBLE);
            }
        });

        patientNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action closes editing and logs the analytics event; returning true
                // for every action also consumes the others, so the editor's default handling
                // never runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dismissOverlay();
                    Analytics.logEvent(Analytics.Event.CalculatedReceiptPatientName);
                }

                return true;
            }
        });

        textEditOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOverlay();
            }
        });

        // Every callback checks viewListener for null, so content parsed before a listener is set
        // stays clickable once one is attached.
        savedRecipeListener = new SavedRecipeParser.SavedRecipeListener() {
            @Override
            public void onCachedImageClicked(long recipeId, String innerFolder, String imageName) {
                if (viewListener != null)
                    viewListener.cachedImageClicked(recipeId, innerFolder, imageName);
            }

            @Override
            public void onLinkClicked(String url) {
                if (viewListener != null)
                    viewListener.onLinkClicked(url);
            }

            @Override
            public void onImageClicked(String url) {
                if (viewListener != null)
                    viewListener.onImageClicked(url);
            }

            @Override
            public void onVideoClicked(String url) {
                if (viewListener != null)
                    viewListener.onVideoClicked(url);
            }
        };
    }

    /**
     * Hides the overlay and the soft keyboard through this view's window token, then takes focus
     * so the name field stops being the focused view.
     */
    public void dismissOverlay() {
        textEditOverlay.setVisibility(GONE);

        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(
                getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        requestFocus();
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Inits view with medicine card and calc result. Starts parsing
     */
    public void initWithData(MedicineCard medicineCard, CalcResult calcResult, ICalcSegment chosenSegment){
        // medicineCard and chosenSegment must be non-null; their title and name are read below
        // without checks.
        this.calcResult = calcResult;
        mc = medicineCard;
        this.chosenSegment = chosenSegment;
        loader.setVisibility(GONE);

        // Day, full month name and 24-hour time in the device's default locale; the string is kept
        // in creationDate so the saved recipe carries the same text that is shown.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, HH:mm");
        creationDate = sdf.format( Calendar.getInstance().getTime () );
        tvDate.setText(creationDate);

        //LOAD IMAGE
        Glide.with(getContext())
                .load(mc.getHeroImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.drawable.fish_photo)
                .into(medicineHeroImageView);

        // The title and segment name come from the live card and segment, unlike initWithRecipe,
        // which reads them from the stored recipe.
        tvMedicineName.setText(mc.getTitle());
        tvSegment.setText(chosenSegment.getName());

        //START PARSING

        responseParser = new SavedRecipeParser(getContext(),savedRecipeListener);
        // These parsers get no recipe id, unlike the ones in initWithRecipe, which are built with
        // the recipe's id and a block name.
        estimateParser = new SavedRecipeParser(getContext(), savedRecipeListener);

        showData();
    }

    /**
     * Inits view with saved recipe data and LOAD IT
     */
    public void initWithRecipe(Recipe recipe){
        loader.setVisibility(GONE);

        // Only calcResult is taken from the recipe; mc, chosenSegment and creationDate keep their
        // previous values.
        this.calcResult = recipe.getCalcResult();

        tvDate.setText(recipe.getCreationDate());
        tvMedicineName.setText(recipe.getMedicineTitle());
        tvSegment.setText(recipe.getSegmentName());
        // The hero image is read from local storage by recipe id instead of being loaded from a
        // URL.
        medicineHeroImageView.setImageBitmap(FileManager.current().loadRecipeHeroImage(getContext(), recipe.getId()));

        // A saved recipe is read-only, so the name field takes no typing and cannot get focus.
        patientNameEditText.setInputType(InputType.TYPE_NULL);
        patientNameEditText.setFocusable(false);
        patientNameEditText.setFocusableInTouchMode(false);

        // With no stored name, the row and its shadow are hidden and the scroll view's padding is
        // set to zero.
        if ( recipe.getPatientName() == null || recipe.getPatientName().isEmpty() ) {
            patientNameLayout.setVisibility(GONE);
            patientNameLayoutShadow.setVisibility(GONE);

            containersScrollView.setPadding(0, 0, 0, 0);
        } else {
            patientNameEditText.setText(recipe.getPatientName());
        }

        // Each block's parser gets the recipe id plus its own name, "response" or "estimate", so
        // the two blocks' content stays apart.
        responseParser = new SavedRecipeParser(getContext(), savedRecipeListener, recipe.getId(), "response");
        estimateParser = new SavedRecipeParser(getContext(), savedRecipeListener, recipe.getId(), "estimate");


        showData();
    }

    /**
     * Applies the same read-only treatment as initWithRecipe, but decides whether to hide the row
     * from the text currently typed.
     */
    public void disablePatientNameInput() {
        patientNameEditText.setInputType(InputType.TYPE_NULL);
        patientNameEditText.setFocusable(false);
        patientNameEditText.setFocusableInTouchMode(false);

        // An empty or null name hides the row; a typed name stays visible but can no longer be
        // edited.
        if ( patientNameEditText.getText() == null  ||  patientNameEditText.getText().length() == 0 ) {
            patientNameLayout.setVisibility(GONE);
            patientNameLayoutShadow.setVisibility(GONE);

            containersScrollView.setPadding(0, 0, 0, 0);
        }
    }


    /**
     * After parsing is done params are filled and we need to show them
     */
    private void showData(){
        // With a null calcResult nothing below is drawn and all sections keep their layout
        // defaults.
        if(calcResult!=null){
            // An empty response leaves its container empty, but only the estimate section hides
            // its header and content when empty.
            if(calcResult.getResponse()!=null&&!calcResult.getResponse().isEmpty())
            responseParser.inflate(calcResult.getResponse(), recipeResponseContainer);

            if(calcResult.getEstimate()!=null&&!calcResult.getEstimate().isEmpty())
                estimateParser.inflate(calcResult.getEstimate(), estimateContainer);
            else{
                findViewById(R.id.estimateContentLayout).setVisibility(GONE);
                findViewById(R.id.estimateHeaderTv).setVisibility(GONE);
            }

            Collection<CalcResult.InAppLink> inAppLinks = calcResult.getRecommendationInAppLinks();
            Collection<CalcResult.RecommendationPdf> pdfLinks = calcResult.getRecommendationPdfs();
            Collection<CalcResult.WebLink> webLinks = calcResult.getRecommendationWebLinks();
            Collection<String> recommendationTexts = calcResult.getRecommendationTexts();

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Plates are inserted from child index 5 of containersParent, after the first five
            // children, so that parent needs at least five children. Order is in-app links, then
            // PDFs, then web links, then texts, each in collection order; for example, two in-app
            // links and one PDF land at indices 5, 6 and 7.
            int platePosition = 5;

            // The "recommended" header is hidden only when all four collections are null or empty.
            if( (inAppLinks==null||inAppLinks.isEmpty())
                    &&(pdfLinks==null||pdfLinks.isEmpty())
                    &&(webLinks==null||webLinks.isEmpty())
                    &&(recommendationTexts==null||recommendationTexts.isEmpty())){
                findViewById(R.id.recommendedHeaderTv).setVisibility(GONE);
            }
            if(inAppLinks!=null){
                for(final CalcResult.InAppLink inAppLink: inAppLinks){
                    View v = layoutInflater.inflate(R.layout.calc_result_product_plate, containersParent, false);
                    TextView productTitleTv = (TextView) v.findViewById(R.id.productTitleTv);
                    TextView productFormTv = (TextView) v.findViewById(R.id.productFormTv);
                    ImageView productCoverImage = (ImageView) v.findViewById(R.id.productCoverImage);
                    ImageView draftImage = (ImageView) v.findViewById(R.id.catalogListViewDraftImage);
                    ImageView calcImage = (ImageView) v.findViewById(R.id.catalogListViewCalcImage);
                    productTitleTv.setText(inAppLink.getProductTitle());
                    productFormTv.setText(inAppLink.getProductMedicineForm());
                    // A missing or empty URL loads the placeholder drawable directly, the same
                    // image used as Glide's error fallback.
                    if(inAppLink.getHeroImageUrl()!=null&&!inAppLink.getHeroImageUrl().isEmpty()){
                        //LOAD IMAGE
                        Glide.with(getContext())
                                .load(inAppLink.getHeroImageUrl())
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .error(R.drawable.fish_photo)
                                .into(productCoverImage);
                    }
                    else{
                        Glide.with(getContext()).load(R.drawable.fish_photo).into(productCoverImage);
                    }

                    // The calculator and draft badges are set explicitly on both branches.
                    if(inAppLink.hasCalculator())
                        calcImage.setVisibility(VISIBLE);
                    else calcImage.setVisibility(GONE);
                    if(inAppLink.isDraft())
                        draftImage.setVisibility(VISIBLE);
                    else draftImage.setVisibility(GONE);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks are ignored when there is no listener or the product barcode
                            // is null or empty; otherwise the segment id and variables to copy are
                            // passed to the host.
                            if(viewListener!=null&&inAppLink.getProductBarcode()!=null&&!inAppLink.getProductBarcode().isEmpty())
                                viewListener.inAppLinkClicked(inAppLink.getProductBarcode(), inAppLink.getSelectedSegmentId(), inAppLink.getVariablesToCopy());

                        }
                    });
                    containersParent.addView(v, platePosition++);
                }
            }
            if(pdfLinks!=null){
                for(final CalcResult.RecommendationPdf pdfLink: pdfLinks){
                    View v = layoutInflater.inflate(R.layout.calc_result_pdf_plate, containersParent, false);
                    TextView pdfTitleTv = (TextView) v.findViewById(R.id.pdfTitleTv);
                    pdfTitleTv.setText(pdfLink.getTitle());
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (viewListener != null) {
                                // PDF plates open only with a network connection; offline the user
                                // gets a short toast, and with no listener nothing happens at all.
                                if (DataManager.connectedToInternet(getContext()))
                                    viewListener.pdfClicked(pdfLink.getPdfUrl());
                                else
                                    Toast.makeText(getContext(), R.string.recipe_cannot_open_link_pdf_no_internet, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    containersParent.addView(v, platePosition++);
                }
            }
            if(webLinks!=null){
                for(final CalcResult.WebLink webLink: webLinks){
                    View v = layoutInflater.inflate(R.layout.calc_result_web_plate, containersParent, false);
                    TextView webTitleTv = (TextView) v.findViewById(R.id.webTitleTv);
                    webTitleTv.setText(webLink.getTitle());
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (viewListener != null) {
                                // Web plates reuse onLinkClicked, the same callback the parsers
                                // use for inline links, behind the same connectivity check as
                                // PDFs.
                                if (DataManager.connectedToInternet(getContext()))
                                    viewListener.onLinkClicked(webLink.getUrl());
                                else
                                    Toast.makeText(getContext(), R.string.recipe_cannot_open_link_pdf_no_internet, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    containersParent.addView(v, platePosition++);
                }
            }
            if (recommendationTexts!=null){
                for(final String recommendationText: recommendationTexts){
                    View v = layoutInflater.inflate(R.layout.calc_result_recommendation_text, containersParent, false);
                    LinearLayout recommendationTextContainer = (LinearLayout) v.findViewById(R.id.recommendationTextContainer);

                    // Each text gets its own short-lived parser that is not stored, so images it
                    // loads are absent from getResponseImages and getEstimateImages.
                    SavedRecipeParser recommendationTextParser = new SavedRecipeParser(getContext(), savedRecipeListener);
                    recommendationTextParser.inflate(recommendationText, recommendationTextContainer);
                    containersParent.addView(v, platePosition++);
                }
            }
        }
    }


    /**
     * Collects all views data, creates RECIPE object and returns it
     */
    @Nullable
    public Recipe createRecipe(){
        // Returns null unless initWithData supplied both the card and the result; the patient name
        // may be an empty string.
        Recipe recipe = null;
        if (mc != null && calcResult != null) {
            recipe = new Recipe();
            recipe.setMedicineTitle(mc.getTitle());
            recipe.setHasCalculator(mc.hasCalculator());
            recipe.setIsDraft(mc.isDraft());
            recipe.setCalcResult(calcResult);
            recipe.setCreationDate(creationDate);
            recipe.setPatientName(patientNameEditText.getText().toString());
            recipe.setMedicineForm(mc.getForm());
            recipe.setSegmentName(chosenSegment.getName());
            recipe.setMedicineBarcode(mc.getBarcode());
            // The input fields are copied into a new list, so later changes to the segment's list
            // do not alter the recipe's.
            recipe.setInputFields(new ArrayList<>(chosenSegment.getInputFields()));
        }
        return recipe;
    }

    /**
     * Rebuilds the drawing cache enabled in onFinishInflate and returns it, capturing the image as
     * displayed rather than the source file.
     */
    public Bitmap getHeroImageBitmap(){
        medicineHeroImageView.buildDrawingCache();
        return medicineHeroImageView.getDrawingCache();
    }
    /**
     * The map comes from the response parser created by the last init method, so this must be
     * called after one of them.
     */
    public HashMap<String, Bitmap> getResponseImages(){
        return responseParser.getImagesMap();
    }
    public HashMap<String, Bitmap> getEstimateImages(){
        return estimateParser.getImagesMap();
    }


    /**
     * Extends the product description listener, so the link, image and video callbacks that the
     * parsers and web plates call come from that parent type.
     */
    public interface ViewListener extends ProductDescriptionParser.DescriptionListener{
        /**
         * Called with the recipe id, folder and image name the parser reports for content loaded
         * from a saved recipe.
         */
        void cachedImageClicked(long recipeId, String innerFolder, String imageName);
        void pdfClicked(String pdfUrl);
        /**
         * fieldsToCopy carries the in-app link's variables so the host can prefill the target
         * product's calculator.
         */
        void inAppLinkClicked(String inAppBarcode, int selectedSegmentId, List<String> fieldsToCopy);
        void productPreviewClicked();

    }

}
