/*
 * Hosts one product card and swaps between a description fragment and a calculator fragment.
 * setProductMode is the single place that picks the mode, builds the fragment from the current
 * card and refreshes the options menu. On first creation the mode comes from the intent; after
 * recreation it comes from the saved state. A full card, when one is requested, replaces the
 * intent's card and rebuilds the fragment. Calculator fragments show and hide a touch overlay
 * through showEditTextOverlay and hideEditTextOverlay.
 */
package com.LansaZa.ufapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.fragments.ProductCalcFragment;
import com.LansaZa.ufapp.fragments.ProductDescriptionFragment;
import com.LansaZa.ufapp.impls.IFragmentHost;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.ProductActivityMode;
import com.LansaZa.ufapp.utils.DataManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Product page: the description of a card or, for a card with a calculator, its calculator. It
 * opens on the description, or on the calculator when a segment to open is given.
 */
public class ProductActivity extends AppCompatActivity implements IFragmentHost {

    private static final String MODE_KEY = "ProductActivityMode";

    private Toolbar toolbar;
    private View editTextOverlay;
    private MedicineCard medicineCard;
    private ProductActivityMode productMode;
    /**
     * This is -1 when the intent gives no segment. It is passed unchanged to every fragment
     * setProductMode creates.
     */
    private int segmentToOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextOverlay = findViewById(R.id.editTextOverlay);
        // Tapping outside a field while the overlay is up removes focus from it.
        editTextOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calculator hides the overlay itself once its field has lost focus.
                View focused = getWindow().getDecorView().findFocus();
                if (focused != null) {
                    focused.clearFocus();
                }
            }
        });

        medicineCard = (MedicineCard) getIntent().getSerializableExtra("MedicineExtra");
        segmentToOpen = getIntent().getIntExtra("SegmentToOpen", -1);
        setTitle(medicineCard.getTitle());
        // This runs on every creation, recreation included. Because it adds to a set, repeat
        // visits to one product keep a single entry.
        rememberChosenProduct();

        if (savedInstanceState == null) {
            // Both conditions must hold to open the calculator. For example, segmentToOpen 3 on a
            // card without a calculator still opens the description.
            setProductMode(segmentToOpen != -1 && medicineCard.hasCalculator() ? ProductActivityMode.CALCULATOR : ProductActivityMode.DESCRIPTION);
        } else {
            // Only the mode is restored here. The fragment manager restores the fragment itself,
            // so no replace is made.
            productMode = (ProductActivityMode) savedInstanceState.getSerializable(MODE_KEY);
        }

        // A catalogue card may lack the description or the segments; the full card replaces it.
        if (getIntent().getBooleanExtra("RequestFullProductData", false)) {
            DataManager.current().getProductCard(this, medicineCard.getBarcode(), new DataManager.GetMedicineCardListener() {
                @Override
                public void runMedicineCardCallback(@Nullable final MedicineCard fullCard) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fullCard != null && !isFinishing()) {
                                medicineCard = fullCard;
                                // Reapplies the current mode so the fragment is rebuilt from the
                                // full card. The switcher visibility is updated too, because
                                // hasCalculator may now give a different answer.
                                setProductMode(productMode);
                            }
                        }
                    });
                }
            });
        }
    }

    private void rememberChosenProduct() {
        SharedPreferences sp = getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        // The stored set is copied before adding, because a set returned by SharedPreferences must
        // not be modified in place.
        Set<String> chosenProducts = new HashSet<String>(sp.getStringSet("StatisticsChosenProductsSet", new HashSet<String>()));
        chosenProducts.add(medicineCard.getId());
        sp.edit().putStringSet("StatisticsChosenProductsSet", chosenProducts).apply();
    }

    public void setProductMode(ProductActivityMode mode) {
        // A calculator request on a card without one falls back to the description, so productMode
        // never says CALCULATOR for such a card.
        productMode = mode == ProductActivityMode.CALCULATOR && medicineCard.hasCalculator() ? mode : ProductActivityMode.DESCRIPTION;
        Bundle arguments = new Bundle();
        arguments.putSerializable("MedicineExtra", medicineCard);
        arguments.putInt("SegmentToOpen", segmentToOpen);
        Fragment fragment = productMode == ProductActivityMode.CALCULATOR ? new ProductCalcFragment() : new ProductDescriptionFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        // The new fragment starts with no focused field, so any overlay left by the old one is
        // hidden.
        hideEditTextOverlay();
        // The switcher title and visibility depend on productMode and the card, so the menu is
        // rebuilt.
        supportInvalidateOptionsMenu();
    }

    public void showEditTextOverlay() {
        editTextOverlay.setVisibility(View.VISIBLE);
    }

    public void hideEditTextOverlay() {
        editTextOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_product, menu);
        MenuItem switcher = menu.findItem(R.id.productModeSwitcher);
        switcher.setVisible(medicineCard.hasCalculator());
        // The switcher is labelled with the mode it switches to, not the current one.
        switcher.setTitle(productMode == ProductActivityMode.CALCULATOR ? R.string.product_mode_description : R.string.product_mode_calculator);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.productModeSwitcher:
                setProductMode(productMode == ProductActivityMode.CALCULATOR ? ProductActivityMode.DESCRIPTION : ProductActivityMode.CALCULATOR);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This lets onCreate restore the mode after recreation instead of recomputing it from the
        // intent.
        outState.putSerializable(MODE_KEY, productMode);
    }

    @Override
    public void goTo(Class<? extends Fragment> fragmentClass) {
        try {
            // newInstance needs a public no-argument constructor. Any failure is printed and
            // ignored, and the current fragment stays.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragmentClass.newInstance()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void goTo(Class<? extends Activity> activityClass, Bundle bundle) {
        Intent intent = new Intent(this, activityClass);
        // A null bundle opens the activity with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void setTitle(String title) {
        // Titles go to the toolbar's action bar; the calls in onCreate and the fragments land here
        // too.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setTitle(int titleResourceId) {
        getSupportActionBar().setTitle(titleResourceId);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
