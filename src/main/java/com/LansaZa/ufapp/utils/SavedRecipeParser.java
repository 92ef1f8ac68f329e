/*
 * Turns the HTML description of a recipe into Android views added to a parent ViewGroup, covering
 * both remote images and images already stored for a saved recipe. inflateHtml walks an element's
 * children and hands each tag to a builder, recursing into divs and wrapping loose text in
 * paragraphs. inflateContent splits mixed text and images into separate views. Remote images load
 * through Glide; as each one arrives, its bitmap goes into imagesMap under a numbered name, and
 * its own Jsoup element is rewritten into an image-cached tag that points at that name.
 * Image-cached tags are read back from storage through FileManager, using the recipe id and
 * directory given to the four-argument constructor.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.LansaZa.ufapp.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Класс парсинга html-описания сохранённого рецепта
 */
public class SavedRecipeParser extends ProductDescriptionParser {

    /**
     * Names each remotely loaded image: the first bitmap to arrive becomes 0.png, the next 1.png,
     * and so on, in order of arrival rather than order in the document.
     */
    private int imageNumber = 0;
    /**
     * -1 means no saved recipe; inflateCachedImage then loads no bitmap and leaves its view empty.
     */
    private long recipeId = -1;
    private String imagesInnerDir;
    /**
     * Filled from Glide callbacks; its keys are the same names written into the rewritten src
     * attributes, so each bitmap can be matched to its tag.
     */
    private HashMap<String, Bitmap> imagesMap = new HashMap<String, Bitmap>();
    private static final Object lock = new Object();
    /**
     * Custom tag that marks an image already stored on the device; its src holds a file name, not
     * a URL.
     */
    private static final String IMAGE_TAG_REPLACEMENT = "image-cached";
    /**
     * Set only by the four-argument constructor; with the two-argument one it stays null, so
     * cached images get no click handling.
     */
    private View.OnClickListener cachedImageClickListener;
    private SavedRecipeListener descriptionListener;


    /**
     * Without a recipe id and directory, image-cached tags produce empty views that cannot be
     * clicked.
     */
    public SavedRecipeParser(Context context, final SavedRecipeListener listener) {
        super(context, listener);
        descriptionListener = listener;
    }

