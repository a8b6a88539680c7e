/*
 * Loads one page into a WebView with JavaScript enabled and relays its loading events.
 * onPageStarted records the url of each page the view starts loading in currentUrl, and
 * onPageFinished logs the url and then calls the subclass hook. Without the url extra, the screen
 * finishes at once and loads nothing.
 */
package com.telleria.circlehome.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * Shows the page named by EXTRA_CONNECTIONURL in a WebView. currentUrl follows the page being
 * loaded, and onPageFinished reports each finished page to the subclass.
 */
public abstract class BaseWebViewActivity extends BaseActivity {
    protected static final String TAG = BaseWebViewActivity.class.getCanonicalName();

    protected WebView webView;
    protected String currentUrl;

    /** Called when the WebView has finished loading url. */
    protected void onPageFinished(WebView view, String url) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basewebview);
        webView = (WebView) findViewById(R.id.wvConnection);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Updated for every page load the view starts, so currentUrl can differ from the
                // url first given.
                currentUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.logDebug(TAG, "onPageFinished url=" + url);
                // Qualified with the outer class, since a bare call would resolve to the
                // WebViewClient's own onPageFinished.
                BaseWebViewActivity.this.onPageFinished(view, url);
            }
        });

        // The client is attached before this load starts, so the first page is reported too.
        currentUrl = getIntent().getStringExtra("com.telleria.circlehome.EXTRA_CONNECTIONURL");
        if (currentUrl == null) {
            Logger.logWarn(TAG, "onCreate no url to show");
            finish();
            // Returns so nothing is loaded; onDestroy still destroys the WebView.
            return;
        }
        webView.loadUrl(currentUrl);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The view is not reused after the screen goes, so it is destroyed before the
            // activity.
            webView.destroy();
        }
        super.onDestroy();
    }
}
