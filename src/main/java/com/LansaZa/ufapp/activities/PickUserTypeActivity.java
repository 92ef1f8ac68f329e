/*
 * Lists medical specialities from a string array resource. A tap stores the chosen name in
 * preferences, then opens ProductActivity with this screen's own extras and closes itself, so Back
 * from the product skips the picker.
 */
package com.LansaZa.ufapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.adapters.SpecialityListAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Asked once, before the first product opens: the user's medical speciality, kept for the
 * statistics. The product then opens with the extras this screen was given.
 */
public class PickUserTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_user_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both the adapter and the click handler use this list, so a row position indexes the same
        // speciality in each.
        final List<String> specialities = Arrays.asList(getResources().getStringArray(R.array.medical_specialities));
        ListView specialityList = (ListView) findViewById(R.id.specialityList);
        specialityList.setAdapter(new SpecialityListAdapter(this, specialities));
        specialityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The speciality's display text is stored, not its position.
                getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE).edit()
                        .putString("StatisticsMedicalSpeciality", specialities.get(position)).apply();
                Intent intent = new Intent(PickUserTypeActivity.this, ProductActivity.class);
                // All extras are passed on unchanged, so ProductActivity receives the card and any
                // segment to open exactly as this screen was given them.
                intent.putExtras(getIntent());
                startActivity(intent);
                // Closing here keeps the picker out of the back stack.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving by Up stores nothing and does not open the product.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
