/*
 * Shows a font size picker; saving stores the chosen size through SPConstants and closes the
 * screen.
 */
package com.LansaZa.ufapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.utils.FontSize;
import com.LansaZa.ufapp.utils.SPConstants;
import com.LansaZa.ufapp.view.PickSizeActivityView;

/**
 * Lets the user pick the text size of the app; saving stores it and closes the screen.
 */
public class PickSizeActivity extends AppCompatActivity {

    /**
     * Builds the intent callers use to open this screen; it carries no extras.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, PickSizeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PickSizeActivityView view = (PickSizeActivityView) getLayoutInflater().inflate(R.layout.activity_pick_size, null);
        setContentView(view);
        view.init(this);
        view.setPickSizeActivityViewListener(new PickSizeActivityView.PickSizeActivityViewListener() {
            @Override
            public void onSaveFontClicked(FontSize selectedFontSize) {
                // The size is stored before finish, so screens opened or resumed afterwards can
                // read the new value.
                SPConstants.setCurrentFontSize(PickSizeActivity.this, selectedFontSize);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen without saving the size.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
