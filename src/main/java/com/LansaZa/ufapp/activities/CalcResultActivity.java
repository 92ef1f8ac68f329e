/*
 * Shows a calculation result in CalcResultView in one of two modes, chosen in onCreate. In the
 * first, a saved Recipe passed under RECIPE_EXTRA is shown as it is. In the second, the card and
 * segment id from the intent are looked up, CalcResultModel computes the result, and
 * calcResultListener hands it to the view on the UI thread. Saving reports back through the same
 * listener, whose success path sets recipeSaved and rebuilds the menu. The view reports taps on
 * links, images, PDFs, in-app links and the product preview to this activity, and each tap opens
 * another screen.
 */
package com.LansaZa.ufapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.model.CalcResultModel;
import com.LansaZa.ufapp.model.RecipeModel;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.utils.DataManager;
import com.LansaZa.ufapp.utils.ErrorMessageShower;
import com.LansaZa.ufapp.utils.PDFLoader;
import com.LansaZa.ufapp.view.CalcResultView;

import java.io.File;
import java.util.List;

/**
 * Result of a calculation, either computed now for a card and segment, or read from a saved
 * recipe ("Recipe" extra). A new result can be saved as a recipe; a saved one shared or deleted.
 */
public class CalcResultActivity extends AppCompatActivity implements CalcResultView.ViewListener {

    /**
     * SavedRecipesFragment puts the tapped recipe under this key when it opens this screen.
     */
    public static final String RECIPE_EXTRA = "Recipe";

    private CalcResultView view;
    private CalcResultModel model;
    /**
     * Set only when a new result is computed; null while a saved recipe is shown. The same holds
     * for segment and model.
     */
    private MedicineCard medicineCard;
    private ICalcSegment segment;
    /**
     * Non-null only when a saved recipe is shown; onCreateOptionsMenu uses this to choose between
     * Save and Share/Delete.
     */
    private Recipe recipe;
    /**
     * Becomes true after the model reports a successful save, and from then on Save stays hidden
     * for this result.
     */
    private boolean recipeSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = (CalcResultView) getLayoutInflater().inflate(R.layout.activity_calc_result, null);
        setContentView(view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.calc_result_title);
        view.setViewListener(this);

