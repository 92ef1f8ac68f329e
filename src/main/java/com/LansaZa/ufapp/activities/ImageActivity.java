package com.LansaZa.ufapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.LansaZa.ufapp.R;
import com.bumptech.glide.Glide;

/**
 * Shows one image ("Image" extra: a web address or a file URI) over the whole screen.
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ImageView imageView = (ImageView) findViewById(R.id.fullImage);
        // Glide.with(this) ties the load to this screen's lifecycle. A missing or unloadable image
        // shows the fish_photo drawable instead.
        Glide.with(this)
                .load(getIntent().getStringExtra("Image"))
                .error(R.drawable.fish_photo)
                .into(imageView);
    }
}
