/*
 * Requests calculation results from DataManager and saves calculated recipes to disk.
 * getCalcResult relays the DataManager result to the listener. saveRecipeAsync runs on the
 * DataManager executor: it reads the saved-recipes XML, appends the recipe, rewrites the file and
 * then writes the hero, response and estimate images keyed by the recipe id. The save path calls
 * its listener callbacks from that executor's thread.
 */
package com.LansaZa.ufapp.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.pojo.XmlSavedRecipesSource;
import com.LansaZa.ufapp.utils.DataManager;
import com.LansaZa.ufapp.utils.FileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class CalcResultModel {
    public interface CalcResultListener {
        void runCalcResultListenerCallback(CalcResult calcResult);

        void onRecipeSavedCallback();

        void onRecipesLimitReached();
    }

    private Context context;
    private CalcResultListener calcResultListener;

    public CalcResultModel(Context c, CalcResultListener l) {
        context = c;
        calcResultListener = l;
    }

    public void getCalcResult(ICalcSegment calcSegment, String productId) {
        DataManager.current().getCalcResult(context, calcSegment, productId, new DataManager.GetCalcResultListener() {
            @Override
            public void runGetCalcResultCallback(@Nullable CalcResult calcResult) {
                if (calcResultListener != null)
                    calcResultListener.runCalcResultListenerCallback(calcResult);
            }
        });
    }

    /**
     * onRecipesLimitReached and onRecipeSavedCallback never both fire for one call, and after a
     * parse or write exception neither fires, so callers get no signal on failure. The context
     * parameter shadows the field.
     */
    public void saveRecipeAsync(
            final Context context,
            final Recipe savedRecipe,
            final Bitmap heroImage,
            final HashMap<String, Bitmap> responseImages,
            final HashMap<String, Bitmap> estimateImages) {
        DataManager.getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String recipesStr = FileManager.current().readRecipesXml(context);
                final Serializer serializer = new Persister();
                long recipeId = 0;
                // A null string leads to the else branch, which builds a new source holding only
                // this recipe.
                if (recipesStr != null) {
                    try {
                        InputStream xmlDataStream = new ByteArrayInputStream(recipesStr.getBytes());
                        XmlSavedRecipesSource savedRecipesSource = serializer.read(XmlSavedRecipesSource.class, xmlDataStream);
                        xmlDataStream.close();

                        // A null list is replaced with an empty one so the size check and the add
                        // below cannot fail on it.
                        if (savedRecipesSource.getRecipes() == null)
                            savedRecipesSource.setRecipes(new ArrayList<Recipe>());
                        // The cap is 30 stored recipes: with exactly 30 present, the listener is
                        // told and nothing is written, including images.
                        if (savedRecipesSource.getRecipes().size() == 30) {
                            if (calcResultListener != null)
                                calcResultListener.onRecipesLimitReached();
                            return;
                        }

                        // Stored recipes are put in ascending id order before the new one is
                        // appended, so the file is rewritten in id order with the newest entry
                        // last.
                        Collections.sort(savedRecipesSource.getRecipes(), new Comparator<Recipe>() {
                            @Override
                            public int compare(Recipe l, Recipe r) {
                                return l.getId() == r.getId() ? 0 : l.getId() < r.getId() ? -1 : 1;
                            }
                        });

                        // The current time in milliseconds becomes the recipe id, and the same
                        // value keys the images saved below.
                        recipeId = Calendar.getInstance().getTimeInMillis();
                        savedRecipe.setId(recipeId);
                        savedRecipesSource.getRecipes().add(savedRecipe);

                        // The whole list, including the new recipe, is serialized back with the
                        // same Persister used to read it.
                        FileManager.current().saveRecipesXml(context, savedRecipesSource, serializer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    ArrayList<Recipe> recipes = new ArrayList<>();
                    recipes.add(savedRecipe);

                    XmlSavedRecipesSource source = new XmlSavedRecipesSource();
                    source.setRecipes(recipes);

                    try {
                        FileManager.current().saveRecipesXml(context, source, serializer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // Images are written only after the XML save succeeded, because each exception
                // branch above returns first.
                FileManager.current().saveRecipeHeroImage(context, heroImage, recipeId);

                // Each response image is stored under its map key as filename with the "response"
                // label, and estimate images follow with "estimate".
                for (String filename : responseImages.keySet()) {
                    FileManager.current().saveRecipeImage(context, responseImages.get(filename), recipeId,
                            "response", filename);
                }
                for (String filename : estimateImages.keySet()) {
                    FileManager.current().saveRecipeImage(context, estimateImages.get(filename), recipeId,
                            "estimate", filename);
                }
                if (calcResultListener != null)
                    calcResultListener.onRecipeSavedCallback();
            }
        });
    }
}
