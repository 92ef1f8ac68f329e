package com.LansaZa.ufapp.utils.rec_view;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Item animator of the saved recipes list. A row marked as deleted is slid out with translationX
 * (SavedRecipesView, RecipeRecyclerAdapter). DefaultItemAnimator counts that translation as part
 * of a move and animates it back to 0 when the row shifts after another row is removed, which
 * would show the marked row as if restored; here moves keep the horizontal translation.
 */
public class CustomItemAnimator extends DefaultItemAnimator {

	/**
	 * Example: a row slid out at translationX 500 whose layout x is unchanged gets deltaX 0, so
	 * its translation stays 500 while only Y animates. Fractional translation is truncated by the
	 * cast.
	 */
	@Override
	public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
		// DefaultItemAnimator adds the current translationX to fromX; taking it off first leaves
		// only the layout movement to animate.
		return super.animateMove(holder, fromX - (int) holder.itemView.getTranslationX(), fromY, toX, toY);
	}
}
