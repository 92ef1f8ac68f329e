/*
 * Robolectric tests for the product screen. Most tests open ProductActivity on a card picked by
 * barcode, then read the view tree, tap views or text spans, and check which screen the app starts
 * next. find walks a view hierarchy and feeds the other helpers. openAllSections expands the
 * collapsible sections and tapSpan turns a span's text offset into touch coordinates. nextStarted
 * consumes one started intent per call, so taps and checks must alternate. Two tests use
 * ProductDescriptionParser and IndicatorContainer directly, without an activity.
 */
package com.LansaZa.ufapp;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.LansaZa.ufapp.activities.ImageActivity;
import com.LansaZa.ufapp.activities.ProductActivity;
import com.LansaZa.ufapp.activities.VideoActivity;
import com.LansaZa.ufapp.activities.WebActivity;
import com.LansaZa.ufapp.fragments.ProductCalcFragment;
import com.LansaZa.ufapp.fragments.ProductDescriptionFragment;
import com.LansaZa.ufapp.utils.ProductDescriptionParser;
import com.LansaZa.ufapp.widget.BorderedTableLayout;
import com.LansaZa.ufapp.widget.IndicatorContainer;
import com.andexert.expandablelayout.library.ExpandableLayout;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so a tap finds the character under it
public class ProductPageTest {

