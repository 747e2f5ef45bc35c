/*
 * Shows a web page for a browser step, with a floating button that executes the step to move on.
 * onCreate inflates the layout, reads the step and builds the WebView. Any exception there is
 * logged to Crashlytics and sends the user back to the main menu. The progress bar lives in a
 * static field so the static WebViewClient can show it when a page starts and hide it when the
 * page finishes. onResume refreshes that field and onDestroy clears it.
 */
package com.alteren.osmobile.ui.screens;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.BrowserStep;
import com.alteren.osmobile.persistence.AuthenticationDAO;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class BrowserActivity extends BaseStepActivity<BrowserStep> {

    private static final String PREFIX_PROTOCOL = "http";
    private static final String SUFIX_PROTOCOL = "://";
    private static ProgressBar progressBar;
    private BrowserStep browserStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.browser_layout);
            browserStep = getBasicStep();
            progressBar = (ProgressBar)findViewById(R.id.progress_bar);
            createWebBrowser(browserStep.getUrl());
            findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    browserStep.executeCurrentStep(BrowserActivity.this);
                }
            });

        }catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    private void createWebBrowser(String url) {

        WebView webView = (WebView)findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeCallBack());
        webView.setWebViewClient(new WebViewCallback());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        if(!url.matches("(?is)" + PREFIX_PROTOCOL + "s?" + SUFIX_PROTOCOL + ".*")){
            url = PREFIX_PROTOCOL.concat("s").concat(SUFIX_PROTOCOL).concat(url);
        }

        // Headers built from the stored authentication are sent with this initial load.
        webView.loadUrl(url,
                AuthenticationDAO.getInstance(this).retrieveAuthentication().createHeaders());
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
    }

    @Override
    protected void onDestroy() {
        // The identity check stops a destroyed instance from clearing a bar that a newer instance
        // set in onResume.
        if (progressBar != null && progressBar == findViewById(R.id.progress_bar)) {
            progressBar = null;
        }
        super.onDestroy();
    }

    private static class WebChromeCallBack extends WebChromeClient{
    }

    private static class WebViewCallback extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // act as Browser and not as an application
            return false;
        }
    }

    public static void showProgress(){
        // Visibility is only changed when the bar is not already shown, so repeated page starts
        // cost nothing.
        if(progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static void hideProgress(){
        if(progressBar != null) {
            // GONE rather than INVISIBLE, so the bar also gives up its layout space.
            progressBar.setVisibility(View.GONE);
        }
    }
}
