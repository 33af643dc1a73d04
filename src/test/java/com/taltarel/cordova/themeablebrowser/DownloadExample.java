/*
 * Downloads the URL given in the url system property with DownloadTask under Robolectric, first
 * storing any cookie property in CookieManager for that URL, then prints whichever listener
 * callback arrives. The test thread keeps polling the answered flag and idling the main looper
 * until a callback sets it.
 */
package com.taltarel.cordova.themeablebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Downloads -Durl with the optional -Dcookie, as the WebView's caller would, and prints the outcome. */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    /**
     * Set by either callback and read by the polling loop, which has no time limit and ends only
     * once a callback fires.
     */
    private boolean answered;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        if (System.getProperty("cookie") != null) {
            CookieManager.getInstance().setCookie(url, System.getProperty("cookie"));
        }
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication());
        task.setListener(new DownloadTask.Listener() {
            @Override
            public void onFailure(Exception e) {
                System.out.println("failed: " + e + ", cause: " + e.getCause());
                answered = true;
            }

            @Override
            public void onSuccess(File file) {
                System.out.println("saved: " + file + " (" + file.length() + " bytes)");
                answered = true;
            }
        });
        task.execute(url);
        while (!answered) {
            Thread.sleep(10);
            // Runs the tasks queued on Robolectric's main looper on this thread, so a callback the
            // task posts there gets delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
