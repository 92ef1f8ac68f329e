/*
 * Lists saved recipes through SavedRecipesView, sorted by id with the largest first. The list is
 * reloaded in every onResume, so a recipe deleted from the result screen vanishes on return.
 * Search builds filtered copies of the full list, and collapsing search shows the full list again.
 * A swiped recipe leaves the full list at once; the model deletes it from storage, and one still
 * only marked is deleted when the screen pauses.
 */
package com.LansaZa.ufapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.CalcResultActivity;
import com.LansaZa.ufapp.model.SavedRecipesModel;
import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.view.SavedRecipesView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Saved recipes, newest first: search from the action bar, open a recipe, swipe to delete.
 */
public class SavedRecipesFragment extends ScreenFragment {

    private SavedRecipesView savedRecipesView;
    private SavedRecipesModel model;
    /**
     * Holds the full, unfiltered list; search results are separate lists built from it.
     */
    private List<Recipe> recipes = new ArrayList<>();

    /**
     * A fragment needs a public no-argument constructor so the system can recreate it.
     */
    public SavedRecipesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (fragmentHost != null) {
            fragmentHost.setTitle(R.string.saved_recipes_str);
        }
        setHasOptionsMenu(true);
        model = new SavedRecipesModel(attachedActivity);
        savedRecipesView = (SavedRecipesView) inflater.inflate(R.layout.fragment_saved_recipes, container, false);
        savedRecipesView.setRecipeClickedListener(new SavedRecipesView.RecipeClickedListener() {
            @Override
            public void onRecipeClickedCallback(Recipe clickedRecipe) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(CalcResultActivity.RECIPE_EXTRA, clickedRecipe);
                fragmentHost.goTo(CalcResultActivity.class, bundle);
            }
        });
        savedRecipesView.setRecipeDeletedListener(new SavedRecipesView.RecipeDeletedListener() {
            @Override
            public void onRecipeDeletedCallback(Recipe deletedRecipe) {
                // Removing the recipe from the full list keeps it out of later searches and out of
                // the list restored when search collapses.
                recipes.remove(deletedRecipe);
                model.deleteRecipeAsync(deletedRecipe);
            }
        });
        return savedRecipesView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up recipes saved or deleted on other screens meanwhile.
        recipes = loadRecipes(attachedActivity, model);
        savedRecipesView.setRecipes(recipes, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A swiped row is only marked until the next swipe or tap; leaving the screen deletes it.
        Recipe markedRecipe = savedRecipesView.getMarkedRecipe();
        if (markedRecipe != null) {
            model.deleteRecipeAsync(markedRecipe);
        }
    }

    /**
     * The stored recipes, newest first, each with the path of its saved hero image.
     */
    private static List<Recipe> loadRecipes(Context context, SavedRecipesModel model) {
        List<Recipe> loaded = model.loadRecipes();
        // The list is copied, so sorting it below never changes the list the model returned. A
        // null from the model gives an empty list.
        List<Recipe> result = loaded != null ? new ArrayList<>(loaded) : new ArrayList<Recipe>();
        File imagesDir = context.getDir("images", Context.MODE_PRIVATE);
        for (Recipe recipe : result) {
            // The path is built from the recipe id, not read from storage: images/<id>/hero.png.
            recipe.setHeroImagePath(new File(new File(imagesDir, String.valueOf(recipe.getId())), "hero.png").getPath());
        }
        Collections.sort(result, new Comparator<Recipe>() {
            @Override
            public int compare(Recipe l, Recipe r) {
                // Sorting is by id, largest first; for ids 5, 12, 7 the order is 12, 7, 5.
                // Comparing instead of subtracting avoids overflow on large ids.
                return l.getId() == r.getId() ? 0 : l.getId() > r.getId() ? -1 : 1;
            }
        });
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already added by the host are cleared so only this screen's menu shows.
        menu.clear();
        inflater.inflate(R.menu.actionbar_saved_recipes, menu);
        MenuItem searchItem = menu.findItem(R.id.searchMenuButton);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                savedRecipesView.dismissOverlay();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every change filters the full list, so deleting characters widens the results
                // again.
                savedRecipesView.setRecipes(filterRecipes(recipes, query), true);
                savedRecipesView.tryShowNothingFoundLayout(query);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                savedRecipesView.showOverlay();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                savedRecipesView.dismissOverlay();
                // Collapsing search restores the full list, whatever the last query was.
                savedRecipesView.setRecipes(recipes, false);
                return true;
            }
        });
    }

    /**
     * Recipes whose patient, product or segment contains the query, ignoring case.
     */
    static List<Recipe> filterRecipes(List<Recipe> recipes, String query) {
        // Query and texts are lowered with the same locale, so the case of either side does not
        // matter.
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        List<Recipe> found = new ArrayList<>();
        for (Recipe recipe : recipes) {
            // The three fields are joined with newlines, so a query without a newline never
            // matches across two fields. A null field becomes the text "null".
            String texts = recipe.getPatientName() + "\n" + recipe.getMedicineTitle() + "\n" + recipe.getSegmentName();
            // An empty query is contained in every text, so it returns all recipes.
            if (texts.toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                found.add(recipe);
            }
        }
        return found;
    }
}
