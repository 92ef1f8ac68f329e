package com.LansaZa.ufapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.fragments.PrivacyAcceptFragment;

/**
 * Start screen: asks for the privacy policy to be accepted once, then opens the main screen.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Already accepted: no layout is set and the launcher goes straight to the main screen.
        if (isPrivacyAccepted()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_launcher);
        // On recreation the fragment manager restores the privacy fragment with its state;
        // replacing it would reset it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new PrivacyAcceptFragment())
                    .commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once the policy is accepted the privacy screen has opened MainActivity; it is not kept
        // behind it.
        if (isPrivacyAccepted()) {
            finish();
        }
    }

    private boolean isPrivacyAccepted() {
        // The same preferences file also holds the statistics keys written by other screens.
        return getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE).getBoolean("isPrivacyAccepted", false);
    }
}
