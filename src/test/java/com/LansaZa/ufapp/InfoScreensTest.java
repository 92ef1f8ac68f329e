/*
 * Robolectric tests that drive the app's information screens (about, contacts, settings, feedback
 * form and privacy text) through one visible MainActivity, and check the intents those screens
 * start, the preferences and files they write, and what they display. Each test opens a screen
 * with TestScreens.openScreen on that activity, then finds views by id or by type, performs
 * clicks, and reads the next started activity or stopped service from the activity's shadow. The
 * last two tests call ContactsParser directly on HTML, and one of them feeds the parsed
 * departments into a ContactsView. Repeated taps on one screen are separated by sleeps.
 */
package com.LansaZa.ufapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.SwitchCompat;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.LansaZa.ufapp.activities.ImageActivity;
import com.LansaZa.ufapp.activities.MainActivity;
import com.LansaZa.ufapp.activities.PickSizeActivity;
import com.LansaZa.ufapp.activities.VideoActivity;
import com.LansaZa.ufapp.activities.WebActivity;
import com.LansaZa.ufapp.fragments.AboutCompanyFragment;
import com.LansaZa.ufapp.fragments.ContactsFragment;
import com.LansaZa.ufapp.fragments.PrivacyTextFragment;
import com.LansaZa.ufapp.fragments.SendFeedbackFragment;
import com.LansaZa.ufapp.fragments.SettingsFragment;
import com.LansaZa.ufapp.pojo.CompanyDepartment;
import com.LansaZa.ufapp.pojo.Contact;
import com.LansaZa.ufapp.pojo.ContactType;
import com.LansaZa.ufapp.pojo.Feedback;
import com.LansaZa.ufapp.pojo.XmlFeedbackSource;
import com.LansaZa.ufapp.services.PushListenerService;
import com.LansaZa.ufapp.services.UfappInstanceIDListenerService;
import com.LansaZa.ufapp.utils.ContactsParser;
import com.LansaZa.ufapp.utils.FileManager;
import com.LansaZa.ufapp.utils.FontSize;
import com.LansaZa.ufapp.utils.SPConstants;
import com.LansaZa.ufapp.view.ContactsView;
import com.LansaZa.ufapp.widget.TouchyWebView;
import com.LansaZa.ufapp.widget.TypeFaceTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit makes a new instance for each test method, so the fields below build a fresh MainActivity
 * for every test, and no screen state carries over between tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so a tap finds the link under it
public class InfoScreensTest {

