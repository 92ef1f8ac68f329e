package com.LansaZa.ufapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.LansaZa.ufapp.activities.MainActivity;
import com.LansaZa.ufapp.activities.ProductActivity;

import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for the app's worker threads: runs the main looper until the condition holds.
 */
final class TestScreens {

    interface Condition {
        boolean holds();
    }

    /**
     * Allows at most 500 rounds of idling plus a 20 ms sleep, about 10 s. Idling runs what workers
     * posted to the main looper before each check.
     */
    static void waitFor(Condition condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 10 s");
    }

    /**
     * The card the app finds for a barcode, as the scanner asks for it.
     */
    static MedicineCard card(String barcode) {
        // The callback may come on a worker thread, so the result is kept in an AtomicReference.
        final AtomicReference<MedicineCard> found = new AtomicReference<>();
        Context context = RuntimeEnvironment.getApplication();
        DataManager.current().getMedicineCard(context, barcode, new DataManager.GetMedicineCardListener() {
            @Override
            public void runMedicineCardCallback(@Nullable MedicineCard medicineCard) {
                found.set(medicineCard);
            }
        });
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // A barcode without a card leaves null, and the wait fails after 10 s. Use only
                // barcodes the data contains.
                return found.get() != null;
            }
        });
        return found.get();
    }

    /**
     * The next screen the activity starts, once it has started one.
     */
    static Intent waitForStart(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // getNextStartedActivity removes the intent it returns, so the one found is kept
                // in started[0].
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /**
     * The text of the latest toast, once one has shown.
     */
    static String waitForToast() {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Any toast shown earlier satisfies this check, not only a new one.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The contacts HTML of the bundled data, as the app reads it.
     */
    static String contactsHtml() {
        final AtomicReference<String> html = new AtomicReference<>();
        DataManager.current().getContactsContent(RuntimeEnvironment.getApplication(), new DataManager.GetAboutOrContactsListener() {
            @Override
            public void getAboutOrContactsContentCallback(@Nullable AboutOrContactsContent content) {
                html.set(content.getDescription());
            }
        });
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return html.get() != null;
            }
        });
        return html.get();
    }

    /**
     * Opens a screen of the main activity and waits until its content has loaded.
     */
    static View openScreen(MainActivity main, Class<? extends Fragment> screen) {
        main.goTo(screen);
        final View view = AppStartTest.shownFragment(main).getView();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                View loader = view.findViewById(R.id.loader);
                // A screen without a loader counts as loaded at once.
                return loader == null || loader.getVisibility() == View.GONE;
            }
        });
        return view;
    }

    /**
     * Opens the product page for a catalogue card without its sections, as a catalogue may give
     * it, and returns the card the page shows once the full card has replaced it.
     */
    static MedicineCard openBareCard(String id, String title, String barcode) {
        MedicineCard bare = new MedicineCard();
        bare.setId(id);
        bare.setTitle(title);
        bare.setBarcode(barcode);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("MedicineExtra", bare).putExtra("RequestFullProductData", true);
        final ProductActivity product = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        final AtomicReference<MedicineCard> shown = new AtomicReference<>();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                shown.set((MedicineCard) AppStartTest.shownFragment(product).getArguments().getSerializable("MedicineExtra"));
                // The bare card has no description, so a non-null one marks the full card.
                return shown.get().getDescription() != null;
            }
        });
        return shown.get();
    }
}