    /**
     * Puts the card for the barcode into the intent with RequestFullProductData set to false.
     * setup() runs the activity through create, start and resume, and visible() attaches its
     * window so views are laid out, which tapSpan needs.
     */
    private static ProductActivity open(String barcode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class);
        intent.putExtra("MedicineExtra", TestScreens.card(barcode));
        intent.putExtra("RequestFullProductData", false);
        return Robolectric.buildActivity(ProductActivity.class, intent).setup().visible().get();
    }

    /**
     * Walks depth-first with the parent before its children and children in index order, so get(0)
     * is the first match in layout order. The root itself is included when it matches. The result
     * is empty, never null, when nothing matches. Subclasses of the type also match.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Each header is clicked exactly once, so a section that was already open would close again.
     * The looper is idled afterwards so the work posted by the clicks runs before content is read.
     */
    private static List<ExpandableLayout> openAllSections(ProductActivity activity) {
        List<ExpandableLayout> sections = find(activity.findViewById(R.id.descriptionContainer), ExpandableLayout.class);
        for (ExpandableLayout section : sections) {
            section.getHeaderLayout().performClick();
        }
        shadowOf(activity.getMainLooper()).idle();
        return sections;
    }

    /**
     * Returns the first text view in walk order whose text is Spanned and holds a span of the
     * type. It throws otherwise, so a bare call works as an assertion.
     */
    static TextView textWithSpan(View root, Class<?> spanType) {
        for (TextView textView : find(root, TextView.class)) {
            CharSequence text = textView.getText();
            if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), spanType).length > 0) {
                return textView;
            }
        }
        throw new AssertionError("no text with " + spanType.getSimpleName());
    }

    /**
     * Taps a text view where the given span starts, as a finger would.
     */
    static void tapSpan(TextView textView, Class<?> spanType) {
        Spanned text = (Spanned) textView.getText();
        // Uses the first span that getSpans returns and the offset of its first character.
        int offset = text.getSpanStart(text.getSpans(0, text.length(), spanType)[0]);
        Layout layout = textView.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates leave out padding, so the padding is added back. The extra 2 pixels
        // put the touch inside the first glyph rather than on its left edge.
        float x = layout.getPrimaryHorizontal(offset) + 2 + textView.getTotalPaddingLeft();
        // Aims at the vertical middle of the line holding that character.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + textView.getTotalPaddingTop();
        // A down at time 0 and an up at time 10 at the same point form a quick tap, sent straight
        // to the text view rather than dispatched through its parent.
        textView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        textView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String nextStarted(ProductActivity activity, Class<?> screen, String extra) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // launch. If nothing was started it returns null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(extra);
    }

    @Test
    public void pageShowsTheCardItsImagesAndSectionsThatOpenAndClose() {
        ProductActivity activity = open("4600000000015");
        assertEquals("Samplemycin", ((TextView) activity.findViewById(R.id.medicineTitleTv)).getText().toString());
        assertEquals("tablets 250 mg", ((TextView) activity.findViewById(R.id.responseContentTv)).getText().toString());
        // Two images give four pages: the last and the first image wrap around.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        // This card shows no recommendation indicator.
        assertEquals(View.GONE, activity.findViewById(R.id.recommendIndicator).getVisibility());

        List<ExpandableLayout> sections = find(activity.findViewById(R.id.descriptionContainer), ExpandableLayout.class);
        List<String> titles = new ArrayList<>();
        for (ExpandableLayout section : sections) {
            titles.add(((TextView) section.getHeaderLayout().findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("Indications", "Dosage"), titles);

        // The first click opens the section and the second one hides its content again.
        ExpandableLayout first = sections.get(0);
        assertFalse(first.isOpened());
        first.getHeaderLayout().performClick();
        assertTrue(first.isOpened());
        assertEquals(View.VISIBLE, first.getContentLayout().getVisibility());
        first.getHeaderLayout().performClick();
        assertEquals(View.GONE, first.getContentLayout().getVisibility());

        // A draft card shows the draft badge.
        ProductActivity draft = open("4600000000060");
        // The badge is accepted in either of the two containers that hold one.
        assertTrue(draft.findViewById(R.id.topContainer).findViewById(R.id.draftIndicator).getVisibility() == View.VISIBLE
                || draft.findViewById(R.id.viewPagerContainer).findViewById(R.id.draftIndicator).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sectionHtmlBecomesTextsTablesListsImagesAndVideos() {
        ProductActivity activity = open("4600000000053");
        // Sections are expanded first so their parsed content is present in the tree.
        openAllSections(activity);
        View content = activity.findViewById(R.id.descriptionContainer);
        // Exactly one table comes out of this card's description HTML.
        assertEquals(1, find(content, BorderedTableLayout.class).size());
        textWithSpan(content, ForegroundColorSpan.class);
        List<String> texts = new ArrayList<>();
        List<Object> tags = new ArrayList<>();
        for (TextView textView : find(content, TextView.class)) {
            texts.add(textView.getText().toString());
        }
        for (ImageView imageView : find(content, ImageView.class)) {
            tags.add(imageView.getTag());
        }
        // The check runs on the joined list, so the phrase may sit inside a longer text. The next
        // line needs an exact whole text.
        assertTrue(texts.toString(), texts.toString().contains("2 Apply a thin layer."));
        assertTrue(texts.contains("Composition of 1 g"));
        // Parsed images and video previews carry their source URL as the view tag.
        assertTrue(tags.contains("https://www.youtube.com/embed/DERMASOFT01"));
        assertTrue(tags.contains("http://localhost:8765/files/dermasoft-tube.png"));
    }

    @Test
    public void linksImagesVideosAndPagerImagesOpenTheirScreens() throws Exception {
        ProductActivity activity = open("4600000000053");
        openAllSections(activity);
        View content = activity.findViewById(R.id.descriptionContainer);

        // Link tap goes to WebActivity, inline image tap to ImageActivity, video preview tap to
        // VideoActivity.
        tapSpan(textWithSpan(content, URLSpan.class), URLSpan.class);
        assertEquals("https://example.org/products/dermasoft", nextStarted(activity, WebActivity.class, "UrlToOpen"));

        tapSpan(textWithSpan(content, ImageSpan.class), ImageSpan.class);
        assertTrue(nextStarted(activity, ImageActivity.class, "Image").startsWith("http://localhost:8765/files/"));

        Thread.sleep(600); // ClickTimeController drops taps within 500 ms
        // Clicks every image view tagged with the video's embed URL.
        for (ImageView imageView : find(content, ImageView.class)) {
            if ("https://www.youtube.com/embed/DERMASOFT01".equals(imageView.getTag())) {
                imageView.performClick();
            }
        }
        assertEquals("https://www.youtube.com/embed/DERMASOFT01", nextStarted(activity, VideoActivity.class, "LinkToVideoExtra"));

        ProductActivity withImages = open("4600000000015");
        ViewPager pager = (ViewPager) withImages.findViewById(R.id.viewPager);
        // The pager holds wrapped copies of the images. Any of them opens a samplemycin image, so
        // the first one found is enough.
        find(pager, ImageView.class).get(0).performClick();
        assertTrue(nextStarted(withImages, ImageActivity.class, "Image").startsWith("http://localhost:8765/files/samplemycin"));
    }

    @Test
    public void aCardWithACalculatorSwitchesToItAndBack() {
        ProductActivity activity = open("4600000000015");
        // The mode switcher replaces the description with the calculator, and tapping the product
        // plate switches back. Fragment transactions are posted, so the looper is idled before
        // each check.
        shadowOf(activity).clickMenuItem(R.id.productModeSwitcher);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(AppStartTest.shownFragment(activity) instanceof ProductCalcFragment);
        activity.findViewById(R.id.productPlate).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(AppStartTest.shownFragment(activity) instanceof ProductDescriptionFragment);
    }

    @Test
    public void descriptionHtmlKeepsWordsHeaderCellsTextAroundImagesAndVideoIds() throws Exception {
        // Collects the URLs the parser reports for image taps.
        final List<String> opened = new ArrayList<>();
        ProductDescriptionParser parser = new ProductDescriptionParser(RuntimeEnvironment.getApplication(), new ProductDescriptionParser.DescriptionListener() {
            public void onVideoClicked(String url) {}
            public void onImageClicked(String url) { opened.add(url); }
            public void onLinkClicked(String url) {}
        });
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        // Picasso's request log goes to ShadowLog under the "Picasso" tag, which is how the
        // thumbnail request is checked below.
        Picasso.with(RuntimeEnvironment.getApplication()).setLoggingEnabled(true);
        // The HTML mixes text before a table, a table with a header cell, a paragraph with bold
        // text and a link that wraps an image, and an embedded video with a query string.
        parser.inflate("Take with water.<table cellpadding=\"2px\"><tr><th>Age</th><td>Dose</td></tr></table>"
                + "<p>See <b>the</b> <a href=\"https://example.org/c\">chart <img src=\"http://localhost:1/c.png\"></a> for children.</p>"
                + "<iframe src=\"https://www.youtube.com/embed/VIDEO01?rel=0\"></iframe>", layout);
        String shown = InfoScreensTest.texts(layout).toString();
        // "See the chart" proves that the spaces around bold text and link text survive. "Age"
        // proves that header cells are kept.
        for (String text : Arrays.asList("Take with water.", "Age", "See the chart", "for children.")) {
            assertTrue(shown, shown.contains(text));
        }
        StringBuilder requests = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Picasso")) {
            requests.append(item.msg);
        }
        // The id VIDEO01 is cut from the embed URL without the "?rel=0" query and used for the
        // thumbnail request.
        assertTrue(requests.toString(), requests.toString().contains("https://img.youtube.com/vi/VIDEO01/0.jpg"));
        // A tap on a picture that is still loading (no drawable yet) opens nothing.
        Thread.sleep(600); // ClickTimeController drops taps within 500 ms
        for (ImageView imageView : find(layout, ImageView.class)) {
            if ("http://localhost:1/c.png".equals(imageView.getTag())) {
                imageView.performClick();
            }
        }
        assertTrue(opened.isEmpty());
    }

    /**
     * The indicator's first child holds one group per line. Each line's dot count is returned in
     * order, for example [3, 3, 2] for eight dots at three per line.
     */
    private static List<Integer> lines(IndicatorContainer dots) {
        List<Integer> sizes = new ArrayList<>();
        ViewGroup container = (ViewGroup) dots.getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            sizes.add(((ViewGroup) container.getChildAt(i)).getChildCount());
        }
        return sizes;
    }

    @Test
    public void pageDotsRefillTheirLinesAndTheSelectionFollowsRemovals() {
        IndicatorContainer dots = new IndicatorContainer(RuntimeEnvironment.getApplication());
        // Starts at two dots a line. Only eight of the nine views are added now, and the ninth is
        // added later.
        dots.setOneLineItemCount(2);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            items.add(new View(RuntimeEnvironment.getApplication()));
        }
        for (View item : items.subList(0, 8)) {
            dots.addItem(item);
        }
        // A wider page: 3 dots a line, then 8; every line but the last is full.
        dots.calcOneLineItemCount(30, 10);
        assertEquals(Arrays.asList(3, 3, 2), lines(dots));
        dots.calcOneLineItemCount(80, 10);
        assertEquals(Arrays.asList(8), lines(dots));
        // The ninth dot goes at index 8 and is selected.
        dots.addItem(items.get(8));
        dots.setSelectedItem(8);
        assertTrue(items.get(8).isSelected());

        // The selected last dot goes, another is selected; a dot before the selected one goes.
        dots.deleteItem(8);
        dots.setSelectedItem(3);
        assertTrue(items.get(3).isSelected());
        // After dot 0 is removed, items 1 to 7 sit at indices 0 to 6. Index 5 therefore selects
        // items.get(6), and items.get(3) loses the selection.
        dots.deleteItem(0);
        dots.setSelectedItem(5);
        assertFalse(items.get(3).isSelected());
        assertTrue(items.get(6).isSelected());
        // After clearAll the container accepts and selects a new dot at index 0.
        dots.clearAll();
        View first = new View(RuntimeEnvironment.getApplication());
        dots.addItem(first);
        dots.setSelectedItem(0);
        assertTrue(first.isSelected());
    }
}
