/*
 * Stands in for a device: launches the app's MainActivity under Robolectric with the URL given as
 * -Dsite as the Intent's data, sends the app's log to stdout, lets the main looper run until the
 * downloads settle, then prints the URL that the WebView loaded and the files in the app's folder.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalralor.hmfen.MainActivity;
import com.zalralor.hmfen.SiteServer;
import com.zalralor.hmfen.utils.DownloadFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String site = System.getProperty("site");
        if (site != null) {
            intent.setData(Uri.parse(site));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        File folder = new File(DownloadFileManager.getInstance().getFileDirectory());
        String[] seen = {""};
        long[] changed = {System.currentTimeMillis()};
        SiteServer.idleUntil(20000, () -> {
            String now = Arrays.toString(folder.list());
            if (!now.equals(seen[0])) {
                seen[0] = now;
                changed[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - changed[0] > 2000;
        });

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Files in " + folder + ":");
        String[] names = folder.list();
        Arrays.sort(names);
        for (String name : names) {
            System.out.println("  " + name + " (" + new File(folder, name).length() + " bytes)");
        }
    }
}
