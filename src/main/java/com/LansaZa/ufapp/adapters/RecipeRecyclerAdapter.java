/*
 * Shows recipes as cards and lets one card at a time be marked as deleted, with an undo choice,
 * before the removal is committed. The marked card's index lives in markedViewPosition, with -1
 * meaning none. Binding shifts the marked row left by one screen width and shows its deleted and
 * cancel texts in place of the bin icon. markAsDeleted commits any earlier mark before taking a
 * new one, unMarkAsDeleted animates the row back, and performMarkedDeletion removes the marked
 * recipe. Each method that removes a recipe returns it to the caller.
 */
package com.LansaZa.ufapp.adapters;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.utils.FileManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class RecipeRecyclerAdapter extends RecyclerView.Adapter<RecipeRecyclerAdapter.ViewHolder> {
    private Context context;
    private LayoutInflater layoutInflater;

    private List<Recipe> recipes;

    /**
     * Index into recipes of the row shown as deleted and awaiting undo, or -1 when no row is
     * marked; it must be kept in step with removals from the list.
     */
    private int markedViewPosition = -1;

    /**
     * The list is stored by reference, so removals made here also change the caller's list.
     */
    public RecipeRecyclerAdapter(Context context, List<Recipe> recipes) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recipes = recipes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.recipe_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        Recipe recipe = recipes.get(position);

        // Glide starts an image load with a fallback drawable; the local-file check further down
        // may replace what it shows.
        Glide.with(context)
                .load(recipe.getHeroImagePath())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.drawable.fish_photo)
                .into(viewHolder.recipeListViewCoverImage);
        viewHolder.recipeListViewMedicineTitle.setText(recipe.getMedicineTitle());
        viewHolder.recipeListViewCreationDate.setText(recipe.getCreationDate());

        if (recipe.isDraft()) {
            viewHolder.catalogListViewDraftImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.catalogListViewDraftImage.setVisibility(View.GONE);
        }
        if (recipe.hasCalculator()) {
            viewHolder.catalogListViewCalcImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.catalogListViewCalcImage.setVisibility(View.GONE);
        }
        // With a non-empty patient name the row reads "patient, segment"; otherwise only the
        // segment name is shown.
        if (recipe.getPatientName() == null || recipe.getPatientName().isEmpty()) {
            viewHolder.recipeListViewChosenSegment.setText(recipe.getSegmentName());
        } else {
            viewHolder.recipeListViewChosenSegment.setText(String.format("%1$s, %2$s",
                    recipe.getPatientName(), recipe.getSegmentName()));
        }

        // A locally stored hero bitmap takes priority. Glide's request on this view is cleared
        // first so a late network result cannot draw over the bitmap.
        Bitmap b = FileManager.current().loadRecipeHeroImage(context, recipe.getId());
        if (b != null) {
            Glide.clear(viewHolder.recipeListViewCoverImage);
            viewHolder.recipeListViewCoverImage.setImageBitmap(b);
        } else {
            viewHolder.recipeListViewCoverImage.setImageDrawable(context.getResources().getDrawable(R.drawable.fish_photo));
        }

        Log.d("DataBinding", position + " " + markedViewPosition);
        // Holders are recycled, so the swipe state is restored on every bind. The marked row is
        // placed one screen width to the left, and any other row has its running animation
        // cancelled and its offset reset to 0. This stops a reused holder from keeping a shifted
        // position or its undo texts.
        if (position == markedViewPosition) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            viewHolder.itemView.setTranslationX(-displayMetrics.widthPixels);
            viewHolder.ivBacket.setVisibility(View.GONE);
            viewHolder.tvLeft.setVisibility(View.VISIBLE);
            viewHolder.tvRight.setVisibility(View.VISIBLE);
        } else {
            viewHolder.itemView.animate().cancel();
            viewHolder.itemView.setTranslationX(0);
            viewHolder.ivBacket.setVisibility(View.VISIBLE);
            viewHolder.tvLeft.setVisibility(View.GONE);
            viewHolder.tvRight.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return recipes.size();
    }

    @Override
    public long getItemId(int position) {
        return recipes.get(position).getId();
    }

    public Recipe getItem(int position) {
        return recipes.get(position);
    }

    public Recipe getMarkedRecipe() {
        // Returns null when no row is marked.
        return markedViewPosition != -1 ? recipes.get(markedViewPosition) : null;
    }

    /**
     * Marking row p when a different row m is marked first commits m's deletion. Removing m moves
     * every later row up by one, so p is decremented when it lies after m. Example: m = 2 and p =
     * 5 removes the recipe at 2, marks 4 and notifies removal at 2. Swiping the already marked row
     * does nothing and returns null. Only the icon and text visibility are changed here; the row's
     * offset is set by the caller or by a rebind.
     */
    public Recipe markAsDeleted(final ViewHolder viewHolder, int position) {
        Recipe deletedRecipe = null;
        if (position != markedViewPosition) {
            int markedView = markedViewPosition;
            if (markedViewPosition != -1) {
                if (position > markedView) {
                    position--;
                }
                // No notify is sent here; notification follows the update to markedViewPosition,
                // using the saved old index, so any rebind it causes already sees the new mark.
                deletedRecipe = performMarkedDeletion(false);
            }
            markedViewPosition = position;
            if (deletedRecipe != null) {
                notifyItemRemoved(markedView);
            }

            viewHolder.ivBacket.setVisibility(View.GONE);
            viewHolder.tvRight.setVisibility(View.VISIBLE);
            viewHolder.tvLeft.setVisibility(View.VISIBLE);
        }

        return deletedRecipe;
    }

    /**
     * Nothing happens unless the given position is the marked one. The mark is cleared at once,
     * and the icon and texts are swapped back only after the 250 ms slide to offset 0 ends.
     */
    public void unMarkAsDeleted(final ViewHolder viewHolder, int position) {
        if (markedViewPosition == position) {
            markedViewPosition = -1;
            viewHolder.itemView.animate().setDuration(250).translationX(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewHolder.ivBacket.setVisibility(View.VISIBLE);
                    viewHolder.tvRight.setVisibility(View.GONE);
                    viewHolder.tvLeft.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Removes the marked recipe and clears the mark, returning null when nothing is marked. Pass
     * false when the caller sends its own removal notification, as markAsDeleted does.
     */
    public Recipe performMarkedDeletion(boolean performNotify) {
        Recipe deletedRecipe = null;
        if (markedViewPosition != -1) {
            deletedRecipe = recipes.get(markedViewPosition);
            recipes.remove(markedViewPosition);
            if (performNotify) {
                notifyItemRemoved(markedViewPosition);
            }
            markedViewPosition = -1;
        }
        return deletedRecipe;
    }

    public int getMarkedViewPosition() {
        return markedViewPosition;
    }

    /**
     * Caches the row's child views. The root view is widened to two screen widths, and the card
     * container and the background to one each, so a translation of minus one screen width moves
     * the second screen-wide part into view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {


        private ViewGroup cardViewContainer;
        private View cardView;
        private ImageView recipeListViewCoverImage;
        private TextView recipeListViewMedicineTitle;
        private TextView recipeListViewChosenSegment;
        private TextView recipeListViewCreationDate;
        private ImageView catalogListViewDraftImage;
        private ImageView catalogListViewCalcImage;
        private View background;
        private TextView tvLeft;
        private TextView tvRight;
        private ImageView ivBacket;

        public ViewHolder(View v) {
            super(v);
            DisplayMetrics displayMetrics = v.getContext().getResources().getDisplayMetrics();
            cardViewContainer = (ViewGroup) v.findViewById(R.id.cardViewContainer);
            cardView = v.findViewById(R.id.cardView);
            recipeListViewCoverImage = (ImageView) v.findViewById(R.id.recipeListViewCoverImage);
            recipeListViewMedicineTitle = (TextView) v.findViewById(R.id.recipeListViewMedicineTitle);
            recipeListViewChosenSegment = (TextView) v.findViewById(R.id.recipeListViewChosenSegment);
            recipeListViewCreationDate = (TextView) v.findViewById(R.id.recipeListViewCreationDate);
            catalogListViewDraftImage = (ImageView) v.findViewById(R.id.catalogListViewDraftImage);
            catalogListViewCalcImage = (ImageView) v.findViewById(R.id.catalogListViewCalcImage);

            background = v.findViewById(R.id.background);
            ivBacket = (ImageView) v.findViewById(R.id.deleteRecipeIcon);
            tvLeft = (TextView) v.findViewById(R.id.recipeDeletedTv);
            tvRight = (TextView) v.findViewById(R.id.recipeCancelDeletionTv);

            // Relies on the inflated view already having layout params, which inflating with a
            // parent and attachToRoot false provides.
            v.getLayoutParams().width = displayMetrics.widthPixels * 2;
            cardViewContainer.getLayoutParams().width = displayMetrics.widthPixels;
            background.getLayoutParams().width = displayMetrics.widthPixels;
        }
    }
}
