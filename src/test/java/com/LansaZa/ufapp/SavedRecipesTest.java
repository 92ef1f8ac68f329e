/*
 * Robolectric tests for recipes saved from calculator results: saving, the saved list, opening,
 * sharing, deleting and the size limit. save reuses CalculatorTest's flow to produce a result,
 * types a patient name and waits for the toast. stored reads the recipes back through
 * SavedRecipesModel. List tests open SavedRecipesFragment in MainActivity and force a 480 by 800
 * layout so rows have positions. They then feed touches through dispatchTouchEvent to tap or swipe
 * rows. Saved recipes stay in app storage across calls within a test, so later saves and reads see
 * earlier ones.
 */
package com.LansaZa.ufapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.LansaZa.ufapp.activities.CalcResultActivity;
import com.LansaZa.ufapp.activities.MainActivity;
import com.LansaZa.ufapp.fragments.MainFragment;
import com.LansaZa.ufapp.fragments.SavedRecipesFragment;
import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.model.SavedRecipesModel;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.pojo.XmlSavedRecipesSource;
import com.LansaZa.ufapp.utils.FileManager;
import com.LansaZa.ufapp.utils.SavedRecipeParser;
import com.LansaZa.ufapp.view.CalcResultView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the hero image is saved from the drawn view
public class SavedRecipesTest {

    /**
     * The application context is the one the app uses, so stored() and file checks read the same
     * storage as the code under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Calculates Samplemycin's set A, types the patient and saves; returns the result screen once
     * the app says what happened.
     */
    static CalcResultActivity save(String patient) throws InterruptedException {
        // Two saves made back to back would otherwise get the same id.
        Thread.sleep(5); // recipe ids are the save time in ms
        final CalcResultActivity result = CalculatorTest.calculate(CalculatorTest.enterSetA());
        ((EditText) result.findViewById(R.id.patientNameEditText)).setText(patient);
        // Clearing old toasts lets the wait and getTextOfLatestToast see only this save's message.
        ShadowToast.reset();
        shadowOf(result).clickMenuItem(R.id.saveRecipe);
        TestScreens.waitForToast();
        return result;
    }

    private List<Recipe> stored() {
        List<Recipe> recipes = new SavedRecipesModel(context).loadRecipes();
        // A null result from loadRecipes becomes an empty list, so size checks work before
        // anything is stored.
        return recipes != null ? recipes : new ArrayList<Recipe>();
    }

    /**
     * The list is laid out before it is returned, because tap and swipeLeft read row positions
     * from its child views.
     */
    private static RecyclerView openList(MainActivity main) {
        main.goTo(SavedRecipesFragment.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recipesRecyclerView);
        layOut(main);
        return list;
    }

    /**
     * Runs posted and delayed work for a second. The activity is built without being made visible,
     * so the decor view is then measured and laid out by hand at an exact 480 by 800.
     */
    private static void layOut(MainActivity main) {
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * Reads the adapter's data at that position, not the row view.
     */
    private static String patientAt(RecyclerView list, int position) {
        return ((com.LansaZa.ufapp.adapters.RecipeRecyclerAdapter) list.getAdapter()).getItem(position).getPatientName();
    }

    private static void touch(RecyclerView list, int action, float x, float y, long time) {
        // Uses a down time of 0 and the given event time. The event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(MainActivity main, RecyclerView list, int position) {
        // getChildAt indexes on-screen rows, which match adapter positions only while the list is
        // scrolled to the top.
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, 100, y, now);
        // Down and up 50 ms apart at x 100 in the middle of the row make a tap.
        touch(list, MotionEvent.ACTION_UP, 100, y, now + 50);
        shadowOf(main.getMainLooper()).idle();
    }

