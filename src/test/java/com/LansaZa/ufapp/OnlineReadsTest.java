/*
 * Robolectric tests that run the app against a BackendServer started on a free port and serving an
 * edited copy of the bundled data, so each checked value shows whether it came from the server or
 * from the bundled assets. Before each test, setUp writes that copy, starts the server, points the
 * app's preferences at it and clears DataManager's static session. After each test, tearDown stops
 * the server and clears the session again. The tests count the requests made to each API method
 * through server.received. OnlineSendsTest also calls useServer and newProcess.
 */
package com.LansaZa.ufapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.LansaZa.ufapp.activities.CalcResultActivity;
import com.LansaZa.ufapp.activities.MainActivity;
import com.LansaZa.ufapp.fragments.AboutCompanyFragment;
import com.LansaZa.ufapp.fragments.CatalogFragment;
import com.LansaZa.ufapp.fragments.ContactsFragment;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.server.BackendServer;
import com.LansaZa.ufapp.utils.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the backend stand-in, started here on a free port. The server's data differs
 * from the bundled data, so it shows where each read came from.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineReadsTest {

    /**
     * The application context, whose preferences hold the server addresses and the values stored
     * after a read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * The edited data file is kept as a field so that the first test can compare the downloaded
     * copy with it byte for byte.
     */
    private File serverData;

    /**
     * The bundled data as the server has it: Samplemycin renamed, its dose text changed and a field
     * of a type the app does not know (with a condition) added to its calculator, Coldarin gone.
     */
    static File serverData() throws Exception {
        // The path is relative, so the tests must run with the module root as their working
        // directory.
        String data = new String(Files.readAllBytes(new File("src/main/assets/datav12.09.2016.xml").toPath()), StandardCharsets.UTF_8);
        // String.replace leaves the text unchanged when a target is missing, so each edit depends
        // on the exact wording of the asset. For example, "Daily dose: %dose% mg" becomes "Server
        // dose: %dose% mg", which later shows as "Server dose: 152.0 mg".
        data = data.replace("<nameProduct>Samplemycin</nameProduct>", "<nameProduct>Samplemycin Online</nameProduct>")
                .replace("Daily dose: %dose% mg", "Server dose: %dose% mg")
                .replace("{\"type\":\"switch\",\"name\":\"Pregnancy\"", "{\"type\":\"date\",\"name\":\"Start\",\"tag\":\"%start%\","
                        + "\"condition\":[{\"var\":\"%severity%\",\"value\":\"severe\",\"equality\":1}]},{\"type\":\"switch\",\"name\":\"Pregnancy\"")
                .replace("Example Pharma Lab is a small fictional company", "Example Pharma Lab online is a small fictional company");
        // This cuts out Coldarin's whole product element, from the last <product> before its name
        // to the end of the next </product>. Coldarin must be in the asset, because an index of -1
        // would make substring throw.
        int coldarin = data.indexOf("<nameProduct>Coldarin</nameProduct>");
        data = data.substring(0, data.lastIndexOf("<product>", coldarin)) + data.substring(data.indexOf("</product>", coldarin) + "</product>".length());
        File file = File.createTempFile("server-data", ".xml");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Points the app at the server, as a fresh process started with that setting does.
     */
    static void useServer(Context context, int port) throws Exception {
        // commit writes synchronously, so both addresses are stored before the session is reset
        // and before any activity reads them. Both addresses point at the same port.
        context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE).edit()
                .putString("ServerUrl", "http://localhost:" + port + "/api")
                .putString("GeoInfoUrl", "http://localhost:" + port + "/geo").commit();
        newProcess();
    }

    /**
     * Drops the session a process keeps (its token), as the next start of the app would.
     */
    static void newProcess() throws Exception {
        // The static fields are cleared by reflection with a null receiver, so nothing built for
        // an earlier setting carries over. A renamed field makes this throw NoSuchFieldException.
        for (String name : new String[]{"dataManager", "SESSION_TOKEN"}) {
            Field field = DataManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The order matters: the data file must exist before the server starts, and the port is
        // only known once it has started. Port 0 lets the system choose a free one.
        serverData = serverData();
        server = BackendServer.start(0, serverData);
        useServer(context, server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Resetting again after the stop leaves clean static state for the next test.
        newProcess();
    }

    /**
     * Only MedicineCard items add a title; adapter items of any other type are skipped.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MedicineCard) {
                titles.add(((MedicineCard) item).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void startStoresTheServersDataAndRegionAndTakesOneToken() throws Exception {
        // Starting the activity sets off the download and the region lookup; the wait below polls
        // until both are done.
        Robolectric.buildActivity(MainActivity.class).setup();
        final File dataXml = new File(context.getFilesDir(), "data.xml");
        final SharedPreferences prefs = context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                // Checking the length as well as exists() waits until the whole file is written,
                // not just created.
                return dataXml.exists() && dataXml.length() == serverData.length() && prefs.getString("StatisticsCity", null) != null;
            }
        });
        assertArrayEquals(Files.readAllBytes(serverData.toPath()), Files.readAllBytes(dataXml.toPath()));
        assertEquals("Варшава", prefs.getString("StatisticsCity", null));
        assertEquals("Польша", prefs.getString("StatisticsCountry", null));
        // Both reads use a single token request, and it carries the stored client UUID as udid.
        assertEquals(1, server.received("getToken").size());
        assertEquals(prefs.getString("clientUUID", null), server.received("getToken").get(0).get("udid"));
    }

    @Test
    public void catalogueProductAndScannedCardComeFromTheServer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) TestScreens.openScreen(main, CatalogFragment.class).findViewById(R.id.catalogListView);
        List<String> titles = titles(list);
        // The edited name and the missing Coldarin both show that the list came from the server.
        assertTrue(titles.toString(), titles.contains("Samplemycin Online"));
        assertFalse(titles.contains("Coldarin"));

        // The scanner's lookup by barcode.
        assertEquals("Samplemycin Online", TestScreens.card("4600000000015").getTitle());
        // Exactly one barcode search reaches the server for the scanner's lookup.
        assertEquals(1, server.received("SearchProductByBarcode").size());

        // A card opened from the catalogue is completed from the server by its barcode.
        MedicineCard full = TestScreens.openBareCard("1", "Samplemycin", "4600000000015");
        assertEquals("Samplemycin Online", full.getTitle());
        // The product request is keyed by barcode, and the token count stays at one across all the
        // calls in this test.
        assertEquals("4600000000015", server.received("getProduct").get(0).get("barcode"));
        assertEquals(1, server.received("getToken").size());
    }

    @Test
    public void aboutAndContactsWithTheRegionComeFromTheServer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The about text and the contacts both come from the server, and the contacts also follow
        // the region that the server's geo reply sets.
        String about = CalculatorTest.texts(TestScreens.openScreen(main, AboutCompanyFragment.class));
        assertTrue(about, about.contains("Example Pharma Lab online is a small fictional company"));
        String contacts = CalculatorTest.texts(TestScreens.openScreen(main, ContactsFragment.class));
        assertTrue(contacts, contacts.contains("Head office"));
        assertTrue(contacts, contacts.contains("Office in Poland"));
        assertFalse(contacts, contacts.contains("Office in Lithuania"));
        // Only one contacts request is made, even though the contacts screen is opened once.
        assertEquals(1, server.received("getContacts").size());
    }

    @Test
    public void theCalculatorsResultComesFromTheServer() {
        CalcResultActivity result = CalculatorTest.calculate(CalculatorTest.enterSetA());
        String shown = CalculatorTest.texts(result.findViewById(R.id.containersParent));
        // The server's dose template is filled in with the computed dose, and the result carries
        // the "(reduce dose)" note.
        assertTrue(shown, shown.contains("Server dose: 152.0 mg (reduce dose)"));
        assertTrue(shown, shown.contains("Course: 7 days"));
        assertTrue(shown, shown.contains("Analogex"));
        assertEquals(1, server.received("getCalculateResult").size());
    }

    @Test
    public void readsFallBackToTheBundledDataWhenTheServerFailsOrIsDown() throws Exception {
        // Up, but it does not know Coldarin: the product page keeps the bundled card.
        assertEquals("Coldarin", TestScreens.openBareCard("4", "Coldarin", "4600000000046").getTitle());
        // The server was asked for Coldarin, but its data lacks the product, so the page keeps the
        // bundled title.
        assertEquals(1, server.received("getProduct").size());

        // Down: every read comes from the bundled data.
        server.stop();
        // useServer is called again with the same, now closed, port to reset the session, so the
        // next start tries the dead server afresh.
        useServer(context, server.getPort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> titles = titles((ListView) TestScreens.openScreen(main, CatalogFragment.class).findViewById(R.id.catalogListView));
        assertTrue(titles.contains("Samplemycin"));
        assertTrue(titles.contains("Coldarin"));
        String about = CalculatorTest.texts(TestScreens.openScreen(main, AboutCompanyFragment.class));
        assertTrue(about, about.contains("Example Pharma Lab is a small fictional company"));
        assertEquals("Samplemycin", TestScreens.card("4600000000015").getTitle());
        String shown = CalculatorTest.texts(CalculatorTest.calculate(CalculatorTest.enterSetA()).findViewById(R.id.containersParent));
        // The bundled template is used, so the same input gives "Daily dose" instead of "Server
        // dose".
        assertTrue(shown, shown.contains("Daily dose: 152.0 mg (reduce dose)"));
    }
}
