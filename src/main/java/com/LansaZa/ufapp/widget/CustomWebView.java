package com.LansaZa.ufapp.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.LansaZa.ufapp.utils.VideoEnabledWebChromeClient;

/**
 * Web view that exposes the JavaScript object _VideoEnabledWebView. The script that
 * VideoEnabledWebChromeClient injects on full-screen video calls its notifyVideoEnd() when the
 * video ends, and the client then leaves full screen as it does for native playback.
 */
public class CustomWebView extends WebView {

    private static final String JS_INTERFACE_NAME = "_VideoEnabledWebView";

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public CustomWebView(Context context) {
        super(context);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("AddJavascriptInterface")
    private void init() {
        // Added in every constructor, so the object is exposed to every page this view loads.
        addJavascriptInterface(new JavascriptInterfaceObject(), JS_INTERFACE_NAME);
    }

    /**
     * Remembers a VideoEnabledWebChromeClient so the end of a video can be passed on to it.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Any other client clears the reference, so a later notifyVideoEnd does nothing.
        if (client instanceof VideoEnabledWebChromeClient)
            videoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
        else
            videoEnabledWebChromeClient = null;
        super.setWebChromeClient(client);
    }

    private class JavascriptInterfaceObject {
        /**
         * Called by the page on a JavaBridge thread, so the client is called on the UI thread.
         */
        @JavascriptInterface
        public void notifyVideoEnd() {
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, since the client may change between post and
                    // run.
                    if (videoEnabledWebChromeClient != null)
                        videoEnabledWebChromeClient.onHideCustomView();
                }
            });
        }
    }
}