    /**
     * Drags a row to the left over most of the list's width at a steady speed, as a finger does:
     * each move is shorter than the touch slop.
     */
    private static void swipeLeft(MainActivity main, RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, 400, y, now);
        // Sixty moves of 5 pixels, 5 ms apart, take the finger from x 400 to x 100: 300 pixels in
        // 300 ms.
        for (int step = 1; step <= 60; step++) {
            touch(list, MotionEvent.ACTION_MOVE, 400 - step * 5, y, now + step * 5);
        }
        touch(list, MotionEvent.ACTION_UP, 100, y, now + 310);
        // Gives the swipe time to settle, then lays out again so the next gesture sees current row
        // positions.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layOut(main);
    }

    @Test
    public void savingStoresTheRecipeAndLocksTheName() throws Exception {
        CalcResultActivity result = save("John Smith");
        assertEquals(result.getString(R.string.recipe_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(result.findViewById(R.id.patientNameEditText).isFocusable());
        List<Recipe> recipes = stored();
        assertEquals(1, recipes.size());
        Recipe recipe = recipes.get(0);
        assertEquals("John Smith", recipe.getPatientName());
        assertEquals("Adults", recipe.getSegmentName());
        assertEquals("4600000000015", recipe.getMedicineBarcode());
        // The hero image is stored as hero.png in a folder named by the recipe id inside the app's
        // private "images" directory.
        assertTrue(new File(new File(context.getDir("images", Context.MODE_PRIVATE), String.valueOf(recipe.getId())), "hero.png").exists());
    }

    @Test
    public void listIsNewestFirstWithEmptyStateAndSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openList(main);
        // With nothing saved the empty-state layout is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noRecipesLayout).getVisibility());

        save("Anna Lee");
        save("John Smith");
        // Leaving and reopening the list makes it show the two recipes saved meanwhile.
        main.goTo(MainFragment.class);
        RecyclerView list = openList(main);
        assertEquals(View.GONE, main.findViewById(R.id.noRecipesLayout).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // John Smith was saved second, so newest-first puts him at position 0.
        assertEquals("John Smith", patientAt(list, 0));
        Recipe newest = ((com.LansaZa.ufapp.adapters.RecipeRecyclerAdapter) list.getAdapter()).getItem(0);
        assertTrue(new File(newest.getHeroImagePath()).exists());

        main.getToolbar().getMenu().performIdentifierAction(R.id.searchMenuButton, 0);
        SearchView searchView = (SearchView) main.getToolbar().getMenu().findItem(R.id.searchMenuButton).getActionView();
        // The lower-case query matches "Anna Lee", so the filter ignores case. "samplemycin"
        // matches both, so it also searches the medicine.
        searchView.setQuery("anna", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Anna Lee", patientAt(list, 0));
        searchView.setQuery("samplemycin", false);
        assertEquals(2, list.getAdapter().getItemCount());
        searchView.setQuery("zzz", false);
        // A query with no match shows the not-found layout quoting the query.
        assertEquals(View.VISIBLE, main.findViewById(R.id.nothingFoundLayout).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.catalogSearchNotFoundTextView)).getText().toString().contains("zzz"));
    }

    @Test
    public void aTappedRecipeOpensItsStoredResultReadOnly() throws Exception {
        save("John Smith");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openList(main);
        tap(main, list, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CalcResultActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from the exact intent the tap produced.
        CalcResultActivity result = Robolectric.buildActivity(CalcResultActivity.class, open).setup().get();
        String shown = CalculatorTest.texts(result.findViewById(R.id.containersParent));
        assertTrue(shown, shown.contains("Daily dose: 152.0 mg (reduce dose)"));
        assertTrue(shown, shown.contains("Analogex"));
        EditText patient = (EditText) result.findViewById(R.id.patientNameEditText);
        assertEquals("John Smith", patient.getText().toString());
        assertFalse(patient.isFocusable());
        ImageView hero = (ImageView) result.findViewById(R.id.medicineHeroImageView);
        // The hero image is loaded back from the saved file.
        assertNotNull(((BitmapDrawable) hero.getDrawable()).getBitmap());
    }

    @Test
    public void aSwipedRecipeIsDeletedOnTheNextSwipeOrWhenLeaving() throws Exception {
        save("Anna Lee");
        save("John Smith");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openList(main);
        // The first swipe only marks row 0, the newest recipe, and both recipes stay stored.
        swipeLeft(main, list, 0);
        com.LansaZa.ufapp.adapters.RecipeRecyclerAdapter adapter = (com.LansaZa.ufapp.adapters.RecipeRecyclerAdapter) list.getAdapter();
        assertEquals(0, adapter.getMarkedViewPosition());
        assertEquals(2, stored().size());

        // Swiping the other row deletes the first for good and marks this one.
        swipeLeft(main, list, 1);
        // Deletion does not finish within the swipe, so the test polls storage.
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return stored().size() == 1;
            }
        });
        assertEquals("Anna Lee", stored().get(0).getPatientName());
        assertEquals("Anna Lee", adapter.getMarkedRecipe().getPatientName());

        // Leaving the list deletes the recipe still marked.
        main.goTo(MainFragment.class);
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return stored().isEmpty();
            }
        });
    }

    @Test
    public void anOpenedRecipeIsSharedByMailOrDeleted() throws Exception {
        save("John Smith");
        Recipe recipe = stored().get(0);
        Intent open = new Intent(context, CalcResultActivity.class).putExtra(CalcResultActivity.RECIPE_EXTRA, recipe);
        CalcResultActivity result = Robolectric.buildActivity(CalcResultActivity.class, open).setup().get();

        // Sharing opens a chooser around a mailto SENDTO intent. Its subject holds the upper-cased
        // medicine name and its body holds the daily dose.
        shadowOf(result).clickMenuItem(R.id.shareRecipe);
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("SAMPLEMYCIN"));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Daily dose: 152.0 mg"));

        // Deleting from the opened result finishes the screen and removes the recipe from storage.
        shadowOf(result).clickMenuItem(R.id.deleteRecipe);
        assertTrue(result.isFinishing());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void limitOfThirtyAndASavedRecipeReadsBackEqual() throws Exception {
        CalcResultActivity first = save("John Smith");
        Recipe saved = stored().get(0);
        // A recipe rebuilt from the live result view is compared with the one read back from
        // storage, which checks that saving and loading keep the result.
        Recipe fresh = ((CalcResultView) first.findViewById(R.id.containersScrollView).getParent()).createRecipe();
        CalcResult calc = saved.getCalcResult();
        assertEquals(fresh.getCalcResult().getResponse(), calc.getResponse());
        assertEquals(fresh.getCalcResult().getEstimate(), calc.getEstimate());
        assertEquals(fresh.getCalcResult().getRecommendationTexts(), calc.getRecommendationTexts());
        assertEquals("Analogex", calc.getRecommendationInAppLinks().iterator().next().getProductTitle());
        assertEquals("https://example.org/", calc.getRecommendationWebLinks().iterator().next().getUrl());
        assertEquals("http://localhost:8765/files/samplemycin.pdf", calc.getRecommendationPdfs().iterator().next().getPdfUrl());
        List<String> inputs = new ArrayList<>();
        for (CalcInputFieldBase field : saved.getInputFields()) {
            // Inputs read as variable=value, for example %weight%=50.0.
            inputs.add(field.getVariableName() + "=" + field.getInputResult());
        }
        assertTrue(inputs.toString(), inputs.contains("%weight%=50.0"));
        assertTrue(inputs.toString(), inputs.contains("%severity%=severe"));
        assertTrue(inputs.toString(), inputs.contains("%preg%=yes"));

        List<Recipe> thirty = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            thirty.add(saved);
        }
        XmlSavedRecipesSource source = new XmlSavedRecipesSource();
        source.setRecipes(thirty);
        // Writes thirty copies straight to the recipes XML so the limit is reached without thirty
        // real saves.
        FileManager.current().saveRecipesXml(context, source, new Persister());
        // The save is refused with the limit toast, the count stays at 30, and the name field
        // stays editable.
        CalcResultActivity refused = save("Anna Lee");
        assertEquals(refused.getString(R.string.recipes_limit_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(30, stored().size());
        assertNotNull(refused.findViewById(R.id.patientNameEditText));
        assertTrue(refused.findViewById(R.id.patientNameEditText).isFocusable());
    }

    @Test
    public void recipeTextKeepsItsSpacesAndTheTextAroundImages() {
        LinearLayout layout = new LinearLayout(context);
        // The listener is null and nothing is tapped. Expected texts show that spaces around bold
        // text and both sides of each inline image are kept.
        new SavedRecipeParser(context, null).inflate("Take twice a day.<p>Before <b>meals</b> or <img src=\"http://localhost:1/a.png\"> after"
                + " <a href=\"https://example.org/\">the <img src=\"http://localhost:1/b.png\"> chart</a> below.</p>", layout);
        String shown = InfoScreensTest.texts(layout).toString();
        for (String text : Arrays.asList("Take twice a day.", "Before meals or", "after the", "chart below.")) {
            assertTrue(shown, shown.contains(text));
        }
    }
}
