/*
 * Builds Android views from an HTML product description and appends them to a given parent. Jsoup
 * parses the HTML, and inflateHtml walks the body's direct children, sending each allowed tag to a
 * builder for paragraphs, headings, lists, tables, images or video thumbnails. Most text goes
 * through parseTextContent, which renders it with Html.fromHtml and adds size and color spans
 * chosen from the current font size setting. Taps on links, large images and video thumbnails are
 * passed to one shared DescriptionListener, which may be null or replaced at any time. Views are
 * added in document order, so the parent reflects the markup from top to bottom.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.Description;
import com.LansaZa.ufapp.widget.BorderedTableLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Keeps no parsed state between calls, and no inflate method clears the parent. Inflating twice
 * into the same parent therefore shows the content twice.
 */
public class ProductDescriptionParser {

    /**
     * Used to create views and read resources. inflateH1_6 and inflateHorizontalLine take the
     * context from the parent view instead.
     */
    protected Context context;
    /**
     * One instance is shared by every video thumbnail. It reads the video URL from the clicked
     * view's tag, which inflateIframe sets to the iframe src.
     */
    protected View.OnClickListener videoOnClickListener;
    /**
     * One instance is shared by every image view. It casts the clicked view to ImageView and reads
     * the image src from its tag.
     */
    protected View.OnClickListener onImageClickListener;
    /**
     * May be null, so every forwarding callback checks it before calling it.
     */
    private DescriptionListener descriptionListener;
    /**
     * One instance is shared by every text view built here. It turns taps on links and images
     * inside spanned text into listener calls.
     */
    private CustomMovementMethod customMovementMethod;