    /**
     * Use this form for a saved recipe: the id and directory let cached images be read from
     * storage and passed on to the click callback.
     */
    public SavedRecipeParser(Context context, final SavedRecipeListener listener, long recipeId, final String imagesInnerDir) {
        this(context, listener);
        this.recipeId = recipeId;
        this.imagesInnerDir = imagesInnerDir;
        descriptionListener = listener;

        cachedImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's tag holds the image file name set in inflateCachedImage, and that
                // name is passed to the listener.
                if(listener != null)
                    listener.onCachedImageClicked(SavedRecipeParser.this.recipeId, imagesInnerDir, v.getTag().toString());
            }
        };
    }

    /**
     * Returns the map itself rather than a copy, so images that finish loading later show up in
     * it.
     */
    public HashMap<String, Bitmap> getImagesMap() {
        return imagesMap;
    }

    @Override
    protected void inflateHtml(Element htmlElement, ViewGroup parent) {
        for(Node child : htmlElement.childNodes()) {
            if (child instanceof Element) {
                Element elementChild = (Element) child;

                String childTag = elementChild.tagName();

                // An unsupported tag is skipped together with all of its content.
                if (!isValidTag(childTag))
                    continue;

                switch (childTag) {
                    case "p":
                    case "span":
                    case "font":
                    case "a":
                        inflateContent(elementChild, parent, false);
                        break;
                    case "h1":
                    case "h2":
                    case "h3":
                    case "h4":
                    case "h5":
                    case "h6":
                        inflateH1_6(elementChild, parent);
                        break;
                    case IMAGE_TAG_REPLACEMENT:
                        inflateCachedImage(elementChild, parent);
                        break;
                    case "img":
                        inflateImage(elementChild, parent);
                        break;
                    case "ul":
                        inflateMarkedList(elementChild, parent);
                        break;
                    case "ol":
                        inflateNumberedList(elementChild, parent);
                        break;
                    case "table":
                        inflateTable(elementChild, parent);
                        break;
                    case "tt":
                        inflateContent(elementChild, parent, false);
                        break;
                    case "hr":
                        inflateHorizontalLine(parent);
                        break;
                    case "dl":
                        inflateDescriptionList(elementChild, parent);
                        break;
                    case "iframe":
                        inflateIframe(elementChild, parent, false);
                        break;
                    case "div": {
                        List<Node> listNode = elementChild.childNodes();
                        for (Node e : listNode) {
                            // Each child node, text included, is serialized and parsed again as
                            // its own document. Its body becomes the element whose children are
                            // inflated, so a bare text child ends up wrapped as a paragraph by the
                            // else branch below.
                            Element el = Jsoup.parse(e.toString()).body();
                            inflateHtml(el, parent);
                        }
                        break;
                    }
                }
            }
            else {
                // Handles nodes that are not elements, such as loose text between tags;
                // whitespace-only text is dropped and the rest is shown as a paragraph.
                String txt = child.toString().trim();
                if (txt.length() > 0) {
                    Element pElement = new Element(Tag.valueOf("p"), "");
                    pElement.append(txt);
                    inflateContent(pElement, parent, false);
                }
            }
        }
    }

    private void inflateImage(Element child, ViewGroup parent) {
        ImageView imageView = inflateImage(child);
        parent.addView(imageView);
    }

    private void inflateCachedImage(Element child, ViewGroup parent) {
        ImageView imageView = inflateCachedImage(child);
        parent.addView(imageView);
    }

    /**
     * Builds the view for an image-cached tag by reading its file from the saved recipe's
     * directory. When nothing is loaded, the empty view is still returned, tagged with the name.
     */
    private ImageView inflateCachedImage(final Element child) {
        ImageView v = new ImageView(context);
        v.setPadding(context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginLeft), 0,
                context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginRight), context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom));
        String imgName = child.attr("src");

        Bitmap bitmap = null;
        if(recipeId != -1)
            bitmap = FileManager.current().loadRecipeImage(context, recipeId, imagesInnerDir, imgName);

        if(bitmap != null) {
            // Example: on a 1080-pixel-wide screen, a 1500-pixel bitmap gets adjustViewBounds,
            // while a 600-pixel one keeps it off.
            if(bitmap.getWidth() > context.getResources().getDisplayMetrics().widthPixels) {
                v.setAdjustViewBounds(true);
            }
            else {
                v.setAdjustViewBounds(false);
            }
            v.setImageBitmap(bitmap);

            // Only images wider than 200 pixels open the cached-image callback.
            if(bitmap.getWidth() > 200)
                v.setOnClickListener(cachedImageClickListener);
        }
        v.setTag(imgName);

        return v;
    }

    @Override
    protected ImageView inflateImage(final Element child) {
        ImageView v = new ImageView(context);
        v.setDrawingCacheEnabled(true);
        v.setPadding(context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginLeft), 0,
                context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginRight), context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom));
        final String imgUrl = child.attr("src");

        SimpleTarget<Bitmap> loadTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loadIntoImageView(bitmap);
                // put into map
                String cacheImgName = String.valueOf(imageNumber) + ".png";
                imagesMap.put(cacheImgName, bitmap);
                // change tag to cached image
                child.tagName(IMAGE_TAG_REPLACEMENT);
                child.attr("src", cacheImgName);
                imageNumber++;
            }

            private void loadIntoImageView(Bitmap resource) {
                // Here, 200 pixels or more makes the image clickable, using the inherited
                // onImageClickListener.
                if(resource.getWidth() >= 200)
                    v.setOnClickListener(onImageClickListener);
                if(resource.getWidth() > context.getResources().getDisplayMetrics().widthPixels) {
                    v.setAdjustViewBounds(true);
                }
                else {
                    v.setAdjustViewBounds(false);
                }
                v.setImageBitmap(resource);
            }
        };

        // SOURCE caching keeps the original downloaded data on disk.
        Glide.with(context)
                .load(imgUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(loadTarget);
        // Here the tag is the URL, whereas cached images are tagged with a file name.
        v.setTag(imgUrl);

        return v;
    }

    @Override
    protected boolean isValidTag(String tag) {
        // Accepts image-cached in any letter case, on top of the tags the base parser supports.
        return super.isValidTag(tag) || IMAGE_TAG_REPLACEMENT.equalsIgnoreCase(tag);
    }

    @Override
    protected void inflateContent(Element child, ViewGroup parent, boolean isContentInTable) {
        // Iframes anywhere inside the element are inflated first, before any of its text or
        // images.
        Elements videos = child.select("iframe");
        if(videos.size() > 0) {
            for (Element video : videos) {
                inflateIframe(video, parent, true);
            }
        }

        Elements imgs = child.select("img[src]");
        Elements cachedImages = child.select(IMAGE_TAG_REPLACEMENT + "[src]");
        // Remote images take precedence: cached images are split out only when there is no img
        // with a src, and otherwise any image-cached tags stay inside the text HTML.
        if(imgs.size() > 0) {
            String html = child.html();
            int textStart = 0;
            // For "a<img>b<img>c" this adds the views "a", image, "b", image, "c". The element's
            // HTML is cut at each image, however deep it is nested, and everything after the last
            // image is joined into one text view.
            for (Element img : imgs) {
                int imgStart = html.indexOf(img.outerHtml(), textStart);
                if (imgStart > textStart)
                    parent.addView(parseTextContent(html.substring(textStart, imgStart), isContentInTable));
                textStart = imgStart + img.outerHtml().length();

                ImageView imageView = inflateImage(img);
                // Outside tables, the padding is replaced with bottom spacing only, which drops
                // the side padding set when the view was built.
                if (!isContentInTable)
                    imageView.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom));
                parent.addView(imageView);
            }

            parent.addView(parseTextContent(html.substring(textStart), isContentInTable));
        } else if(cachedImages.size() > 0) {
            String html = child.html();
            int textStart = 0;
            for (Element img : cachedImages) {
                int imgStart = html.indexOf(img.outerHtml(), textStart);
                if (imgStart > textStart)
                    parent.addView(parseTextContent(html.substring(textStart, imgStart), isContentInTable));
                textStart = imgStart + img.outerHtml().length();

                ImageView imageView = inflateCachedImage(img);
                if (!isContentInTable)
                    imageView.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.product_descr_p_marginBottom));
                parent.addView(imageView);
            }

            parent.addView(parseTextContent(html.substring(textStart), isContentInTable));
        }
        else {
            // парсим текст
            parent.addView(parseTextContent(child.html(), isContentInTable));
        }
    }

    /**
     * Adds a callback for taps on stored images, which receives the recipe id, the images
     * directory and the image file name.
     */
    public interface SavedRecipeListener extends ProductDescriptionParser.DescriptionListener {
        void onCachedImageClicked(long recipeId, String imagesDirectory, String imageName);
    }
}
