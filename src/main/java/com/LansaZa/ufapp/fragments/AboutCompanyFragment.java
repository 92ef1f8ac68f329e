/*
 * Shows the about-company screen. A loader is made visible while the model fetches the content.
 * The model's callback is ignored once the fragment is no longer added; otherwise it posts to the
 * UI thread, hides the loader and fills the view, leaving it empty when the content is null.
 * Links, images and videos in the content open the web, image and video activities through the
 * inherited fragmentHost, each passing the URL under its own bundle key. The fragment clears the
 * options menu while its view exists.
 */
package com.LansaZa.ufapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.ImageActivity;
import com.LansaZa.ufapp.activities.VideoActivity;
import com.LansaZa.ufapp.activities.WebActivity;
import com.LansaZa.ufapp.model.AboutCompanyFragmentModel;
import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.view.AboutCompanyView;

public class AboutCompanyFragment extends ScreenFragment {

    private AboutCompanyView aboutCompanyView;
    private View vLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // fragmentHost may be null, in which case the title is left unchanged.
        if (fragmentHost != null) {
            fragmentHost.setTitle(R.string.about_company_str);
        }

        View v = inflater.inflate(R.layout.fragment_about_company, container, false);
        aboutCompanyView = (AboutCompanyView) v.findViewById(R.id.aboutCompanyView);

        vLoader = v.findViewById(R.id.loader);
        vLoader.setVisibility(View.VISIBLE);

        AboutCompanyFragmentModel acfModel = new AboutCompanyFragmentModel(attachedActivity, new AboutCompanyFragmentModel.AboutCompanyFragmentModelListener() {
            @Override
            public void runGetAboutCompanyCallback(@Nullable final AboutOrContactsContent content) {
                // The callback may arrive after the fragment was removed; skipping it then avoids
                // touching views of a detached fragment.
                if (isAdded()) {
                    // The work is posted to the UI thread because the callback is not guaranteed
                    // to run there, and view changes must happen on it.
                    attachedActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vLoader.setVisibility(View.GONE);
                            if (content != null) {
                                aboutCompanyView.setViewListener(aboutViewListener);
                                aboutCompanyView.inflateContent(content);
                            }
                        }
                    });
                }
            }
        });
        acfModel.getAboutCompanyContent();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes items added by the activity or other fragments, so this screen
        // shows none.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops this fragment from taking part in the options menu once its view is gone.
        setHasOptionsMenu(false);
    }

    /**
     * Each handler does nothing without a host. The keys "UrlToOpen", "Image" and
     * "LinkToVideoExtra" must match those read by the target activities.
     */
    private AboutCompanyView.ViewListener aboutViewListener = new AboutCompanyView.ViewListener() {
        @Override
        public void onLinkClicked(String url) {
            if (fragmentHost != null) {
                Bundle data = new Bundle();
                data.putString("UrlToOpen", url);
                fragmentHost.goTo(WebActivity.class, data);
            }
        }

        @Override
        public void onImageClicked(String url) {
            if (fragmentHost != null) {
                Bundle data = new Bundle();
                data.putString("Image", url);
                fragmentHost.goTo(ImageActivity.class, data);
            }
        }

        @Override
        public void onVideoClicked(String url) {
            if (fragmentHost != null) {
                Bundle data = new Bundle();
                data.putString("LinkToVideoExtra", url);
                fragmentHost.goTo(VideoActivity.class, data);
            }
        }
    };
}
