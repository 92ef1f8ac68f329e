package com.LansaZa.ufapp.pojo;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Simple XML root of saved_recipes.xml.
 */
@Root(name = "SavedRecipes")
public class XmlSavedRecipesSource {

    /**
     * Inline: each recipe is a "recipe" element directly under the root. A file without recipes
     * reads back as an empty list.
     */
    @ElementList(inline = true, entry = "recipe", required = false)
    private List<Recipe> recipes = new ArrayList<>();

    /**
     * The live list, not a copy.
     */
    public List<Recipe> getRecipes() {
        return recipes;
    }

    /**
     * After setRecipes(null), getRecipes returns null.
     */
    public void setRecipes(List<Recipe> recipes) {
        this.recipes = recipes;
    }
}
