/*
 * Tests the download manager singleton against a fresh SiteServer for each test. setUp clears the
 * static instance, then binds a new manager to a Robolectric Activity, the server's URL and a
 * listener that collects each result map, and tearDown clears the instance again. The cases cover
 * turning the asset manifest into a map from URL to local path, keeping only the needed site
 * files, refusing an unsafe local name, a missing manifest, and reusing or clearing an existing
 * cache judged by precache-manifest.js.
 */
package com.zalralor.hmfen.utils;

import static com.zalralor.hmfen.SiteServer.PRECACHE;
import static com.zalralor.hmfen.SiteServer.idleUntil;
import static com.zalralor.hmfen.SiteServer.isKeptIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalralor.hmfen.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileManagerTest {
    private SiteServer site;
    private DownloadFileManager manager;
    private String folder;
    private final List<HashMap<String, String>> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        site = new SiteServer();
        // Resetting the static instance keeps the listener and URL of an earlier test from
        // carrying over.
        DownloadFileManager.instance = null;
        manager = DownloadFileManager.getInstance();
        manager.init(Robolectric.buildActivity(Activity.class).setup().get());
        manager.setDownloadUrl(site.url());
        manager.setListener(results::add);
        folder = manager.getFileDirectory();
    }

    @After
    public void tearDown() {
        site.stop();
        DownloadFileManager.instance = null;
    }

    private void downloadManifest() throws Exception {
        // DownloadManifest returns true when the fetch is accepted. The result map only arrives
        // later through the listener, so the helper then waits on results.
        assertTrue(manager.DownloadManifest(site.url() + "/asset-manifest.json", "asset-manifest.json"));
        assertTrue(idleUntil(10000, () -> !results.isEmpty()));
    }

    @Test
    public void readsTheAssetManifest() throws Exception {
        DownloadFileManager.startDownloadResources(site.url() + "/asset-manifest.json", "asset-manifest.json");
        assertTrue(idleUntil(10000, () -> !results.isEmpty()));

        Map<String, String> expected = new HashMap<>();
        expected.put(site.url() + "/main.css", folder + "main.css");
        expected.put(site.url() + "/main.js", folder + "main.js");
        expected.put(site.url() + "/" + PRECACHE, folder + PRECACHE);
        // Exactly three entries are expected, each keyed by the site URL plus a file name and
        // mapped to folder plus that name. For example, site.url() + "/main.css" maps to folder +
        // "main.css".
        assertEquals(expected, results.get(0));
        assertTrue(new File(folder, "asset-manifest.json").isFile());
    }

    @Test
    public void keepsTheSiteFiles() throws Exception {
        downloadManifest();
        assertTrue(idleUntil(10000, () -> isKeptIn(folder)));
        for (String name : new String[] {"main.js.map", "index.html", "service-worker.js"}) {
            // None of these names may appear in the folder once the site's files are kept.
            assertFalse(name, new File(folder, name).exists());
        }
    }

    @Test
    public void refusedOrMissingManifestBringsNothing() throws Exception {
        // A local name that reaches outside the folder is refused up front. false is returned,
        // nothing is written and no request reaches the server.
        assertFalse(manager.DownloadManifest(site.url() + "/asset-manifest.json", "../x"));
        assertFalse(new File(folder, "../x").exists());
        assertTrue(site.requests.isEmpty());

        // A missing manifest is still accepted with true. The 404 is requested exactly once, the
        // listener never fires and no local file is left.
        assertTrue(manager.DownloadManifest(site.url() + "/missing.json", "missing.json"));
        // The condition never turns true, so this waits a full second to let any pending work run
        // before the checks.
        idleUntil(1000, () -> false);
        assertEquals(Collections.singletonList("/missing.json"), site.requests);
        assertTrue(results.isEmpty());
        assertFalse(new File(folder, "missing.json").exists());
    }

    @Test
    public void currentCacheFetchesNothingMore() throws Exception {
        // Seeding precache-manifest.js with the served precache content makes the cache look
        // current. Only the manifest is then requested, and main.js is never fetched.
        Files.copy(Paths.get("stubs/site/" + PRECACHE), Paths.get(folder + "precache-manifest.js"));
        downloadManifest();
        idleUntil(1000, () -> false);
        assertEquals(Arrays.asList("/asset-manifest.json"), site.requests);
        assertFalse(new File(folder, "main.js").exists());
    }

    @Test
    public void changedCacheIsClearedAndFetchedAgain() throws Exception {
        for (String name : new String[] {"precache-manifest.js", "main.js", "old.js"}) {
            // Stale content in precache-manifest.js marks the cache as changed. old.js, which the
            // manifest does not list, must be removed, and the site files fetched again.
            Files.write(Paths.get(folder + name), "old".getBytes());
        }
        downloadManifest();
        assertTrue(idleUntil(10000, () -> isKeptIn(folder)));
        assertFalse(new File(folder, "old.js").exists());
    }
}
