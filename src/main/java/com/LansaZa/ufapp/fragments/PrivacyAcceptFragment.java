/*
 * Shows the privacy consent screen: a link to the full text, a checkbox and a Next button. The
 * link pushes PrivacyTextFragment onto the back stack. Next only proceeds when the box is checked.
 * It then stores isPrivacyAccepted=true in the UriaFarmPrefs preferences and starts MainActivity.
 * Otherwise it tints the checkbox scarlet as a warning, and checking the box afterwards tints it
 * dark aquamarine.
 */
package com.LansaZa.ufapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.MainActivity;

public class PrivacyAcceptFragment extends Fragment {

    private View mReadPrivacy;
    private AppCompatCheckBox mCheckBox;
    private View mNextButton;
    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_privacy_accept, container, false);

        mReadPrivacy = rootView.findViewById(R.id.readPrivacyTextView);
        mCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkboxPrivacy);
        mNextButton = rootView.findViewById(R.id.nextButton);


        mReadPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new PrivacyTextFragment());
            }
        });

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking recolours the box. Unchecking keeps whatever colour it has, so a
                // scarlet warning stays until the box is checked.
                if(isChecked) {
                    changeCheckBoxState(ContextCompat.getColor(getActivity(), R.color.dark_aquamarine), true);
                }
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCheckBox.isChecked()) {
                    SharedPreferences sp = getActivity().getSharedPreferences("UriaFarmPrefs",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putBoolean("isPrivacyAccepted", true);
                    // apply writes the flag asynchronously, and the next activity starts without
                    // waiting for the write.
                    ed.apply();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                } else {
                    changeCheckBoxState(ContextCompat.getColor(getActivity(), R.color.scarlet), true);
                }
            }
        });

        return rootView;
    }

    /**
     * Sets the text colour and the support button tint. When the flag is set, it also applies the
     * tint through the platform API on Lollipop and later, or through the support API again on
     * older versions. Both callers pass true.
     */
    private void changeCheckBoxState(int normalStateColor, boolean needChangeCheckBoxColor) {
        mCheckBox.setTextColor(normalStateColor);
        mCheckBox.setSupportButtonTintList(ColorStateList.valueOf(normalStateColor));
        if (needChangeCheckBoxColor) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCheckBox.setButtonTintList(ColorStateList.valueOf(normalStateColor));
            } else {
                mCheckBox.setSupportButtonTintList(ColorStateList.valueOf(normalStateColor));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu hides every action bar item while this screen is shown.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setHasOptionsMenu(false);
    }

    /**
     * The fragment's simple class name serves as both the back-stack entry name and the tag.
     * Because the transaction is added to the back stack, pressing back returns to this screen.
     */
    protected void replaceFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().addToBackStack(fragment.getClass().getSimpleName())
                .replace(R.id.fragmentContainer, fragment, fragment.getClass().getSimpleName())
                .commit();
    }
}
