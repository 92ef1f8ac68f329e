/*
 * Checks the catalogue screen inside MainActivity: the list with letter headers and the grid,
 * whose mode is kept in preferences, search with its stored queries and nothing-found message, the
 * speciality choice asked before the first product opens, and the news card opened after a push.
 * openCatalog creates the main activity once per test and reuses it, and TestScreens.openScreen
 * returns the catalogue's view for the lookups. The last test checks the search adapter, the query
 * store and the last-queries adapter directly, without the screen.
 */
package com.LansaZa.ufapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.LansaZa.ufapp.activities.MainActivity;
import com.LansaZa.ufapp.activities.PickUserTypeActivity;
import com.LansaZa.ufapp.activities.ProductActivity;
import com.LansaZa.ufapp.adapters.CatalogSearchAdapter;
import com.LansaZa.ufapp.adapters.CatalogSearchLastQueriesAdapter;
import com.LansaZa.ufapp.fragments.CatalogFragment;
import com.LansaZa.ufapp.fragments.ProductDescriptionFragment;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Built lazily by openCatalog; JUnit makes a new instance for each test method, so each test
     * starts without one, and the push test builds its own.
     */
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // UriaFarmPrefs is the preferences file these tests read and seed; Robolectric gives each
        // test a fresh one.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
    }

    private View openCatalog() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        return TestScreens.openScreen(main, CatalogFragment.class);
    }

    private static List<String> titles(AdapterView<?> list) {
        // Lists each adapter row as a string: a product card as its title, any other row, such as
        // a letter or group header, as its string in square brackets, so "[A]" is the header for
        // A.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item instanceof MedicineCard ? ((MedicineCard) item).getTitle() : "[" + item + "]");
        }
        return titles;
    }

    private static int positionOf(AdapterView<?> list, String title) {
        // The index counts header rows too, so it is the adapter position that performItemClick
        // needs; a missing title gives −1.
        return titles(list).indexOf(title);
    }

    @Test
    public void listWithLettersAndGridAndTheModeIsKept() throws Exception {
        View catalog = openCatalog();
        ListView list = (ListView) catalog.findViewById(R.id.catalogListView);
        List<String> listed = titles(list);
        assertTrue(listed.containsAll(Arrays.asList("[A]", "Actual news", "Analogex", "[S]", "Samplemycin")));
        assertTrue(listed.indexOf("[A]") < listed.indexOf("Analogex"));

        Thread.sleep(600); // ClickTimeController drops taps within 500 ms
        catalog.findViewById(R.id.tabGrid).performClick();
        AdapterView<?> grid = (AdapterView<?>) catalog.findViewById(R.id.catalogGridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, catalog.findViewById(R.id.catalogListLayout).getVisibility());
        assertTrue(titles(grid).contains("Samplemycin"));

        // After the catalogue is left, the preference holds GRID, and a reopened catalogue starts
        // in the grid.
        main.goTo(com.LansaZa.ufapp.fragments.MainFragment.class);
        assertEquals("GRID", prefs.getString("catalogViewMode", null));
        catalog = openCatalog();
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.catalogGridView).getVisibility());
    }

    @Test
    public void searchFiltersStoresQueriesAndShowsNothingFound() {
        View catalog = openCatalog();
        MenuItem searchItem = main.getToolbar().getMenu().findItem(R.id.searchMenuButton);
        // Expands the search action view as a tap on its icon would, so the SearchView is shown
        // before any query is set.
        main.getToolbar().getMenu().performIdentifierAction(R.id.searchMenuButton, 0);
        SearchView searchView = (SearchView) searchItem.getActionView();
        ListView results = (ListView) catalog.findViewById(R.id.searchResultsListView);

        // With submit false the query filters as the user types, and the result list switches to
        // CatalogSearchAdapter.
        searchView.setQuery("syrup", false);
        assertTrue(results.getAdapter() instanceof CatalogSearchAdapter);
        assertEquals(Arrays.asList("Analogex"), titles(results));

        // By barcode: the product itself is found, and the product that names it as an analog
        // is suggested.
        searchView.setQuery("4600000000022", false);
        List<String> found = titles(results);
        // indexOf returns −1 if the suggestions header is missing, and subList(0, −1) then throws
        // rather than failing an assertion.
        int header = found.indexOf("[" + main.getString(R.string.search_list_group_header_suggestions) + "]");
        assertTrue(found.subList(0, header).contains("Analogex"));
        assertEquals(Arrays.asList("Samplemycin"), found.subList(header + 1, found.size()));

        // Submitting stores the query; after collapsing and expanding again the list shows the
        // last-queries adapter with that query as a row.
        searchView.setQuery("Samplemycin", true);
        searchItem.collapseActionView();
        main.getToolbar().getMenu().performIdentifierAction(R.id.searchMenuButton, 0);
        ListAdapter lastQueries = results.getAdapter();
        assertTrue(lastQueries instanceof CatalogSearchLastQueriesAdapter);
        assertTrue(titles(results).contains("[Samplemycin]"));

        searchView.setQuery("qwqw", true);
        // A submitted query that matches nothing shows nothingFoundLayout, and its message repeats
        // the query.
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.nothingFoundLayout).getVisibility());
        String message = ((TextView) catalog.findViewById(R.id.catalogSearchNotFoundTextView)).getText().toString();
        assertTrue(message, message.contains("qwqw"));
    }

    @Test
    public void cardOpensSpecialityChoiceOnceThenTheProduct() {
        View catalog = openCatalog();
        ListView list = (ListView) catalog.findViewById(R.id.catalogListView);
        int position = positionOf(list, "Samplemycin");
        list.performItemClick(list, position, list.getItemIdAtPosition(position));
        // With no speciality stored, a card first starts PickUserTypeActivity with
        // RequestFullProductData set to true, not the product.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(PickUserTypeActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("RequestFullProductData", false));

        PickUserTypeActivity pickActivity = Robolectric.buildActivity(PickUserTypeActivity.class, pick).setup().get();
        ListView specialities = (ListView) pickActivity.findViewById(R.id.specialityList);
        // Choosing row 1 stores that adapter item as StatisticsMedicalSpeciality, starts the
        // product and finishes the picker.
        specialities.performItemClick(specialities, 1, 1);
        assertEquals(specialities.getAdapter().getItem(1), prefs.getString("StatisticsMedicalSpeciality", null));
        Intent product = shadowOf(pickActivity).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("Samplemycin", ((MedicineCard) product.getSerializableExtra("MedicineExtra")).getTitle());
        assertTrue(pickActivity.isFinishing());

        ProductActivity productActivity = Robolectric.buildActivity(ProductActivity.class, product).setup().get();
        // Creating ProductActivity records the product's id in StatisticsChosenProductsSet.
        assertTrue(prefs.getStringSet("StatisticsChosenProductsSet", null).contains("1"));
        assertTrue(AppStartTest.shownFragment(productActivity) instanceof ProductDescriptionFragment);

        // Once a speciality is stored, a card opens the product at once.
        list.performItemClick(list, position, list.getItemIdAtPosition(position));
        assertEquals(ProductActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A card without its sections is replaced by the full card, found by its barcode.
        MedicineCard full = TestScreens.openBareCard("1", "Samplemycin", "4600000000015");
        // 2 is the number of description sections that the bundled card with this barcode has.
        assertEquals(2, full.getDescription().size());
    }

    @Test
    public void afterAPushTheCatalogueOpensTheNewsCard() throws Exception {
        // commit writes at once, so the activity created next already sees FORCE_LOAD_NEWS, a
        // stored speciality that skips the picker, and the grid mode.
        prefs.edit().putBoolean("FORCE_LOAD_NEWS", true).putString("StatisticsMedicalSpeciality", "Pharmacist")
                .putString("catalogViewMode", "GRID").commit();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_SHOW, MainActivity.CATALOG_FRAGMENT).putExtra(MainActivity.NEED_SHOW_NEWS_KEY, true);
        main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        // The news card is started asynchronously, hence the wait; afterwards FORCE_LOAD_NEWS is
        // false.
        Intent news = TestScreens.waitForStart(main);
        assertEquals("0000000000000", ((MedicineCard) news.getSerializableExtra("MedicineExtra")).getBarcode());
        assertFalse(prefs.getBoolean("FORCE_LOAD_NEWS", true));

        // Grid to list: the list's first card, after its letter, is the news.
        Thread.sleep(600); // ClickTimeController drops taps within 500 ms
        // The catalogue's view is reached through shownFragment, because openCatalog was not used
        // in this test.
        AppStartTest.shownFragment(main).getView().findViewById(R.id.tabList).performClick();
        news = shadowOf(main).getNextStartedActivity();
        assertEquals("0000000000000", ((MedicineCard) news.getSerializableExtra("MedicineExtra")).getBarcode());
    }

    @Test
    public void searchRulesLongQueriesAndLastQueries() {
        MedicineCard card = new MedicineCard();
        card.setTitle("Samplemycin");
        card.setBarcode("4600000000015");
        card.setForm("tablets");
        card.setAnalogNames(new ArrayList<String>());
        card.setAnalogBarcodes(new ArrayList<String>());
        CatalogSearchAdapter adapter = new CatalogSearchAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(card));
        // Up to three trailing characters of a long query are dropped, one of a 4-letter query.
        adapter.filterData("Samplemycinxyz");
        assertEquals(1, adapter.getFoundProducts().length);
        adapter.filterData("Samplemycinwxyz");
        assertEquals(0, adapter.getFoundProducts().length);
        adapter.filterData("Samx");
        assertEquals(1, adapter.getFoundProducts().length);
        adapter.filterData("Saxx");
        assertEquals(0, adapter.getFoundProducts().length);

        Context context = RuntimeEnvironment.getApplication();
        for (String query : Arrays.asList("q1", "q2", "q3", "q4", "q5", "q6")) {
            FileManager.current().saveLatestCatalogSearchRequests(context, query);
        }
        // Six saves leave the five most recent queries in the order saved; the oldest, q1, is
        // gone.
        assertEquals(Arrays.asList("q2", "q3", "q4", "q5", "q6"), FileManager.current().restoreLatestCatalogSearchRequests(context));

        // A recycled query row shows its new query; the header is never recycled as a query row.
        CatalogSearchLastQueriesAdapter lastQueries = new CatalogSearchLastQueriesAdapter(context, Arrays.asList("q1", "q2"));
        ListView parent = new ListView(context);
        // Position 0 is the header and the queries follow newest first, so position 1 shows q2 and
        // position 2 shows q1. The view built for position 1 is passed back as convertView and
        // must show q1 afterwards.
        View recycled = lastQueries.getView(2, lastQueries.getView(1, null, parent), parent);
        assertEquals("q1", ((TextView) recycled.findViewById(R.id.searchedRequestTextView)).getText().toString());
        // The header and the query rows report different view types, so a list never hands a
        // header view to a query row for reuse.
        assertTrue(lastQueries.getItemViewType(0) != lastQueries.getItemViewType(1));
    }
}
