/*
 * Reads, deletes and wipes recipes in the saved-recipes XML through FileManager. loadRecipes
 * parses the file on the caller's thread and returns the list. deleteRecipeAsync does the same
 * parse on the DataManager executor, removes the entry with a matching id, rewrites the file and
 * deletes that recipe's folder, and reports nothing back. deleteAllRecipes leaves the removal of
 * everything to FileManager.
 */
package com.LansaZa.ufapp.model;

import android.content.Context;

import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.pojo.XmlSavedRecipesSource;
import com.LansaZa.ufapp.utils.DataManager;
import com.LansaZa.ufapp.utils.FileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SavedRecipesModel {
    Context context;

    public SavedRecipesModel(Context c) {
        context = c;
    }

    public List<Recipe> loadRecipes() {
        // Starts as an empty list, so a missing file or a parse exception returns empty.
        List<Recipe> recipes = new ArrayList<>();
        String recipesStr = FileManager.current().readRecipesXml(context);
        if (recipesStr != null) {
            Serializer serializer = new Persister();
            try {
                InputStream xmlDataStream = new ByteArrayInputStream(recipesStr.getBytes());
                XmlSavedRecipesSource savedRecipesSource = serializer.read(XmlSavedRecipesSource.class, xmlDataStream);
                xmlDataStream.close();
                // The parsed list is returned as is; the save path in CalcResultModel guards
                // against it being null, so callers should expect null here too.
                recipes = savedRecipesSource.getRecipes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return recipes;
    }

    /**
     * Because the work runs on the executor with no completion callback, a loadRecipes call made
     * right after may still see the recipe.
     */
    public void deleteRecipeAsync(final Recipe recipe) {
        DataManager.getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String recipesStr = FileManager.current().readRecipesXml(context);
                if (recipesStr != null) {
                    final Serializer serializer = new Persister();
                    try {
                        InputStream xmlDataStream = new ByteArrayInputStream(recipesStr.getBytes());
                        XmlSavedRecipesSource savedRecipesSource = serializer.read(XmlSavedRecipesSource.class, xmlDataStream);
                        xmlDataStream.close();
                        // An unknown id leaves the list unchanged, but the file is still rewritten
                        // and the folder for that id is still deleted.
                        Recipe recipeToDelete = CollectionUtils.find(savedRecipesSource.getRecipes(), new Predicate<Recipe>() {
                            @Override
                            public boolean evaluate(Recipe savedRecipe) {
                                return savedRecipe.getId() == recipe.getId();
                            }
                        });
                        savedRecipesSource.getRecipes().remove(recipeToDelete);
                        FileManager.current().saveRecipesXml(context, savedRecipesSource, serializer);
                        FileManager.current().deleteRecipeFolder(context, recipe.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void deleteAllRecipes() {
        FileManager.current().deleteSavedRecipes(context);
    }
}
