package com.LansaZa.ufapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.utils.VideoEnabledWebChromeClient;
import com.LansaZa.ufapp.widget.CustomWebView;

/**
 * Plays an embedded video ("LinkToVideoExtra" extra, the player address of an iframe) in a web
 * view that can go full screen.
 */
public class VideoActivity extends AppCompatActivity {

    private VideoEnabledWebChromeClient webChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        CustomWebView webView = (CustomWebView) findViewById(R.id.videoWebView);
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = findViewById(R.id.videoLoading);

        // The client is given the normal and full-screen layouts, plus a loading view, for
        // switching the video in and out of full screen.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        webView.setWebChromeClient(webChromeClient);
        // Without a WebViewClient, links on the player page would leave the app for a browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is enabled for the embedded player page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("LinkToVideoExtra"));
    }

    @Override
    public void onBackPressed() {
        // The client leaves full screen first; only then does Back close the screen.
        if (!webChromeClient.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
