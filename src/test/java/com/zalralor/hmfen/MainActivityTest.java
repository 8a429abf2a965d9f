/*
 * Launches MainActivity under Robolectric with an Intent whose data is a local SiteServer's URL.
 * It then checks that the WebView loaded that URL with JavaScript on, the default user agent
 * followed by " HMFAPP; ", and mixed content never allowed. It also checks that the download
 * manager's folder comes to hold the site's files within ten seconds. The server is stopped in
 * finally so a failed assertion still releases its port.
 */
package com.zalralor.hmfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalralor.hmfen.utils.DownloadFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheSiteInAWebViewAndKeepsItsFiles() throws Exception {
        SiteServer site = new SiteServer();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN, Uri.parse(site.url()))).setup().get();

            // setContentView made the WebView the first child of the android.R.id.content
            // container.
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(site.url(), shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            assertEquals(WebSettings.getDefaultUserAgent(activity) + " HMFAPP; ", webView.getSettings().getUserAgentString());
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

            String folder = DownloadFileManager.getInstance().getFileDirectory();
            // idleUntil keeps running the main looper and polls the folder about every 20 ms for
            // up to 10000 ms.
            assertTrue(SiteServer.idleUntil(10000, () -> SiteServer.isKeptIn(folder)));
        } finally {
            site.stop();
        }
    }
}
