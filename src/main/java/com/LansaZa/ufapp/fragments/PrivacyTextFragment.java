/*
 * Shows the privacy policy, rendered from an HTML string resource into a styled text view. When a
 * host exists, the title goes on the host's toolbar. Otherwise this fragment reveals its own app
 * bar, whose close button pops the back stack. This is how the screen returns when it was pushed
 * by PrivacyAcceptFragment.
 */
package com.LansaZa.ufapp.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.widget.TypeFaceTextView;

public class PrivacyTextFragment extends ScreenFragment {

    View rootView;
    private boolean mNeedShowToolbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //With a host, set its toolbar title; otherwise show this fragment's own toolbar
        if (fragmentHost != null) {
            fragmentHost.setTitle(R.string.privacy_policy);
        }
        else {
            // The flag starts false and is only ever set here, so the built-in app bar appears
            // only when there is no host.
            mNeedShowToolbar = true;
        }

        rootView = inflater.inflate(R.layout.fragment_privacy_text, container, false);
        TypeFaceTextView textView = ((TypeFaceTextView) rootView.findViewById(R.id.textView));

        if (mNeedShowToolbar) {
            final AppBarLayout appBar = (AppBarLayout) rootView.findViewById(R.id.appBar);
            final Toolbar toolbar = ((Toolbar) rootView.findViewById(R.id.toolbar));
            View closeButton = rootView.findViewById(R.id.closeButton);
            toolbar.setTitle(R.string.privacy_policy);
            appBar.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops the top back-stack entry synchronously, returning to the fragment that
                    // pushed this one.
                    getFragmentManager().popBackStackImmediate();
                }
            });
        }

        String text = getActivity().getResources().getString(R.string.privacy_policy_full_text);
        textView.setText(getSpannedText(text));
        textView.updateTextStyle(getContext());

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu hides every action bar item while the policy is shown.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setHasOptionsMenu(false);
    }

    private Spanned getSpannedText(String text) {
        // From Android N the two-argument form is used with compact mode. Older versions only have
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(text);
        }
    }
}
