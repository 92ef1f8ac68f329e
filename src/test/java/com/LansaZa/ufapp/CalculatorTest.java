/*
 * Drives the product calculator through its screens. openCalculator reaches it from a product
 * page. The row, choose, switchTo and type helpers fill input rows found by their variable-name
 * tags, and calculate presses the button, builds the result activity from the recorded intent and
 * waits until its loader is gone. The tests then read the shown texts of the result plates and
 * click web, PDF and product plates to check what each one starts. Several helpers idle the main
 * looper after a click because dialogs and fragment changes are posted rather than applied at
 * once.
 */
package com.LansaZa.ufapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.LansaZa.ufapp.activities.CalcResultActivity;
import com.LansaZa.ufapp.activities.ProductActivity;
import com.LansaZa.ufapp.activities.WebActivity;
import com.LansaZa.ufapp.fragments.ProductCalcFragment;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.server.BackendServer;
import com.LansaZa.ufapp.view.FloatSeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.LansaZa.ufapp.fragments.ProductDescriptionFragment;
import com.artifex.mupdfdemo.MuPDFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Samplemycin's calculator, opened from its product page as a user opens it.
     */
    static ProductActivity openCalculator(String barcode) {
        // The card comes from the bundled data by barcode and travels under MedicineExtra, the key
        // the product activity is read with throughout these tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class);
        intent.putExtra("MedicineExtra", TestScreens.card(barcode));
        // A finger's taps put the window in touch mode, where a cleared focus stays cleared.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // visible() attaches the window, so focus changes and isShown checks behave as they do on
        // a screen.
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().visible().get();
        // productModeSwitcher moves the product page to ProductCalcFragment; the idle lets that
        // transaction finish before any caller looks for input rows.
        shadowOf(activity).clickMenuItem(R.id.productModeSwitcher);
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    static void pickSegment(ProductActivity activity, int index) {
        // Segments are radio buttons in segmentsRadioGroup; setChecked on the child at index fires
        // the group's change callback just as a tap does.
        RadioGroup segments = (RadioGroup) activity.findViewById(R.id.segmentsRadioGroup);
        ((RadioButton) segments.getChildAt(index)).setChecked(true);
    }

    static View row(ProductActivity activity, String variable) {
        // Each input row carries its variable name, such as %weight%, as its view tag. A tag that
        // is not found gives null, and the caller then fails on its next call with a
        // NullPointerException.
        return activity.findViewById(R.id.productCalcLayout).findViewWithTag(variable);
    }

    /**
     * Opens a one-of or several-of row's dialog, ticks the given items and presses OK.
     */
    static void choose(ProductActivity activity, String variable, int... items) {
        row(activity, variable).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The dialog opened by the row click is taken to be the latest dialog shown, so nothing
        // else may open a dialog in between.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int item : items) {
            // Each index is a position in the dialog's list, counted from zero; the same index is
            // passed as the id.
            list.performItemClick(null, item, item);
        }
        // Pressing OK commits the ticks; the row's summary and any rows that depend on it change
        // only after the following idle.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    static void switchTo(ProductActivity activity, String variable, String label) {
        // The radio buttons inside a switch row carry their labels as tags, so label must match a
        // tag exactly.
        RadioGroup group = (RadioGroup) row(activity, variable).findViewById(R.id.switchInputFieldRadioGroup);
        ((RadioButton) group.findViewWithTag(label)).setChecked(true);
    }

    /**
     * Types a number into a number field and leaves it, as the keyboard's done key does.
     */
    static void type(ProductActivity activity, String variable, String number) {
        EditText editText = (EditText) row(activity, variable).findViewById(R.id.calcInputFieldNumberEditText);
        // Taking focus first and clearing it after the text is set mirrors typing and leaving the
        // field; setText alone would skip the loss of focus that ends an entry.
        editText.requestFocus();
        editText.setText(number);
        editText.clearFocus();
    }

    static View calculateButton(ProductActivity activity) {
        return activity.findViewById(R.id.productCalcButton);
    }

    /**
     * Presses Calculate and shows the result screen it opens, once the result is in.
     */
    static CalcResultActivity calculate(ProductActivity activity) {
        calculateButton(activity).performClick();
        // getNextStartedActivity removes the intent it returns, so each call consumes one start.
        // Robolectric only records started activities, which is why the result screen is built
        // here by hand from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalcResultActivity.class.getName(), intent.getComponent().getClassName());
        final CalcResultActivity result = Robolectric.buildActivity(CalcResultActivity.class, intent).setup().visible().get();
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                // The loader turning GONE marks the point at which the calculation has delivered
                // its result; TestScreens.waitFor blocks until then.
                return result.findViewById(R.id.loader).getVisibility() == View.GONE;
            }
        });
        return result;
    }

    static String texts(View view) {
        // Collects the text of each TextView under view that is actually shown, one per line, so
        // hidden parts do not count. The tests also pass the result as the assertion message,
        // showing what was on screen when a check fails.
        StringBuilder texts = new StringBuilder();
        for (TextView textView : ProductPageTest.find(view, TextView.class)) {
            if (textView.isShown()) {
                texts.append(textView.getText()).append('\n');
            }
        }
        return texts.toString();
    }

    /**
     * Set A of Samplemycin: 50 kg, severe, kidney disease (2), pregnant.
     */
    static ProductActivity enterSetA() {
        ProductActivity activity = openCalculator("4600000000015");
        pickSegment(activity, 0);
        type(activity, "%weight%", "50");
        choose(activity, "%severity%", 1);
        choose(activity, "%risk%", 1);
        // The pregnancy switch appears only after severity item 1 is chosen, so it is set last.
        switchTo(activity, "%preg%", "yes");
        return activity;
    }

    @Test
    public void segmentsAndInputFieldsFollowTheDataAndTheConditions() {
        ProductActivity activity = openCalculator("4600000000015");
        assertTrue(AppStartTest.shownFragment(activity) instanceof ProductCalcFragment);
        RadioGroup segments = (RadioGroup) activity.findViewById(R.id.segmentsRadioGroup);
        // This card has a single segment, Adults, so index 0 is the only choice.
        assertEquals(1, segments.getChildCount());
        assertEquals("Adults", ((RadioButton) segments.getChildAt(0)).getText().toString());

        pickSegment(activity, 0);
        Context context = RuntimeEnvironment.getApplication();
        // Picking a segment adds its id to the StatisticsChosenSegmentsSet string set;
        // getStringSet returns null when nothing was stored, which would end the test with a
        // NullPointerException here.
        assertTrue(context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE)
                .getStringSet("StatisticsChosenSegmentsSet", null).contains("1"));
        // The switch shows only for a severe case.
        assertEquals(View.GONE, row(activity, "%preg%").getVisibility());
        // Calculate is enabled only once every shown row has a value. Here nothing is entered yet;
        // later it stays disabled while the shown pregnancy switch is unset, and turns enabled
        // again once that switch is hidden.
        assertFalse(calculateButton(activity).isEnabled());

        // The slider and the text field follow each other; the slider counts from the minimum (10).
        FloatSeekBar slider = (FloatSeekBar) row(activity, "%weight%").findViewById(R.id.calcInputFieldNumberSlider);
        EditText weight = (EditText) row(activity, "%weight%").findViewById(R.id.calcInputFieldNumberEditText);
        // The slider counts from the field's minimum of 10, so progress 60 puts 70 in the text
        // field. Typing 85 moves the slider back to 85 − 10 = 75.
        slider.setFloatPrgress(60);
        assertEquals("70", weight.getText().toString());
        weight.requestFocus();
        // Focusing a number field shows editTextOverlay over the screen; clicking it ends the
        // edit, hides the overlay and passes the typed value to the slider.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextOverlay).getVisibility());
        weight.setText("85");
        activity.findViewById(R.id.editTextOverlay).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.editTextOverlay).getVisibility());
        assertEquals(75f, slider.getFloatPrgress(), 0.001);

        choose(activity, "%severity%", 1);
        assertEquals(View.VISIBLE, row(activity, "%preg%").getVisibility());
        choose(activity, "%risk%", 0, 1);
        // The collapsed row lists the names of the ticked items in list order, joined by a comma
        // and a space.
        assertEquals("age over 65, kidney disease",
                ((TextView) row(activity, "%risk%").findViewById(R.id.collapsedInputFieldSecondaryTitle)).getText().toString());
        assertFalse(calculateButton(activity).isEnabled());
        switchTo(activity, "%preg%", "yes");
        assertTrue(calculateButton(activity).isEnabled());

        // Back to mild: the switch is hidden again and no longer needed.
        choose(activity, "%severity%", 0);
        assertEquals(View.GONE, row(activity, "%preg%").getVisibility());
        assertTrue(calculateButton(activity).isEnabled());
    }

    @Test
    public void aTapOutsideTheFieldLetsTheNextFieldTakeTheInput() {
        // The card with this barcode has both weight and age number rows in its first segment.
        ProductActivity activity = openCalculator("4600000000046");
        pickSegment(activity, 0);
        shadowOf(activity.getMainLooper()).idle();
        EditText weight = (EditText) row(activity, "%weight%").findViewById(R.id.calcInputFieldNumberEditText);
        EditText age = (EditText) row(activity, "%age%").findViewById(R.id.calcInputFieldNumberEditText);
        weight.requestFocus();
        weight.setText("30");
        activity.findViewById(R.id.editTextOverlay).performClick();
        // The overlay click must drop the weight field's focus; requestFocus returning true on the
        // age field then shows that the next field can take the input.
        assertFalse(weight.hasFocus());
        assertTrue(age.requestFocus());
        age.setText("8");
        activity.findViewById(R.id.editTextOverlay).performClick();
        // With both numbers left through the overlay, every shown row has a value and calculate is
        // enabled.
        assertTrue(calculateButton(activity).isEnabled());
    }

    @Test
    public void twoInputSetsGiveTheirOwnResultsAndRecommendations() {
        ProductActivity activity = enterSetA();
        CalcResultActivity result = calculate(activity);
        // Plates are gathered from containersParent only, so the product header above them does
        // not add to the texts.
        String shown = texts(result.findViewById(R.id.containersParent));
        assertTrue(shown, shown.contains("Daily dose: 152.0 mg (reduce dose)"));
        assertTrue(shown, shown.contains("Course: 7 days"));
        assertTrue(shown, shown.contains("Take with food."));
        assertTrue(shown, shown.contains("Manufacturer site"));
        assertTrue(shown, shown.contains("Full instruction"));
        assertTrue(shown, shown.contains("Analogex"));

        // Set B on the same screen: 30 kg, mild, no risk factors.
        type(activity, "%weight%", "30");
        choose(activity, "%severity%", 0);
        // The dialog opens with set A's ticks still in place, and tapping item 1 again unticks
        // kidney disease; that is how set B ends with no risk factors.
        choose(activity, "%risk%", 1);
        shown = texts(calculate(activity).findViewById(R.id.containersParent));
        assertTrue(shown, shown.contains("Daily dose: 60.0 mg"));
        assertFalse(shown, shown.contains("reduce dose"));
        assertTrue(shown, shown.contains("Course: 5 days"));
        assertFalse(shown, shown.contains("Analogex"));
    }

    private static View plate(CalcResultActivity result, int titleId, String title) {
        // Looks for the TextView with the given id and text, then climbs its parents to the direct
        // child of containersParent, which is the clickable plate. When no title matches it throws
        // an AssertionError naming that title.
        for (TextView textView : ProductPageTest.find(result.findViewById(R.id.containersParent), TextView.class)) {
            if (textView.getId() == titleId && textView.getText().toString().equals(title)) {
                View plate = textView;
                while (plate.getParent() != result.findViewById(R.id.containersParent)) {
                    plate = (View) plate.getParent();
                }
                return plate;
            }
        }
        throw new AssertionError("no plate " + title);
    }

    @Test
    public void webAndPdfPlatesOpenThePageOrTheDownloadedFile() throws Exception {
        // The backend stand-in serves the leaflet at the data's own link.
        BackendServer server = BackendServer.start(8765, new File("src/main/assets/datav12.09.2016.xml"));
        CalcResultActivity result;
        try {
            result = calculate(enterSetA());
            plate(result, R.id.webTitleTv, "Manufacturer site").performClick();
            Intent web = shadowOf(result).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            // The web plate passes its URL to WebActivity under UrlToOpen and opens no outside
            // browser.
            assertEquals("https://example.org/", web.getStringExtra("UrlToOpen"));

            plate(result, R.id.pdfTitleTv, "Full instruction").performClick();
            // The PDF is downloaded before the viewer starts, so the test waits for that start;
            // comparing bytes checks that the viewer receives the server's file unchanged.
            Intent viewer = TestScreens.waitForStart(result);
            assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/samplemycin.pdf").toPath()),
                    Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
            // Building the viewer from the intent checks that its setup runs on that intent
            // without throwing.
            Robolectric.buildActivity(MuPDFActivity.class, viewer).setup();
        } finally {
            // The server is stopped in finally, so a failed assertion still frees the port for
            // later tests.
            server.stop();
            OnlineReadsTest.newProcess();
        }

        // The server is gone: the error dialog.
        plate(result, R.id.pdfTitleTv, "Full instruction").performClick();
        // The failed download is reported asynchronously, so the test waits until an AlertDialog
        // is showing before it checks that no viewer was started.
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertNull(shadowOf(result).getNextStartedActivity());

        // Offline: a toast instead (the connection state is kept for 2 s).
        Thread.sleep(2100);
        ConnectivityManager connectivity = (ConnectivityManager) result.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        plate(result, R.id.webTitleTv, "Manufacturer site").performClick();
        assertEquals(result.getString(R.string.recipe_cannot_open_link_pdf_no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(result).getNextStartedActivity());
    }

    @Test
    public void aSegmentTheCardLacksLeavesTheChoiceToTheUser() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("MedicineExtra", TestScreens.card("4600000000015")).putExtra("SegmentToOpen", 999);
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().visible().get();
        shadowOf(activity.getMainLooper()).idle();
        RadioGroup segments = (RadioGroup) activity.findViewById(R.id.segmentsRadioGroup);
        assertTrue(segments.isShown());
        assertTrue(segments.getChildCount() > 0);
        assertFalse(calculateButton(activity).isShown());
    }

    @Test
    public void productPlateOpensTheLinkedCalculatorWithTheCopiedInputs() {
        CalcResultActivity result = calculate(enterSetA());
        plate(result, R.id.productTitleTv, "Analogex").performClick();
        Intent linked = TestScreens.waitForStart(result);
        assertEquals(ProductActivity.class.getName(), linked.getComponent().getClassName());
        // The linked calculator opens on segment 1 of the other product, and set A's weight is
        // copied into it, shown as 50.0 rather than the typed 50.
        assertEquals(1, linked.getIntExtra("SegmentToOpen", -1));
        ProductActivity analogex = Robolectric.buildActivity(ProductActivity.class, linked).setup().visible().get();
        assertTrue(AppStartTest.shownFragment(analogex) instanceof ProductCalcFragment);
        EditText weight = (EditText) row(analogex, "%weight%").findViewById(R.id.calcInputFieldNumberEditText);
        assertEquals("50.0", weight.getText().toString());

        // The product preview goes back to the product page.
        result.findViewById(R.id.headerMain).performClick();
        Intent page = TestScreens.waitForStart(result);
        assertEquals("Samplemycin", ((MedicineCard) page.getSerializableExtra("MedicineExtra")).getTitle());
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, page).setup().get();
        assertTrue(AppStartTest.shownFragment(product) instanceof ProductDescriptionFragment);
    }
}