    /**
     * The application context, whose shared preferences are the same store the activity writes, so
     * tests read stored settings through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * setup() takes the activity through create, start and resume, and visible() attaches its
     * window, so clicks and layout on its views behave as on a device. The controller is kept so
     * the settings test can pause and resume the activity later.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    private final MainActivity main = controller.get();

    /**
     * Each call takes the next started intent off the shadow's queue, so calls must follow the
     * order in which the screens start activities; nothing is returned twice.
     */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Collects the text of every TextView that ProductPageTest.find returns under root, in that
     * order, so that assertions can use contains and containsAll on what the screen shows.
     */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView textView : ProductPageTest.find(root, TextView.class)) {
            texts.add(textView.getText().toString());
        }
        return texts;
    }

    @Test
    public void aboutShowsTheTextWhoseLinksImagesAndVideoOpen() throws Exception {
        View about = TestScreens.openScreen(main, AboutCompanyFragment.class);
        View content = about.findViewById(R.id.aboutCompanyContent);
        // The about text must be on screen before any of its links, images or video are tapped.
        assertTrue(texts(content).contains("Example Pharma Lab"));

        // Taps a URLSpan inside a text that carries one. The screen answers by starting
        // WebActivity, with the link's address in the UrlToOpen extra.
        ProductPageTest.tapSpan(ProductPageTest.textWithSpan(content, URLSpan.class), URLSpan.class);
        Intent web = started();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/about", web.getStringExtra("UrlToOpen"));
        // The picture as it shows once loaded (here the network has none): a tap opens it.
        Thread.sleep(600); // ClickTimeController drops taps within 500 ms
        // Only the image whose tag equals the file address gets a 400x300 bitmap and a click, so
        // the tap reaches a view that looks loaded.
        for (ImageView imageView : ProductPageTest.find(content, ImageView.class)) {
            if ("http://localhost:8765/files/about-factory.png".equals(imageView.getTag())) {
                imageView.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
                imageView.performClick();
            }
        }
        // The Image extra carries exactly the tag of the tapped view.
        assertEquals("http://localhost:8765/files/about-factory.png", started().getStringExtra("Image"));

        // This wait separates the video tap from the image tap just before it.
        Thread.sleep(600);
        // The video is shown as an ImageView whose tag is the embed address; tapping it starts
        // VideoActivity.
        for (ImageView imageView : ProductPageTest.find(content, ImageView.class)) {
            if ("https://www.youtube.com/embed/EXAMPLEABOUT1".equals(imageView.getTag())) {
                imageView.performClick();
            }
        }
        Intent video = started();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        Robolectric.buildActivity(VideoActivity.class, video).setup();
        Robolectric.buildActivity(WebActivity.class, web).setup();
        Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("Image", "http://localhost:8765/files/a.png")).setup();
    }

    @Test
    public void contactsShowTheHeadOfficeWithMapAndDialAndMailRows() throws Exception {
        View contacts = TestScreens.openScreen(main, ContactsFragment.class);
        View layout = contacts.findViewById(R.id.contactsLayout);
        List<String> shown = texts(layout);
        // The head-office rows must all be present: the manager, phone, address and e-mail.
        assertTrue(shown.containsAll(Arrays.asList("Head office", "Olena Example", "+38(044)000-00-01", "1 Sample Street, Kyiv", "office@example.org")));
        // Without a server there is no region: only the head office.
        assertFalse(shown.contains("Office in Poland"));
        // A single map view matches the single department shown.
        assertEquals(1, ProductPageTest.find(layout, TouchyWebView.class).size());

        // The click goes to the text's parent row rather than to the TextView itself.
        for (TextView text : ProductPageTest.find(layout, TextView.class)) {
            if (text.getText().toString().equals("+38(044)000-00-01")) {
                ((View) text.getParent()).performClick();
            }
        }
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps only the plus sign and the digits: "+38(044)000-00-01" becomes
        // "tel:+380440000001", with the brackets and dashes dropped.
        assertEquals("tel:+380440000001", dial.getData().toString());

        Thread.sleep(600); // ClickTimeController drops taps within 500 ms
        for (TextView text : ProductPageTest.find(layout, TextView.class)) {
            if (text.getText().toString().equals("office@example.org")) {
                ((View) text.getParent()).performClick();
            }
        }
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // SENDTO intent is unwrapped before it is checked.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("office@example.org", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void settingsStorePushAndTextSize() {
        View settings = TestScreens.openScreen(main, SettingsFragment.class);
        SwitchCompat push = (SwitchCompat) settings.findViewById(R.id.enablePushNotificationsSwitch);
        // Push notifications are on before any change is made.
        assertTrue(push.isChecked());
        push.setChecked(false);
        assertFalse(context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE).getBoolean("PushNotificationEnabled", true));
        // Two stopped services are taken off the queue, and their order is not fixed, which is why
        // they are compared as a set with containsAll.
        List<String> stopped = Arrays.asList(shadowOf(main).getNextStoppedService().getComponent().getClassName(),
                shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(stopped.containsAll(Arrays.asList(PushListenerService.class.getName(), UfappInstanceIDListenerService.class.getName())));
        push.setChecked(true);
        assertTrue(context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE).getBoolean("PushNotificationEnabled", false));

        TypeFaceTextView drawerItem = (TypeFaceTextView) main.findViewById(R.id.catalogMenuItem);
        // The drawer item's size is captured before any change, so the later comparison shows that
        // the new setting reached the main screen.
        float defaultSize = drawerItem.getTextSize();
        settings.findViewById(R.id.pickSizeLayout).performClick();
        Intent pick = started();
        assertEquals(PickSizeActivity.class.getName(), pick.getComponent().getClassName());
        // A new PickSizeActivity is built from the intent, the large option is chosen and saved,
        // and the screen then finishes itself.
        PickSizeActivity pickSize = Robolectric.buildActivity(PickSizeActivity.class, pick).setup().get();
        ((RadioButton) pickSize.findViewById(R.id.bigRadio)).setChecked(true);
        pickSize.findViewById(R.id.saveButton).performClick();
        assertTrue(pickSize.isFinishing());
        assertEquals(FontSize.LARGE, SPConstants.getCurrentFontSize(context));
        // Opened again, the screen previews the stored size.
        TextView example = (TextView) Robolectric.buildActivity(PickSizeActivity.class, pick).setup().get().findViewById(R.id.exampleTextView);
        // The reopened preview must be 15 sp converted to pixels with the device metrics, within
        // 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, context.getResources().getDisplayMetrics()), example.getTextSize(), 0.01f);

        // Pausing and resuming makes the main screen apply the stored size to the drawer and to
        // the settings label.
        controller.pause().resume();
        // The label is looked up by the ordinal of FontSize.LARGE, which relies on font_size_names
        // listing the sizes in enum order.
        String large = context.getResources().getStringArray(R.array.font_size_names)[FontSize.LARGE.ordinal()];
        assertTrue(((TextView) settings.findViewById(R.id.textSizeTextView)).getText().toString().contains(large));
        assertTrue(drawerItem.getTextSize() > defaultSize);
    }

    @Test
    public void feedbackThatCannotBeSentIsKeptForLater() {
        View form = TestScreens.openScreen(main, SendFeedbackFragment.class);
        ((EditText) form.findViewById(R.id.feedbackNameEditText)).setText("Anna Lee");
        ((EditText) form.findViewById(R.id.feedbackPhoneEditText)).setText("+48 22 000 00 02");
        ((EditText) form.findViewById(R.id.feedbackEmailEditText)).setText("anna@example.org");
        ((EditText) form.findViewById(R.id.feedbackMessageEditText)).setText("The dose table is very useful.");
        // No server address is set in this test, so sending cannot succeed and the form reports
        // the feedback as queued instead.
        form.findViewById(R.id.sendFeedbackButton).performClick();
        assertEquals(main.getString(R.string.feedback_queued), TestScreens.waitForToast());
        // The queued feedback is read back from the file that FileManager keeps, with a new Simple
        // XML Persister, and must hold exactly the one entry, with every field as typed.
        XmlFeedbackSource queued = FileManager.current().readSavedFeedback(context, new Persister());
        assertEquals(1, queued.getFeedbackList().size());
        Feedback feedback = (Feedback) queued.getFeedbackList().get(0);
        assertEquals("Anna Lee", feedback.getName());
        assertEquals("+48 22 000 00 02", feedback.getPhone());
        assertEquals("anna@example.org", feedback.getEmail());
        assertEquals("The dose table is very useful.", feedback.getMessage());
    }

    @Test
    public void privacyPolicyShowsUnderTheAppsToolbar() {
        View privacy = TestScreens.openScreen(main, PrivacyTextFragment.class);
        // The title comes from the activity's support action bar, and the fragment's own app bar
        // is hidden, so only one bar is shown.
        assertEquals(main.getString(R.string.privacy_policy), main.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, privacy.findViewById(R.id.appBar).getVisibility());
        String text = ((TextView) privacy.findViewById(R.id.textView)).getText().toString();
        // More than 100 characters shows that the policy text itself was loaded and not an empty
        // view.
        assertTrue(text.length() > 100);
    }

    @Test
    public void departmentsFollowTheRegionAndEveryContactKindIsRead() throws Exception {
        String html = TestScreens.contactsHtml();
        Collection<CompanyDepartment> departments = ContactsParser.parseHtml(html, context);
        List<String> codes = new ArrayList<>();
        for (CompanyDepartment department : departments) {
            codes.add(department.getCountryCode());
            List<ContactType> kinds = new ArrayList<>();
            for (Contact contact : department.getContacts()) {
                kinds.add(contact.getContactType());
            }
            // Every department must list its contacts in this fixed order: manager, phone,
            // address, e-mail.
            assertEquals(Arrays.asList(ContactType.MANAGER_NAME, ContactType.PHONE, ContactType.ADDRESS, ContactType.EMAIL), kinds);
            assertTrue(department.getMapHtml().contains("<iframe"));
        }
        // The departments keep the order they have in the HTML.
        assertEquals(Arrays.asList("UA", "PL", "LT"), codes);

        // The contacts screen's own ContactsView is reused, and its rows from the first load are
        // removed so that only the departments set here are counted.
        ContactsView view = (ContactsView) ((View) TestScreens.openScreen(main, ContactsFragment.class).findViewById(R.id.contactsView));
        ((android.view.ViewGroup) view.findViewById(R.id.contactsLayout)).removeAllViews();
        // The region is given in lower case while the country codes are in upper case, yet the
        // Polish office is expected to show.
        view.setCurrentRegion("pl");
        view.setCompanyDepartments(departments);
        List<String> shown = texts(view);
        assertTrue(shown.contains("Head office"));
        // The head office is shown together with the department of the current region only, so the
        // Lithuanian office stays hidden.
        assertTrue(shown.contains("Office in Poland"));
        assertFalse(shown.contains("Office in Lithuania"));
    }

    @Test
    public void customContentHoldsEachLeftoverElementOnce() {
        // Two department blocks: the first holds a name and a paragraph, the second holds a
        // paragraph, a map, a name and a phone; the h2 sits outside both blocks.
        String html = "<h2>Our offices</h2><div class=\"department\"><h3 id=\"department_name\">Shop</h3><p>Open daily.</p></div>"
                + "<div class=\"department\"><p>Find us:</p><iframe src=\"https://example.org/map\"></iframe>"
                + "<h3 id=\"department_name\">Depot</h3><p class=\"phone\">+1 000</p></div>";
        List<String> custom = new ArrayList<>();
        for (CompanyDepartment department : ContactsParser.parseHtml(html, context)) {
            custom.add(department.getCustomContentHtml());
        }
        // Custom content is what is left once the name, phone and map are taken: one paragraph per
        // department, each appearing once, and nothing from outside the blocks.
        assertEquals(Arrays.asList("<p>Open daily.</p>", "<p>Find us:</p>"), custom);
    }
}
