/*
 * Starts the app by opening the Intent's data URL in a configured WebView, or the fixed SITE when
 * the Intent has none. Before loading the page, it points the shared download manager at that same
 * URL and gives it a listener that logs the result map. It then starts fetching the site's asset
 * manifest.
 */
package com.zalralor.hmfen;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.zalralor.hmfen.utils.DownloadFileManager;
import com.zalralor.hmfen.utils.WebViewUtil;

import java.util.HashMap;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String SITE = "https://m.learn.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDataString is null on a launch without a data URI, so the tests can pass a local
        // server's URL and a normal launch still gets SITE.
        String site = getIntent().getDataString() != null ? getIntent().getDataString() : SITE;

        WebView webView = new WebView(this);
        WebViewUtil.configWebView(webView, " HMFAPP; ");
        setContentView(webView);

        // init, setDownloadUrl and setListener are all applied to the singleton before the static
        // startDownloadResources call below.
        DownloadFileManager manager = DownloadFileManager.getInstance();
        manager.init(this);
        manager.setDownloadUrl(site);
        manager.setListener(new DownloadFileManager.Listener() {
            @Override
            public void onCompleted(HashMap<String, String> result) {
                Log.d(TAG, "onCompleted: " + result);
            }
        });
        DownloadFileManager.startDownloadResources(site + "/asset-manifest.json", "asset-manifest.json");

        webView.loadUrl(site);
    }
}
