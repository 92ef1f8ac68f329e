/*
 * Shows the description of one MedicineCard. The card is read from the "MedicineExtra" argument on
 * first creation and from saved state afterwards, and onSaveInstanceState stores it back under the
 * same key. The view receives the card and this fragment's child fragment manager. It reports
 * image, link and video clicks to productViewListener, which opens ImageActivity, WebActivity or
 * VideoActivity through the host with the clicked href.
 */
package com.LansaZa.ufapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.ImageActivity;
import com.LansaZa.ufapp.activities.VideoActivity;
import com.LansaZa.ufapp.activities.WebActivity;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.view.ProductDescriptionView;

public class ProductDescriptionFragment extends ScreenFragment {
    private ProductDescriptionView productDescriptionView;
    private MedicineCard medicineCard;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            medicineCard = (MedicineCard) bundle.getSerializable("MedicineExtra");
        } else {
            medicineCard = (MedicineCard) savedInstanceState.getSerializable("MedicineExtra");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        productDescriptionView = (ProductDescriptionView) inflater.inflate(R.layout.fragment_product_description, container, false);
        productDescriptionView.setViewListener(productViewListener);
        // The child fragment manager ties any fragments the view creates to this fragment's
        // lifecycle rather than the activity's.
        productDescriptionView.initWithData(getChildFragmentManager(), medicineCard);
        return productDescriptionView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the listener and dropping the view stop this fragment from reaching a
        // destroyed view between onDestroyView and the next onCreateView.
        productDescriptionView.setViewListener(null);
        productDescriptionView = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("MedicineExtra", medicineCard);
    }

    /**
     * The listener is created with the fragment and reused for each new view. Each handler does
     * nothing when there is no host, and otherwise passes the href under the key its activity
     * reads.
     */
    private ProductDescriptionView.ViewListener productViewListener = new ProductDescriptionView.ViewListener() {
        @Override
        public void onImageClicked(String href) {
            if (fragmentHost != null) {
                Bundle bundle = new Bundle();
                bundle.putString("Image", href);
                fragmentHost.goTo(ImageActivity.class, bundle);
            }
        }

        @Override
        public void onLinkClicked(String href) {
            if (fragmentHost != null) {
                Bundle bundle = new Bundle();
                bundle.putString("UrlToOpen", href);
                fragmentHost.goTo(WebActivity.class, bundle);
            }
        }

        @Override
        public void onVideoClicked(String href) {
            if (fragmentHost != null) {
                Bundle bundle = new Bundle();
                bundle.putString("LinkToVideoExtra", href);
                fragmentHost.goTo(VideoActivity.class, bundle);
            }
        }
    };
}