    /**
     * Each callback below reads the descriptionListener field at click time, not a captured copy.
     * A later setDescriptionListener call therefore also applies to views that were built earlier.
     */
    public ProductDescriptionParser(Context context, DescriptionListener descriptionListener) {
        this.context = context;
        this.descriptionListener = descriptionListener;
        customMovementMethod = new CustomMovementMethod();
        // Link and image taps inside text are forwarded at once. Unlike the two view listeners
        // below, they skip the ClickTimeController check.
        customMovementMethod.setListener(new CustomMovementMethod.MovementListener() {
            @Override
            public void onLinkClicked(String url) {
                if (ProductDescriptionParser.this.descriptionListener != null)
                    ProductDescriptionParser.this.descriptionListener.onLinkClicked(url);
            }

            @Override
            public void onImageClicked(String url) {
                if (ProductDescriptionParser.this.descriptionListener != null)
                    ProductDescriptionParser.this.descriptionListener.onImageClicked(url);
            }
        });

        // A click is forwarded only when ClickTimeController.canPerfomClick() returns true, and
        // clickPerformed() is then called to record it. The URL passed on is the full iframe src,
        // not the thumbnail address.
        videoOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProductDescriptionParser.this.descriptionListener != null && ClickTimeController.canPerfomClick()) {
                    ProductDescriptionParser.this.descriptionListener.onVideoClicked(v.getTag().toString());
                    ClickTimeController.clickPerformed();
                }
            }
        };
        onImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProductDescriptionParser.this.descriptionListener != null && ClickTimeController.canPerfomClick()) {
                    ImageView iv = (ImageView)v;
                    // An image still loading has no drawable yet and does not open.
                    if (iv.getDrawable() == null) return;
                    // The size comes from the drawable's bounds. For example, an image 120 wide is
                    // ignored and one 640 wide opens; the cutoff is exactly 200.
                    int width = iv.getDrawable().getBounds().width();
                    int height = iv.getDrawable().getBounds().height();

                    // Small images (icons, bullets) are not opened on click
                    if (width >= 200) {
                        ProductDescriptionParser.this.descriptionListener.onImageClicked(v.getTag().toString());
                        ClickTimeController.clickPerformed();
                    }
                }
            }
        };
    }

    /**
     * Because every listener reads this field when clicked, replacing it also redirects views that
     * already exist. Passing null silences all callbacks.
     */
    public void setDescriptionListener(DescriptionListener descriptionListener) {
        this.descriptionListener = descriptionListener;
    }

    /**
     * Null content is treated as an empty string, so it parses to an empty body and adds no views.
     */
    public void inflate(Description description, ViewGroup parent) {
        String rawHtml = description.getContnent();
        rawHtml = rawHtml != null ? rawHtml : "";
        Document htmlDoc = Jsoup.parse(rawHtml);
        inflateHtml(htmlDoc.body(), parent);
    }

    /**
     * Unlike the Description overload, a null string returns at once without parsing.
     */
    public void inflate(String rawHtml, ViewGroup parent) {
        if (rawHtml != null) {
            Document htmlDoc = Jsoup.parse(rawHtml);
            inflateHtml(htmlDoc.body(), parent);
        }
    }

    /**
     * Walks only the direct child nodes of the element. Loose text is wrapped in a p element, and
     * each element is first filtered by isValidTag and then sent to a builder by tag. Some tags
     * pass isValidTag but have no case in the switch (b, i, em, br, u, dt, dd, tbody, tr, td, th);
     * at this level they add nothing.
     */
    protected void inflateHtml(Element htmlElement, ViewGroup parent) {

        for (Node childNode : htmlElement.childNodes()) {
            if (!(childNode instanceof Element)) {
                // Only the edges are trimmed, so a bare text node like "a b" keeps its spaces.
                // Whitespace-only nodes between tags end up empty and are skipped.
                String text = childNode.toString().trim();
                if (text.length() > 0) {
                    // Wrapping the text in a p element lets loose text reuse the normal paragraph
                    // path, with paragraph padding and text size.
                    Element pElement = new Element(Tag.valueOf("p"), "");
                    pElement.append(text);
                    inflateContent(pElement, parent, false);
                }
            } else {
                Element child = (Element) childNode;

                String tag = child.tagName();

                // Skipping a tag drops its whole subtree. For example, a section element holding
                // several paragraphs renders nothing.
                if (!isValidTag(tag)) continue;

                switch (tag) {
                    case "iframe":
                        inflateIframe(child, parent, false);
                        break;
                    case "table":
                        inflateTable(child, parent);
                        break;
                    case "img":
                        inflateImage(child, parent);
                        break;
                    case "div":
                        for (Node e : child.childNodes()) {
                            // Each child node of the div is turned back into markup and parsed as
                            // its own document. That document's body then runs through inflateHtml
                            // again. Nested divs unwrap to any depth, and loose text inside a div
                            // becomes a paragraph through the text branch above.
                            inflateHtml(Jsoup.parse(e.toString()).body(), parent);
                        }
                        break;

                    case "p":
                    case "font":
                    case "span":
                    case "a":
                    case "tt":
                        // The false flag selects normal paragraph size and padding rather than
                        // table-cell styling.
                        inflateContent(child, parent, false);
                        break;
                    case "h1":
                    case "h2":
                    case "h3":
                    case "h4":
                    case "h5":
                    case "h6":
                        inflateH1_6(child, parent);
                        break;
                    case "ol":
                        inflateNumberedList(child, parent);
                        break;
                    case "ul":
                        inflateMarkedList(child, parent);
                        break;
                    case "dl":
                        inflateDescriptionList(child, parent);
                        break;
                    case "hr":
                        inflateHorizontalLine(parent);
                        break;
                }
            }
        }
    }

    /**
     * Only direct element children named dt or dd are used, in source order; anything else is
     * ignored. A dt is shown as a plain paragraph, and a dd as an indented italic paragraph in its
     * own color.
     */
    protected void inflateDescriptionList(Element child, ViewGroup parent) {

        for (Node dtNode : child.childNodes()) {
            if (!(dtNode instanceof Element)) continue;

            Element e = (Element) dtNode;

            if (e.tagName().equalsIgnoreCase("dt"))
                parent.addView(parseTextContent(e.html(), false));
            if (e.tagName().equalsIgnoreCase("dd")) {
                TextView tv = parseTextContent(e.html(), false);
                // This call replaces the paragraph padding that parseTextContent set. A dd keeps
                // only its own left and top padding and loses the paragraph's right and bottom
                // padding.
                tv.setPadding(context.getResources().getDimensionPixelSize(R.dimen.product_descr_dd_marginLeft), context.getResources().getDimensionPixelSize(R.dimen.product_descr_dd_marginTop), 0, 0);
                tv.setTextColor(context.getResources().getColor(R.color.product_descr_dd_textColor));
                tv.setTypeface(null, Typeface.ITALIC);
                parent.addView(tv);
            }
        }
    }

    /**
     * Builds one bordered table for each tbody and stacks them in a vertical container inside a
     * horizontal scroll view. Wide tables can then scroll sideways instead of squeezing. No column
     * is set wider than half the parent's inner width. For example, a 1080 px screen with 40 px of
     * parent padding gives a limit of 520 px.
     */
    @SuppressWarnings("ConstantConditions")
    protected void inflateTable(Element child, ViewGroup parent) {

        int emptySpaces = parent.getPaddingLeft() + parent.getPaddingRight();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int columns = 2;
        int MAX_COLUMN_WIDTH = (int) ((screenWidth - emptySpaces) / (float) columns);

        Elements tbodies = child.getElementsByTag("tbody");
        // The scroll view is added to the parent even when no tbody is found, so a table without
        // rows still adds an empty view.
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        LinearLayout tableContainerLayout = new LinearLayout(context);

        ViewGroup.LayoutParams tableContainerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tableContainerLayout.setLayoutParams(tableContainerLayoutParams);
        tableContainerLayout.setOrientation(LinearLayout.VERTICAL);


        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(tableContainerLayout);



        for (Element tbody : tbodies) {
            TableLayout tableLayout = new BorderedTableLayout(context);

            // The cellpadding attribute is read from the <table>, not the tbody, and defaults to 1
            // when absent or not a plain integer.
            String cellPaddingAttr = child.attr("cellpadding");
            int cellPadding = (cellPaddingAttr != null && cellPaddingAttr.matches("\\d+")) ? Integer.parseInt(cellPaddingAttr) : 1;

            // Rows are built in order, and inside each row every td or th becomes one vertical
            // cell layout.
            for (Element tr : tbody.getElementsByTag("tr")) {

                TableRow tableRow = new TableRow(context);

                for (Element rowItem : tr.select("td, th")) {
                    LinearLayout columnLayout = new LinearLayout(context);
                    columnLayout.setOrientation(LinearLayout.VERTICAL);

                    // The true flag gives cell text the td text size and leaves out paragraph
                    // padding. Images and videos in the cell also get no bottom padding.
                    inflateContent(rowItem, columnLayout, true);

                    // The padding is the cellpadding count times a unit dimension. For example,
                    // cellpadding 3 with a 4 px unit gives 12 px on every side; with the default
                    // of 1, a cell gets one unit.
                    int cellPaddingValue = cellPadding *
                            context.getResources()
                                    .getDimensionPixelSize(R.dimen.product_desct_table_cellPaddingUnit);

                    columnLayout.setPadding(
                            cellPaddingValue,
                            cellPaddingValue,
                            cellPaddingValue,
                            cellPaddingValue);


                    // The cell must be added before its layout params are read. Adding it makes
                    // the row create TableRow.LayoutParams for it; before that, getLayoutParams
                    // would give nothing to cast.
                    tableRow.addView(columnLayout);

                    // Measuring with UNSPECIFIED gives the cell's natural width, before any limit,
                    // so a long line of text reports its full length.
                    columnLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int columnMeasuredWidth = columnLayout.getMeasuredWidth();

                    TableRow.LayoutParams columnLayoutParams = (TableRow.LayoutParams) columnLayout.getLayoutParams();
                    // For example, a natural width of 800 with a limit of 520 sets 520, while 300
                    // stays 300.
                    columnLayoutParams.width =
                            columnMeasuredWidth > MAX_COLUMN_WIDTH ? MAX_COLUMN_WIDTH : columnMeasuredWidth;

                    // colspan is used only when it is a plain integer. The width set above lives on
                    // the same params object, so it applies even when colspan is absent.
                    String columnSpanAttr = rowItem.attr("colspan");
                    if (columnSpanAttr != null && columnSpanAttr.matches("\\d+")) {
                        columnLayoutParams.span = Integer.parseInt(columnSpanAttr);
                        columnLayout.setLayoutParams(columnLayoutParams);
                    }
                }

                tableLayout.addView(tableRow);
            }

            // The paragraph left margin is used on both the left and right sides, so tables line
            // up with the text around them.
            tableLayout.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginLeft),
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginLeft),
                    context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom));

            tableContainerLayout.addView(tableLayout);
        }

        parent.addView(scrollView);
    }

    /**
     * Renders the whole ordered list as one TextView. Every li found anywhere under the list
     * becomes a numbered line, and only its own direct text is used, so markup and text of child
     * elements are dropped. The first character of each line is colored with the app's green.
     */
    protected void inflateNumberedList(Element child, ViewGroup parent) {
        TextView tv = new TextView(context);
        tv.setTextColor(context.getResources().getColor(R.color.product_descr_textColor));
        tv.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.product_descr_list_item_marginLeft),
                0,
                context.getResources().getDimensionPixelSize(R.dimen.product_descr_list_item_marginRight),
                context.getResources().getDimensionPixelSize(R.dimen.product_descr_list_item_marginBottom));

        Elements listItems = child.getElementsByTag("li");

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        int offset = 0;

        for (int i = 0; i < listItems.size(); i++) {
            // For items "Salt" and "Pepper" this builds "1 Salt\n2 Pepper\n". The green spans
            // start at offsets 0 and 7, because "1 Salt\n" is 7 characters long.
            String itemContent = String.format("%1$s %2$s\n", i+1, listItems.get(i).ownText());
            ssb.append(itemContent);
            ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green_main)), offset, offset+1,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            offset += itemContent.length();
        }

        // Removes the last newline so the view ends without a blank line. An empty list leaves an
        // empty builder, and nothing is deleted.
        if (!ssb.toString().isEmpty())
            ssb.delete(ssb.length() - 1, ssb.length());

        int dimenId = 0;

        switch (SPConstants.getCurrentFontSize(context)) {
            case DEFAULT: dimenId = R.dimen.product_descr_textSize; break;
            case MEDIUM: dimenId = R.dimen.product_descr_textSize_medium; break;
            case LARGE: dimenId = R.dimen.product_descr_textSize_large; break;
        }

        // The size span is applied after the delete so that it covers exactly the final text.
        ssb.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(dimenId)), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb);

        parent.addView(tv);
    }

    /**
     * Renders the whole bullet list as one TextView. Unlike the numbered list, each item goes
     * through parseTextContent, so inline markup and links inside items are kept. The movement
     * method makes those links clickable.
     */
    protected void inflateMarkedList(Element child, ViewGroup parent) {
        TextView tv = new TextView(context);
        tv.setTextColor(context.getResources().getColor(R.color.product_descr_textColor));
        tv.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.product_descr_list_item_marginLeft),
                0,
                context.getResources().getDimensionPixelSize(R.dimen.product_descr_list_item_marginRight),
                context.getResources().getDimensionPixelSize(R.dimen.product_descr_list_item_marginBottom));

        Elements listItems = child.getElementsByTag("li");

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        int offset = 0;

        for (Element listItem : listItems) {
            ssb.append("\u2022 ");
            // A throwaway TextView is built only for its spanned text. Appending that text keeps
            // its spans, including links and the paragraph size span.
            CharSequence itemContent = parseTextContent(listItem.html(), false).getText();
            ssb.append(itemContent);
            ssb.append("\n");
            // For example, the item "Fresh" adds "• Fresh\n", which is 8 characters (5 + 3). The
            // next bullet's green span therefore starts at offset 8.
            ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green_main)), offset, offset+1,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // bullet, space and line break take 3 extra characters
            offset = offset+itemContent.length()+3;
        }

        if (!ssb.toString().isEmpty())
            ssb.delete(ssb.length() - 1, ssb.length());

        int dimenId = 0;

        switch (SPConstants.getCurrentFontSize(context)) {
            case DEFAULT: dimenId = R.dimen.product_descr_textSize; break;
            case MEDIUM: dimenId = R.dimen.product_descr_textSize_medium; break;
            case LARGE: dimenId = R.dimen.product_descr_textSize_large; break;
        }

        ssb.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(dimenId)), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb);

        tv.setMovementMethod(customMovementMethod);

        parent.addView(tv);
    }


    /**
     * Adds a divider 2 dp tall across the full width; at a density of 3 that is 6 px.
     */
    protected void inflateHorizontalLine(ViewGroup parent) {
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics())
                )
        );

        v.setBackgroundColor(context.getResources().getColor(R.color.divider_color));
        parent.addView(v);

        // After addView, the parent may have changed the plain params into its own type. A bottom
        // margin is set only when the parent is a LinearLayout; other parents get the line with no
        // margin.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) params;
            lParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom));
            v.setLayoutParams(lParams);
        }
    }

    /**
     * Creates an ImageView that loads the src in the background and shows a placeholder drawable
     * if loading fails. The view is not added to any parent; the caller does that. The tag holds
     * the src so that onImageClickListener can pass it on.
     */
    protected ImageView inflateImage(Element child) {

        String imgUrl = child.attr("src");
        final ImageView v = new ImageView(context);
        Picasso
                .with(context)
                .load(imgUrl)
                .error(R.drawable.fish_photo)
                .into(v, new Callback() {
                    @Override
                    public void onSuccess() {
                        // When the loaded bitmap is wider than the screen, for example 1500 px on
                        // a 1080 px display, adjustViewBounds is turned on so the image scales
                        // down and keeps its aspect ratio. Narrower images keep their own size.
                        if (((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() > context.getResources().getDisplayMetrics().widthPixels) {
                            v.setAdjustViewBounds(true);
                        } else {
                            v.setAdjustViewBounds(false);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
        v.setOnClickListener(onImageClickListener);
        v.setTag(imgUrl);

        return v;
    }

    /**
     * Used for img elements at the top level, where the image is added straight to the parent.
     */
    private void inflateImage(Element child, ViewGroup parent) {
        parent.addView(inflateImage(child));
    }

    /**
     * Shows only the heading's own direct text, so text inside child elements such as b or a is
     * dropped. The text size comes from the heading level and the current font size setting. All
     * levels share the same left padding, and each level has its own bottom padding.
     */
    protected void inflateH1_6(Element child, ViewGroup parent) {
        Context context = parent.getContext();

        TextView v = new TextView(context);
        v.setText(child.ownText());
        v.setTextColor(parent.getResources().getColor(R.color.product_descr_textColor));

        FontSize currentFontSize = SPConstants.getCurrentFontSize(context);


        switch (child.tagName()) {
            case "h1":
                switch (currentFontSize) {
                    case DEFAULT: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h1_textSize)); break;
                    case MEDIUM: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h1_textSize_medium)); break;
                    case LARGE: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h1_textSize_large)); break;
                }
                v.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h1_6_marginLeft), 0, 0, parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h1_marginBottom));
                break;
            case "h2":
                switch (currentFontSize) {
                    case DEFAULT: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h2_textSize)); break;
                    case MEDIUM: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h2_textSize_medium)); break;
                    case LARGE: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h2_textSize_large)); break;
                }
                v.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h1_6_marginLeft), 0, 0, parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h2_marginBottom));
                break;
            case "h3":
                switch (currentFontSize) {
                    case DEFAULT: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h3_textSize)); break;
                    case MEDIUM: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h3_textSize_medium)); break;
                    case LARGE: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h3_textSize_large)); break;
                }
                v.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h1_6_marginLeft), 0, 0, parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h3_marginBottom));
                break;
            case "h4":
                switch (currentFontSize) {
                    case DEFAULT: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h4_textSize)); break;
                    case MEDIUM: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h4_textSize_medium)); break;
                    case LARGE: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h4_textSize_large)); break;
                }
                v.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h1_6_marginLeft), 0, 0, parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h4_marginBottom));
                break;
            case "h5":
                switch (currentFontSize) {
                    case DEFAULT: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h5_textSize)); break;
                    case MEDIUM: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h5_textSize_medium)); break;
                    case LARGE: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h5_textSize_large)); break;
                }
                v.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h1_6_marginLeft), 0, 0, parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h5_marginBottom));
                break;
            case "h6":
                switch (currentFontSize) {
                    case DEFAULT: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h6_textSize)); break;
                    case MEDIUM: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h6_textSize_medium)); break;
                    case LARGE: v.setTextSize(TypedValue.COMPLEX_UNIT_SP, parent.getResources().getDimension(R.dimen.product_descr_h6_textSize_large)); break;
                }
                v.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h1_6_marginLeft), 0, 0, parent.getResources().getDimensionPixelSize(R.dimen.product_descr_h6_marginBottom));
                break;
        }

        parent.addView(v);
    }

    /**
     * Adds a clickable thumbnail for a YouTube iframe. The thumbnail address is built from the
     * video id, and the tag holds the full src for videoOnClickListener. An iframe pointing
     * anywhere else adds nothing.
     */
    protected void inflateIframe(Element child, ViewGroup parent, boolean isContentInsideElement) {
        String videoUrl = child.attr("src");

        // The "v=" form is tried before the "embed/" form, and the id ends before any "?", "&" or
        // "#". For example, ".../watch?v=abc&t=5" yields "abc", and ".../embed/abc?rel=0" yields
        // "abc". A src matching neither form adds nothing.
        String pattern1 = "^.*youtube.com.*v=([^?&#\\s]*)\\S*$";
        String pattern2 = "^.*youtube.com.*embed\\/([^?&#\\s]*)\\S*$";
        String videoId = "";

        Pattern p1 = Pattern.compile(pattern1);
        Pattern p2 = Pattern.compile(pattern2);

        Matcher m1 = p1.matcher(videoUrl);
        Matcher m2 = p2.matcher(videoUrl);

        if (m1.matches()) videoId = m1.group(1);
        else if (m2.matches()) videoId = m2.group(1);
        else return;

        // For example, the id "abc" fills the placeholder in the thumbnail path, giving
        // ".../vi/abc/0.jpg".
        String imgUrl = String.format("https://img.youtube.com/vi/%1$s/0.jpg", videoId);
        ImageView imageView = new ImageView(context);

        Picasso
                .with(context)
                .load(imgUrl)
                .into(imageView);

        imageView.setTag(videoUrl);

        imageView.setOnClickListener(videoOnClickListener);

        // Only a top-level iframe gets bottom paragraph padding. Iframes found inside paragraphs
        // or table cells come through inflateContent with the flag set to true and get none.
        if (!isContentInsideElement) {
            imageView.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom));
        }

        parent.addView(imageView);
    }

    /**
     * Adds a thumbnail for each iframe anywhere inside the element. These always come first,
     * before any of the element's text, wherever the iframe sits in the markup. The rest of the
     * content is then split into text views and image views, in source order.
     */
    protected void inflateContent(Element child, ViewGroup parent, boolean isContentInTable) {
        Elements videos = child.select("iframe");

        if (videos.size() > 0) {
            for (Element video : videos) {
                inflateIframe(video, parent, true);
            }
        }

        Elements imgs = child.select("img[src]");

        if (imgs.size() > 0) {
            // The element's HTML is cut at each image, however deep the image is nested: all the
            // markup since the previous image (or the start) becomes one text view before it.
            String html = child.html();
            int textStart = 0;

            for (Element img : imgs) {
                // Each image is found by searching for its markup from the end of the previous
                // image. For example, "A<img src=\"x\">B" gives a text view "A", then the image,
                // then a text view "B".
                int imgStart = html.indexOf(img.outerHtml(), textStart);

                if (imgStart > textStart)
                    parent.addView(parseTextContent(html.substring(textStart, imgStart), isContentInTable));
                textStart = imgStart + img.outerHtml().length();

                ImageView imageView = inflateImage(img);
                // In table cells images get no bottom padding, so rows stay compact.
                if (!isContentInTable)
                    imageView.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom));
                parent.addView(imageView);
            }
            // The text after the last image is always added, so an image at the very end is still
            // followed by a text view.
            parent.addView(parseTextContent(html.substring(textStart), isContentInTable));
        }
        else {
            String innerHtml = child.html();

            // An element that is empty or holds only "&nbsp;" adds no view. This avoids blank
            // padded paragraphs.
            if (innerHtml.length() != 0 && !innerHtml.equalsIgnoreCase("&nbsp;")) {
                parent.addView(parseTextContent(child.html(), isContentInTable));
            }
        }
    }

    /**
     * Turns an HTML fragment into a TextView. It applies one pixel size span to the whole text,
     * chosen by the table flag and the font size setting, and adds paragraph padding only outside
     * tables. Spans styled green in the source are then recolored, and the shared movement method
     * is attached so links and images inside the text respond to taps.
     */
    protected TextView parseTextContent(String html, boolean isContentInTable) {
        TextView v = new TextView(context);
        v.setTextColor(context.getResources().getColor(R.color.product_descr_textColor));

        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);

        if (isContentInTable) {
            int dimenId = 0;
            switch (SPConstants.getCurrentFontSize(context)) {
                case DEFAULT: dimenId = R.dimen.product_descr_td_textSize; break;
                case MEDIUM: dimenId = R.dimen.product_descr_td_textSize_medium; break;
                case LARGE: dimenId = R.dimen.product_descr_td_textSize_large; break;
            }

            spannableStringBuilder.setSpan(
                    new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(dimenId), false),
                    0,
                    spannableStringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        else {
            int dimenId = 0;

            switch (SPConstants.getCurrentFontSize(context)) {
                case DEFAULT: dimenId = R.dimen.product_descr_textSize; break;
                case MEDIUM: dimenId = R.dimen.product_descr_textSize_medium; break;
                case LARGE: dimenId = R.dimen.product_descr_textSize_large; break;
            }

            spannableStringBuilder.setSpan(
                    new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(dimenId), false),
                    0,
                    spannableStringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            v.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginLeft),
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginRight),
                    context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom)
            );
        }

        // The same HTML is parsed again with Jsoup only to find the styled span elements. Their
        // positions come from searching the rendered plain text.
        Element content = Jsoup.parse(html).body();

        // Green spans from the source HTML get the app's green color
        Elements spannedTexts = content.select("span[style*=\"color:#008000;\"]");
        // The two selectors match the hex and rgb forms of the same green in the style attribute.
        spannedTexts.addAll(content.select("span[style*=\"rgb(0, 128, 0);\"]"));

        if (spannedTexts.size() > 0) {
            for (Element spanElement : spannedTexts) {
                String spanString = spanElement.ownText();
                // Only the first match is found, and case matters. For example, in "Fresh fish,
                // fresh price" a green span "fresh" colors the word at index 12. If the text
                // appears nowhere in the rendered output, it is skipped.
                int startIndex = spanned.toString().indexOf(spanString);

                if (startIndex != -1) {
                    spannableStringBuilder.setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(R.color.green_main)),
                            startIndex,
                            startIndex+spanString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
            }
        }




        v.setText(spannableStringBuilder);
        v.setMovementMethod(customMovementMethod);

        return v;
    }

    /**
     * Allows only the listed tags; any other tag makes inflateHtml skip that element and
     * everything inside it. The check applies only to elements that inflateHtml visits. Tags
     * inside a paragraph go straight to Html.fromHtml without it.
     */
    protected boolean isValidTag(String tag) {
        boolean valid = true;

        switch (tag) {
            case "p":
            case "b":
            case "i":
            case "em":
            case "br":
            case "hr":
            case "h1":
            case "h2":
            case "h3":
            case "h4":
            case "h5":
            case "h6":
            case "ul":
            case "ol":
            case "dl":
            case "dt":
            case "dd":
            case "div":
            case "table":
            case "tbody":
            case "td":
            case "th":
            case "tr":
            case "tt":
            case "u":
            case "img":
            case "a":
            case "iframe":
            case "span":
            case "font":
                break;
            default: valid = false;
        }

        return valid;
    }


    /**
     * Receives taps from the rendered views. onVideoClicked gets the iframe src. onImageClicked
     * gets an img src, from an image view or from the movement method. onLinkClicked gets the URL
     * reported by the movement method.
     */
    public interface DescriptionListener {
        void onVideoClicked(String url);
        void onImageClicked(String url);
        void onLinkClicked(String url);
    }
}
