/*
 * Walks the app's first start and its navigation under Robolectric. The launcher shows the privacy
 * screen and stays there until the box is ticked, then starts the main activity and finishes
 * itself; a second launch in the same test goes straight on. The first test then taps each drawer
 * item and checks the drawer menu's computed width. The second checks that a screen chosen by
 * intent extra survives recreation. Both read the current screen through shownFragment, so they
 * rely on every screen being placed in the same container id.
 */
package com.LansaZa.ufapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.LansaZa.ufapp.activities.LauncherActivity;
import com.LansaZa.ufapp.activities.MainActivity;
import com.LansaZa.ufapp.fragments.AboutCompanyFragment;
import com.LansaZa.ufapp.fragments.CatalogFragment;
import com.LansaZa.ufapp.fragments.ContactsFragment;
import com.LansaZa.ufapp.fragments.MainFragment;
import com.LansaZa.ufapp.fragments.PrivacyAcceptFragment;
import com.LansaZa.ufapp.fragments.PrivacyTextFragment;
import com.LansaZa.ufapp.fragments.SavedRecipesFragment;
import com.LansaZa.ufapp.fragments.SendFeedbackFragment;
import com.LansaZa.ufapp.fragments.SettingsFragment;
import com.LansaZa.ufapp.utils.ToolbarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Returns the fragment now in R.id.fragmentContainer of either activity, or null when that
     * container holds nothing.
     */
    static Fragment shownFragment(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void privacyFirstThenScannerAndEveryDrawerScreen() throws Exception {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = launcher.get();
        assertTrue(shownFragment(activity) instanceof PrivacyAcceptFragment);

        // The policy read from here shows its title on its own toolbar.
        activity.findViewById(R.id.readPrivacyTextView).performClick();
        // Idling the main looper runs the fragment transaction the click posted; without it the
        // privacy screen would still be the one found.
        shadowOf(activity.getMainLooper()).idle();
        Toolbar policyBar = (Toolbar) shownFragment(activity).getView().findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.privacy_policy), policyBar.getTitle().toString());
        activity.getSupportFragmentManager().popBackStackImmediate();

        // Next without the tick stays on the privacy screen.
        activity.findViewById(R.id.nextButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((AppCompatCheckBox) activity.findViewById(R.id.checkboxPrivacy)).setChecked(true);
        activity.findViewById(R.id.nextButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher is taken through pause and stop as the system would once MainActivity
        // covers it; isFinishing then shows that it called finish rather than staying in the back
        // stack.
        launcher.pause().stop();
        assertTrue(activity.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shownFragment(main) instanceof MainFragment);

        // A second start goes straight to the main screen.
        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Nothing is cleared between the two launches, so whatever the first run stored is still
        // there and sends this new launcher straight to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());

        // The title font can be set on a toolbar that has no title yet.
        ToolbarUtils.setTitleTypeFace(new Toolbar(main), Typeface.DEFAULT);

        // items and screens are parallel arrays: the menu item at index i must open the fragment
        // class at index i, so a new drawer entry needs an addition to both at the same position.
        int[] items = {R.id.catalogMenuItem, R.id.savedRecepiesMenuItem, R.id.aboutCompanyMenuItem, R.id.contactsMenuItem,
                R.id.writeUsMenuItem, R.id.settingsMenuItem, R.id.privacyMenuItem, R.id.scannerMenuItem};
        Class<?>[] screens = {CatalogFragment.class, SavedRecipesFragment.class, AboutCompanyFragment.class, ContactsFragment.class,
                SendFeedbackFragment.class, SettingsFragment.class, PrivacyTextFragment.class, MainFragment.class};
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(Gravity.LEFT, false);
            Thread.sleep(600); // ClickTimeController drops clicks within 500 ms of real time
            main.findViewById(items[i]).performClick();
            shadowOf(main.getMainLooper()).idle();
            assertEquals(screens[i], shownFragment(main).getClass());
        }

        // The menu takes the screen's width less its margin, laid straight into a parent too.
        int width = main.getResources().getDisplayMetrics().widthPixels - main.getResources().getDimensionPixelSize(R.dimen.drawer_right_margin);
        assertEquals(width, main.findViewById(R.id.drawerMenu).getLayoutParams().width);
        FrameLayout parent = new FrameLayout(main);
        // Inflating drawer_menu with attachToRoot true into a bare FrameLayout checks that the
        // width is set whichever way the layout is inflated, not only inside MainActivity.
        LayoutInflater.from(main).inflate(R.layout.drawer_menu, parent, true);
        assertEquals(width, parent.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void thePushTargetStaysShownAfterARecreation() {
        Intent push = new Intent().putExtra(MainActivity.FRAGMENT_TO_SHOW, MainActivity.CATALOG_FRAGMENT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        // recreate destroys and rebuilds the activity with its saved state and the same intent;
        // the catalogue must still be the screen shown afterwards.
        controller.recreate();
        assertTrue(shownFragment(controller.get()) instanceof CatalogFragment);
    }
}
