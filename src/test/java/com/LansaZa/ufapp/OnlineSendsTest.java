/*
 * Robolectric tests that check what the app sends to a BackendServer started on a free port, and
 * how it handles push messages. setUp starts the server on the unmodified bundled data and points
 * the app at it through OnlineReadsTest.useServer; tearDown stops the server and resets the
 * session. Background sends are awaited by polling the server's request log or the preferences
 * with TestScreens.waitFor, and the cases that must send nothing sleep 300 ms and then check that
 * no request arrived. StatisticsService's time limits are driven by writing past timestamps into
 * the preferences before each run.
 */
package com.LansaZa.ufapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.LansaZa.ufapp.activities.MainActivity;
import com.LansaZa.ufapp.fragments.CatalogFragment;
import com.LansaZa.ufapp.fragments.SendFeedbackFragment;
import com.LansaZa.ufapp.pojo.Feedback;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.XmlFeedbackSource;
import com.LansaZa.ufapp.server.BackendServer;
import com.LansaZa.ufapp.services.PushListenerService;
import com.LansaZa.ufapp.services.StatisticsService;
import com.LansaZa.ufapp.services.UfappInstanceIDListenerService;
import com.LansaZa.ufapp.utils.FileManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app sends to the backend stand-in, started here on a free port, and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSendsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preference store that the app's services read and write, so the tests can set
     * timestamps and check flags directly.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
    private BackendServer server;
    /**
     * The server serves the bundled data unchanged, because these tests check requests, not read
     * results.
     */
    private File data = new File("src/main/assets/datav12.09.2016.xml");

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0, data);
        OnlineReadsTest.useServer(context, server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        OnlineReadsTest.newProcess();
    }

    /**
     * The check uses at least count, not exactly count, so an extra call cannot stall the wait.
     */
    private void waitForCalls(final String method, final int count) {
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return server.received(method).size() >= count;
            }
        });
    }

    /**
     * Runs StatisticsService as the app starts it at launch.
     */
    private static void runStatistics() {
        // flags 0 and startId 1 make Robolectric call onStartCommand directly, as a real start
        // would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticsService.class);
        Robolectric.buildService(StatisticsService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Stores a speciality and one product and one segment, each "1". The first test below shows
     * that a run with nothing chosen sends nothing.
     */
    private void chooseSomething() {
        prefs.edit().putString("StatisticsMedicalSpeciality", "Pharmacist")
                .putStringSet("StatisticsChosenProductsSet", new HashSet<>(Arrays.asList("1")))
                .putStringSet("StatisticsChosenSegmentsSet", new HashSet<>(Arrays.asList("1"))).commit();
    }

    /**
     * Each message becomes a Feedback with the same contact details, and all of them are saved
     * together as one queue file.
     */
    private void queueFeedback(String... messages) throws Exception {
        XmlFeedbackSource source = new XmlFeedbackSource();
        for (String message : messages) {
            source.getFeedbackList().add(new Feedback("Anna Lee", "+48 22 000 00 02", "anna@example.org", message));
        }
        FileManager.current().saveFeedback(context, source, new Persister());
    }

    /**
     * The wait is for an exact count, so it also confirms that sending removed the entry from the
     * queue.
     */
    private void waitForQueued(final int count) {
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return queued() == count;
            }
        });
    }

    /**
     * A null read, meaning no queue file, counts as an empty queue.
     */
    private int queued() {
        XmlFeedbackSource source = FileManager.current().readSavedFeedback(context, new Persister());
        return source == null ? 0 : source.getFeedbackList().size();
    }

    @Test
    public void statisticsAreSentOnceSomethingWasChosen() {
        // The app starts the service when it starts.
        assertEquals(StatisticsService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        chooseSomething();
        runStatistics();
        // setStatistic is awaited because it is the last call of a first round.
        waitForCalls("setStatistic", 1);
        // The first update finds no record on the server, so the app sets one.
        assertEquals(1, server.received("updateStatistic").size());
        Map<String, String> sent = server.received("setStatistic").get(0);
        assertEquals("Pharmacist", sent.get("speciality"));
        // The chosen sets are sent as JSON array strings.
        assertEquals("[\"1\"]", sent.get("products"));
        assertEquals("[\"1\"]", sent.get("categories"));
        // The last-launch date sent must equal the one stored in preferences.
        assertEquals(prefs.getString("StatisticsLastAppLaunchDate", null), sent.get("lastdate"));
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                // The transaction time is written only after a successful round. The default "0"
                // makes the wait last until it has actually changed.
                return !prefs.getString("StatisticsLastTransactionTimeMs", "0").equals("0");
            }
        });
    }

    @Test
    public void feedbackReachesTheServerAndQueuedFeedbackFollowsOneByOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = TestScreens.openScreen(main, SendFeedbackFragment.class);
        ((EditText) form.findViewById(R.id.feedbackNameEditText)).setText("Jan Example");
        ((EditText) form.findViewById(R.id.feedbackMessageEditText)).setText("Works well.");
        // Only a name and a message are filled in, yet the form is sent directly and nothing is
        // queued.
        form.findViewById(R.id.sendFeedbackButton).performClick();
        assertEquals(main.getString(R.string.feedback_sent), TestScreens.waitForToast());
        assertEquals("Works well.", server.received("sendFeedback").get(0).get("feedbackText"));
        assertEquals(0, queued());

        queueFeedback("first", "second");
        runStatistics();
        // The count of 2 includes the form's own send, so this run sent just the first queued
        // message, and the second stays in the queue.
        waitForCalls("sendFeedback", 2);
        assertEquals("first", server.received("sendFeedback").get(1).get("feedbackText"));
        assertEquals("+48 22 000 00 02", server.received("sendFeedback").get(1).get("phoneNumber"));
        waitForQueued(1);
        // The last send is set 31 s in the past, past the 30-second gap, so the next run may send
        // the second message.
        prefs.edit().putString("StatisticsLastFeedbackSendTimeMs", String.valueOf(System.currentTimeMillis() - 31 * 1000)).commit();
        runStatistics();
        waitForCalls("sendFeedback", 3);
        assertEquals("second", server.received("sendFeedback").get(2).get("feedbackText"));
        waitForQueued(0);
    }

    @Test
    public void aRefreshedPushTokenIsSentAndRemembered() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(context, UfappInstanceIDListenerService.class);
        Robolectric.buildService(UfappInstanceIDListenerService.class, event).create().startCommand(0, 1);
        waitForCalls("setClientKey", 1);
        assertEquals(prefs.getString("clientUUID", null), server.received("setClientKey").get(0).get("udid"));
        // String.valueOf turns a missing token into "null", so the comparison still holds when no
        // token is stored.
        assertEquals(String.valueOf(prefs.getString("kPushToken", null)), server.received("setClientKey").get(0).get("regid"));
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                // The flag is set only once the key has been sent, so the wait confirms that the
                // send was recorded.
                return prefs.getBoolean("IsInstanceIDTokenSentToUfappServer", false);
            }
        });
    }

    @Test
    public void aPushShowsANotificationThatOpensTheNewsUnlessPushIsOff() {
        // The push text is read from the message's "message" data entry.
        RemoteMessage message = new RemoteMessage.Builder("news@gcm.googleapis.com").addData("message", "New products in the catalogue").build();
        PushListenerService service = Robolectric.setupService(PushListenerService.class);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        prefs.edit().putBoolean("PushNotificationEnabled", false).commit();
        service.onMessageReceived(message);
        // With push turned off, receiving the message shows no notification.
        assertEquals(0, shadowOf(notifications).size());

        prefs.edit().putBoolean("PushNotificationEnabled", true).putString("StatisticsMedicalSpeciality", "Pharmacist").commit();
        service.onMessageReceived(message);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New products in the catalogue", shadowOf(shown.get(0)).getContentText().toString());

        // The notification's PendingIntent holds the intent that a tap would start, and
        // MainActivity is built from it.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(AppStartTest.shownFragment(main) instanceof CatalogFragment);
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                // The default true makes the wait last until the app has written false.
                return !prefs.getBoolean("FORCE_LOAD_NEWS", true);
            }
        });
        Intent news = shadowOf(main).getNextStartedActivity();
        // The news opens as a product card, and the assertion checks its barcode.
        assertEquals("0000000000000", ((MedicineCard) news.getSerializableExtra("MedicineExtra")).getBarcode());
    }

    @Test
    public void statisticsWaitTwoMinutesFeedbackThirtySecondsAndUpdateBeforeSet() throws Exception {
        // Nothing chosen: nothing sent.
        runStatistics();
        Thread.sleep(300);
        // Without a speciality and chosen items, a run sends no update at all.
        assertTrue(server.received("updateStatistic").isEmpty());

        chooseSomething();
        prefs.edit().putString("StatisticsLastTransactionTimeMs", String.valueOf(System.currentTimeMillis() - 60 * 1000)).commit();
        runStatistics();
        Thread.sleep(300);
        assertTrue(server.received("updateStatistic").isEmpty());

        prefs.edit().putString("StatisticsLastTransactionTimeMs", String.valueOf(System.currentTimeMillis() - 121 * 1000)).commit();
        runStatistics();
        waitForCalls("setStatistic", 1);
        // A second round once the record exists: the update is enough.
        prefs.edit().putString("StatisticsLastTransactionTimeMs", String.valueOf(System.currentTimeMillis() - 121 * 1000)).commit();
        runStatistics();
        waitForCalls("updateStatistic", 2);
        Thread.sleep(300);
        // After the record exists, an update alone is sent, so setStatistic stays at one.
        assertEquals(1, server.received("setStatistic").size());

        queueFeedback("later");
        // 10 s since the last feedback send is under the 30-second gap, so the queued message is
        // neither sent nor removed.
        prefs.edit().putString("StatisticsLastFeedbackSendTimeMs", String.valueOf(System.currentTimeMillis() - 10 * 1000)).commit();
        runStatistics();
        Thread.sleep(300);
        assertTrue(server.received("sendFeedback").isEmpty());
        assertEquals(1, queued());
    }
}
