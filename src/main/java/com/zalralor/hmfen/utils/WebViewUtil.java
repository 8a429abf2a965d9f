package com.zalralor.hmfen.utils;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtil {
    public static void configWebView(WebView webView, String userAgent) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setGeolocationEnabled(true);
        // Block HTTP content on HTTPS pages
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        webSettings.setJavaScriptEnabled(true);
        // Allow JS to open windows
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Allow file access
        webSettings.setAllowFileAccess(true);

        // Support zoom.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        //Adjust page to width of view
        webSettings.setLoadWithOverviewMode(true);
        // Use html5 API to cache the data
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Set the LocalStorage settings
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // support plug-in
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Allow media playback without a user gesture
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setUserAgentString(webSettings.getUserAgentString() + userAgent);

        webSettings.setDisplayZoomControls(true);
    }
}
