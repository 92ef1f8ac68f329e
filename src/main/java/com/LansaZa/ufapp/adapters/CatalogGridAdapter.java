/*
 * Shows the catalog cards as grid tiles, one card per position taken straight from mcList. getView
 * reuses item views through a tag-held ViewHolder. It then resizes the tile to a square scaled
 * from the screen width, loads the cover image with Glide, and shows or hides the calculator and
 * draft markers. Draft cards also get a different card background colour.
 */
package com.LansaZa.ufapp.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class CatalogGridAdapter extends CatalogAdapterBase {

    public CatalogGridAdapter(Context c, List<MedicineCard> data) {
        super(c, data);
    }

    @Override
    public int getCount() {
        return mcList.size();
    }

    @Override
    public Object getItem(int position) {
        return mcList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The card id string is parsed as a long, so a non-numeric id throws NumberFormatException
        // here.
        return Long.parseLong(((MedicineCard) getItem(position)).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder vh;

        // Only a fresh view is inflated and tagged; a recycled view already carries its ViewHolder
        // from an earlier call.
        if (convertView == null) {
            v = layoutInflater.inflate(R.layout.catalog_grid_view_item,
                    parent, false);

            vh = new ViewHolder(v);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        // Margins and size are set on every bind, because a recycled view may move between the
        // first three positions and the rest.
        setCardViewMargins(position, vh);

        MedicineCard mc = (MedicineCard) getItem(position);

        String heroImageUrl = mc.getHeroImageUrl();
        if (heroImageUrl != null && !heroImageUrl.isEmpty()) {
            // The source image is cached on disk, and the bundled drawable shows while the URL
            // loads or when the load fails.
            Glide.with(context)
                    .load(heroImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.fish_photo)
                    .animate(android.R.anim.fade_in)
                    .error(R.drawable.fish_photo)
                    .into(vh.coverImage);
        } else {
            // With no URL the bundled drawable is loaded directly, so a recycled tile never keeps
            // the previous card's cover.
            Glide.with(context)
                    .load(R.drawable.fish_photo)
                    .animate(android.R.anim.fade_in)
                    .into(vh.coverImage);
            Log.d(CatalogGridAdapter.class.getSimpleName(), "heroImageUrl null or empty");
        }

        if (mc.hasCalculator()) {
            vh.calculatorImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the tile layout does not
            // shift between cards.
            vh.calculatorImage.setVisibility(View.INVISIBLE);
        }
        if (mc.isDraft()) {
            vh.draftImage.setVisibility(View.VISIBLE);
            vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.bordercolor_catalog_item_draft));
        } else {
            vh.draftImage.setVisibility(View.INVISIBLE);
            vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.bordercolor_catalog_item_normal));
        }
        return v;
    }

    private void setCardViewMargins(int position, ViewHolder vh) {

        // The cast requires the card view's parent in the item layout to be a RelativeLayout; any
        // other parent throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vh.cardView.getLayoutParams();

        //Правка отступов
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The first three positions get a larger top margin than later ones.
            if (position < 3) {
                layoutParams.setMargins(dp2px(1.5f), dp2px(3f), dp2px(1.5f), dp2px(1.5f));
            } else {
                layoutParams.setMargins(dp2px(1.5f), dp2px(0f), dp2px(1.5f), dp2px(1f));
            }
            // Width and height are equal, so tiles are square; for a 1080 px wide screen, 1080 *
            // 251 / 768 = 352 px after integer division.
            layoutParams.height = layoutParams.width = (displayWidth * 251) / designWidth;
        } else {
            if (position < 3) {
                layoutParams.setMargins(dp2px(3.5f), dp2px(7f), dp2px(3.5f), dp2px(3.5f));
            } else {
                layoutParams.setMargins(dp2px(3.5f), dp2px(3.5f), dp2px(3.5f), dp2px(3.5f));
            }
            // On Lollipop and later the tile uses 239 units instead, so on a 1080 px screen it is
            // 1080 * 239 / 768 = 336 px.
            layoutParams.height = layoutParams.width = (displayWidth * 239) / designWidth;
        }

        // Setting the params again is what applies the new margins and size to the view.
        vh.cardView.setLayoutParams(layoutParams);
    }

    /**
     * Looks up the item's child views once, so a rebind only casts the tag instead of calling
     * findViewById again.
     */
    public static class ViewHolder {
        public final RelativeLayout cardViewContainer;
        public final ImageView coverImage;
        public final ImageView calculatorImage;
        public final ImageView draftImage;
        public final CardView cardView;

        public ViewHolder(View view) {
            cardViewContainer = (RelativeLayout) view.findViewById(R.id.cardViewContainer);
            coverImage = (ImageView) view.findViewById(R.id.catalogGridViewCoverImage);
            calculatorImage = (ImageView) view.findViewById(R.id.catalogGridViewCalcImage);
            draftImage = (ImageView) view.findViewById(R.id.catalogGridViewDraftImage);
            cardView = (CardView) view.findViewById(R.id.catalogGridViewCardView);
        }
    }
}