        // When a recipe extra is present, the card extras are never read and no model is created.
        recipe = (Recipe) getIntent().getSerializableExtra(RECIPE_EXTRA);
        if (recipe != null) {
            view.initWithRecipe(recipe);
            return;
        }
        medicineCard = (MedicineCard) getIntent().getSerializableExtra("MedicineCard");
        // This is -1 when the extra is missing. If no segment has the id, segment stays null.
        // Because the loop does not stop at the first match, the last segment with a duplicate id
        // is kept.
        int segmentId = getIntent().getIntExtra("CalcSegmentId", -1);
        for (ICalcSegment calcSegment : medicineCard.getCalcSegments()) {
            if (calcSegment.getId() == segmentId) {
                segment = calcSegment;
            }
        }
        // The result comes back through calcResultListener, not as a return value.
        model = new CalcResultModel(this, calcResultListener);
        model.getCalcResult(segment, medicineCard.getId());
    }

    private CalcResultModel.CalcResultListener calcResultListener = new CalcResultModel.CalcResultListener() {
        @Override
        public void runCalcResultListenerCallback(final CalcResult calcResult) {
            // The view is only touched on the UI thread, whichever thread the model calls back on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No update is made when the result arrives after the screen has begun
                    // finishing.
                    if (!isFinishing()) {
                        view.initWithData(medicineCard, calcResult, segment);
                    }
                }
            });
        }

        @Override
        public void onRecipeSavedCallback() {
            showToastOnUiThread(R.string.recipe_saved, true);
        }

        @Override
        public void onRecipesLimitReached() {
            showToastOnUiThread(R.string.recipes_limit_reached, false);
        }
    };

    /**
     * Both save outcomes come here. Only saved=true locks the patient name and re-runs
     * onCreateOptionsMenu, where recipeSaved now hides Save. The limit case only shows its
     * message.
     */
    private void showToastOnUiThread(final int messageId, final boolean saved) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (saved) {
                    recipeSaved = true;
                    view.disablePatientNameInput();
                    supportInvalidateOptionsMenu();
                }
                Toast.makeText(CalcResultActivity.this, messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_calc_result, menu);
        // Save shows only for a freshly computed result that has not been saved yet. Share and
        // Delete show only for a saved recipe.
        menu.findItem(R.id.saveRecipe).setVisible(recipe == null && !recipeSaved);
        menu.findItem(R.id.shareRecipe).setVisible(recipe != null);
        menu.findItem(R.id.deleteRecipe).setVisible(recipe != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.saveRecipe:
                Recipe newRecipe = view.createRecipe();
                // Null until the result has been shown.
                if (newRecipe != null) {
                    view.dismissOverlay();
                    // model is non-null here because Save is visible only when recipe is null, and
                    // that is the mode that creates the model.
                    model.saveRecipeAsync(this, newRecipe, view.getHeroImageBitmap(), view.getResponseImages(), view.getEstimateImages());
                }
                return true;
            case R.id.shareRecipe:
                new RecipeModel(this).shareRecipe(recipe);
                return true;
            case R.id.deleteRecipe:
                // The screen closes because the recipe it shows is deleted.
                new RecipeModel(this).deleteRecipe(recipe);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLinkClicked(String url) {
        startActivity(new Intent(this, WebActivity.class).putExtra("UrlToOpen", url));
    }

    @Override
    public void onImageClicked(String url) {
        startActivity(new Intent(this, ImageActivity.class).putExtra("Image", url));
    }

    @Override
    public void onVideoClicked(String url) {
        startActivity(new Intent(this, VideoActivity.class).putExtra("LinkToVideoExtra", url));
    }

    @Override
    public void cachedImageClicked(long recipeId, String innerFolder, String imageName) {
        // The same place FileManager.saveRecipeImage writes to: images/<recipeId>/<folder>/<name>.
        File image = new File(new File(new File(getDir("images", MODE_PRIVATE), String.valueOf(recipeId)), innerFolder), imageName);
        // If the file is missing, the tap does nothing and no message is shown.
        if (image.exists()) {
            startActivity(new Intent(this, ImageActivity.class).putExtra("Image", Uri.fromFile(image).toString()));
        }
    }

    @Override
    public void pdfClicked(final String pdfUrl) {
        // The loader is started at once. It reports either the downloaded file or a failure, and
        // each result opens a different follow-up.
        new PDFLoader(this, new PDFLoader.LoadListener() {
            @Override
            public void loadFinished(File pdfDoc) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdfDoc), CalcResultActivity.this,
                        com.artifex.mupdfdemo.MuPDFActivity.class));
            }

            @Override
            public void loadFailed() {
                // The error dialog is posted to the UI thread because the failure callback's
                // thread is not known here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorMessageShower.showErrorMessage(CalcResultActivity.this, getString(R.string.pdf_error_title),
                                getString(R.string.pdf_error_message), getString(R.string.dialog_close),
                                getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // Retry calls this method again, which starts a new
                                            // loader for the same address; Close only dismisses
                                            // the dialog.
                                            pdfClicked(pdfUrl);
                                        }
                                    }
                                });
                    }
                });
            }
        }, pdfUrl).start();
    }

    @Override
    public void inAppLinkClicked(String inAppBarcode, final int selectedSegmentId, final List<String> fieldsToCopy) {
        DataManager.current().getMedicineCard(this, inAppBarcode, new DataManager.GetMedicineCardListener() {
            @Override
            public void runMedicineCardCallback(@Nullable MedicineCard linkedCard) {
                // If the linked card cannot be fetched, the tap has no effect.
                if (linkedCard == null) {
                    return;
                }
                // A link names a segment only when the linked card has one of that id.
                int segmentToOpen = -1;
                if (linkedCard.getCalcSegments() != null) {
                    for (ICalcSegment linkedSegment : linkedCard.getCalcSegments()) {
                        if (linkedSegment.getId() == selectedSegmentId) {
                            segmentToOpen = selectedSegmentId;
                            // Inputs are copied only when this screen computed its own result. For
                            // a saved recipe segment is null, so nothing is copied.
                            if (fieldsToCopy != null && segment != null) {
                                copyInputs(segment, linkedSegment, fieldsToCopy);
                            }
                        }
                    }
                }
                Intent intent = new Intent(CalcResultActivity.this, ProductActivity.class);
                intent.putExtra("MedicineExtra", linkedCard);
                // This stays -1 when no segment matched, and ProductActivity then opens on the
                // description.
                intent.putExtra("SegmentToOpen", segmentToOpen);
                startActivity(intent);
            }
        });
    }

    /**
     * Copies the entered values of the listed variables into the fields of the same name.
     */
    @SuppressWarnings("unchecked")
    private static void copyInputs(ICalcSegment from, ICalcSegment to, List<String> variables) {
        // The list check uses the source name exactly, while matching against the target ignores
        // case. For example, with variables ["weight"], a source "weight" is copied into a target
        // "Weight" of the same input type, but a source "Weight" is not copied at all.
        for (CalcInputFieldBase source : from.getInputFields()) {
            for (CalcInputFieldBase target : to.getInputFields()) {
                if (variables.contains(source.getVariableName())
                        && source.getVariableName().equalsIgnoreCase(target.getVariableName())
                        && source.getInputType() == target.getInputType()) {
                    target.setInputResult(source.getInputResult());
                }
            }
        }
    }

    @Override
    public void productPreviewClicked() {
        // From a saved recipe medicineCard is null, so the barcode comes from the recipe. In both
        // cases the card is fetched again before ProductActivity opens.
        String barcode = medicineCard != null ? medicineCard.getBarcode() : recipe.getMedicineBarcode();
        DataManager.current().getMedicineCard(this, barcode, new DataManager.GetMedicineCardListener() {
            @Override
            public void runMedicineCardCallback(@Nullable MedicineCard card) {
                if (card != null) {
                    startActivity(new Intent(CalcResultActivity.this, ProductActivity.class).putExtra("MedicineExtra", card));
                }
            }
        });
    }
}
