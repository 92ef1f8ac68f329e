/*
 * Deletes a saved recipe and shares a recipe by email. deleteRecipe runs on the caller's thread:
 * it parses the saved-recipes XML, drops the entry with a matching id, rewrites the file and
 * removes that recipe's folder. shareRecipe builds an HTML body from the recipe's calculation
 * result with jsoup. It converts that body to styled text and opens an email chooser whose subject
 * contains the medicine title.
 */
package com.LansaZa.ufapp.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.pojo.XmlSavedRecipesSource;
import com.LansaZa.ufapp.utils.FileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class RecipeModel {
    Context context;

    public RecipeModel(Context c) {
        context = c;
    }

    /**
     * Matching is by id, so the passed object need not be the stored instance. If no id matches,
     * find returns null, the remove changes nothing, and the file is still rewritten and the
     * folder deletion attempted.
     */
    public void deleteRecipe(final Recipe recipe) {
        String recipesStr = FileManager.current().readRecipesXml(context);
        // Without a stored recipes string, nothing is deleted, not even the recipe's folder.
        if (recipesStr != null) {
            final Serializer serializer = new Persister();
            try {
                InputStream xmlDataStream = new ByteArrayInputStream(recipesStr.getBytes());
                XmlSavedRecipesSource savedRecipesSource = serializer.read(XmlSavedRecipesSource.class, xmlDataStream);
                xmlDataStream.close();

                Recipe recipeToDelete = CollectionUtils.find(savedRecipesSource.getRecipes(), new Predicate<Recipe>() {
                    @Override
                    public boolean evaluate(Recipe savedRecipe) {
                        return savedRecipe.getId() == recipe.getId();
                    }
                });
                savedRecipesSource.getRecipes().remove(recipeToDelete);

                FileManager.current().saveRecipesXml(context, savedRecipesSource, serializer);
                // The folder is removed only after the XML was rewritten, so an exception while
                // saving leaves the images on disk.
                FileManager.current().deleteRecipeFolder(context, recipe.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void shareRecipe(Recipe recipe) {
        Tag h2 = Tag.valueOf("h2");
        Tag p = Tag.valueOf("p");
        Tag a = Tag.valueOf("a");

        Element h2Recipe = new Element(h2, "");
        Element h2Estimate = new Element(h2, "");
        Element h2RecommendationTexts = new Element(h2, "");
        Element pSign = new Element(p, "");
        Element aLink = new Element(a, "");

        h2Recipe.html(context.getResources().getString(R.string.recipe_response));
        h2Estimate.html(context.getResources().getString(R.string.recipe_estimate));
        h2RecommendationTexts.html(context.getResources().getString(R.string.recipe_recommendations));
        aLink.attr("href", context.getResources().getString(R.string.recipe_share_email_signature_link));
        aLink.append(context.getResources().getString(R.string.recipe_share_email_signature_link));
        pSign.append(context.getResources().getString(R.string.recipe_share_email_signature));
        // append parses its argument as HTML, so "<br>" becomes a line-break element, whereas
        // appendText would escape it as text.
        pSign.append("<br>");
        pSign.appendChild(aLink);

        Tag body = Tag.valueOf("body");
        Element bodyElement = new Element(body, "");

        // Response and estimate are appended as HTML fragments, so their markup is kept, and each
        // heading appears only when its section exists.
        if (recipe.getCalcResult().getResponse() != null) {
            bodyElement.appendChild(h2Recipe);
            bodyElement.append(recipe.getCalcResult().getResponse());
        }
        if (recipe.getCalcResult().getEstimate() != null) {
            bodyElement.appendChild(h2Estimate);
            bodyElement.append(recipe.getCalcResult().getEstimate());
        }
        // Each PDF becomes a paragraph holding its title as escaped text, a line break, and a link
        // whose visible text is its URL.
        if (recipe.getCalcResult().getRecommendationPdfs() != null) {
            bodyElement.appendChild(h2RecommendationTexts);
            for (CalcResult.RecommendationPdf pdf : recipe.getCalcResult().getRecommendationPdfs()) {
                Element pElement = new Element(p, "");
                pElement.appendText(pdf.getTitle());
                pElement.append("<br>");
                Element hyperlink = new Element(a, "");
                hyperlink.attr("href", pdf.getPdfUrl());
                hyperlink.appendText(pdf.getPdfUrl());
                pElement.appendChild(hyperlink);
                pElement.append("<br>");
                bodyElement.appendChild(pElement);
            }
        }
        // Web links get no heading of their own, so they fall under the recommendations heading
        // only when the PDF list was non-null.
        if (recipe.getCalcResult().getRecommendationWebLinks() != null) {
            for (CalcResult.WebLink webLink : recipe.getCalcResult().getRecommendationWebLinks()) {
                Element pElement = new Element(p, "");
                pElement.appendText(webLink.getTitle());
                pElement.append("<br>");
                Element hyperlink = new Element(a, "");
                hyperlink.attr("href", webLink.getUrl());
                hyperlink.appendText(webLink.getUrl());
                pElement.appendChild(hyperlink);
                pElement.append("<br>");
                bodyElement.appendChild(pElement);
            }
        }
        if (recipe.getCalcResult().getRecommendationTexts() != null)
            for (String recommendationText : recipe.getCalcResult().getRecommendationTexts()) {
                bodyElement.append(recommendationText);
            }
        bodyElement.appendChild(pSign);
        // The mailto URI has an empty address, so the mail app opens with the recipient left
        // blank.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        // The medicine title is upper-cased into the header format string, so it must be non-null.
        String header = String.format(context.getResources().getString(R.string.recipe_share_email_header), recipe.getMedicineTitle().toUpperCase());
        intent.putExtra(Intent.EXTRA_SUBJECT, header);
        // bodyElement.html() yields the body's inner HTML, and Html.fromHtml turns it into styled
        // text, so the extra carries formatting rather than raw tags.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyElement.html()));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.recipe_share_email)));
    }
}
