/*
 * Opens the URL passed in an intent extra in an embedded WebView with JavaScript on, and shows a
 * progress bar from the start to the end of each page load. The anonymous WebViewClient reads the
 * _progressBar field, which onCreate assigns before the client is attached. Screen views are
 * reported as EXTERN_LINK.
 */
package com.quavazo.mynews360;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;

/**
 * Shows the page given in the "com.quavazo.mynews360.WebViewUrl" extra inside the app.
 */
public class WebViewActivity extends MyNewsActivity {

    private ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        _progressBar = findViewById(R.id.pbProgressBar);
        WebView webView = findViewById(R.id.wvWebView);

        webView.getSettings().setJavaScriptEnabled(true);
        // Links keep loading in this view instead of an outside browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every page that starts, including links followed inside the view, so
                // the bar appears again on each navigation and onPageFinished hides it.
                _progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                _progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        webView.loadUrl(getIntent().getStringExtra("com.quavazo.mynews360.WebViewUrl"));
    }

    @Override
    public GTracker getTrackingName() {
        // The name is the same for every URL; the page being shown does not go into the tracker.
        return GTracker.for360(Tracking.Name360.EXTERN_LINK);
    }
}
