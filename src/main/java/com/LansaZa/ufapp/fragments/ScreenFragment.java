package com.LansaZa.ufapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.LansaZa.ufapp.impls.IFragmentHost;

/**
 * Base of the app's screens: keeps the activity the fragment is attached to and, when that
 * activity can navigate, the activity as its fragment host.
 */
public class ScreenFragment extends Fragment {

    protected Activity attachedActivity;
    /**
     * Null when the activity is no IFragmentHost (e.g. the privacy screen at first launch).
     */
    protected IFragmentHost fragmentHost;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast without a check, so attaching under a context that is not an
        // Activity throws ClassCastException.
        attachedActivity = (Activity) context;
        fragmentHost = context instanceof IFragmentHost ? (IFragmentHost) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detach can test for null instead of reaching a
        // finished activity.
        attachedActivity = null;
        fragmentHost = null;
    }
}
