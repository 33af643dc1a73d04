/*
 * Tests DownloadTask against a local HttpServer whose handler records the request's Cookie header
 * and replies with the status, optional Content-Disposition and three-byte body "new" set by the
 * test. download() runs one task, polls while idling the main looper, and returns the file or
 * exception from the single callback. Cases cover cookie forwarding, overwriting an existing file,
 * and quoted, percent-encoded and bare filenames. They also cover failure on a 404, on a header
 * without a filename and on a name that climbs out of the folder.
 */
package com.taltarel.cordova.themeablebrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    private HttpServer server;
    private String url;
    /**
     * The handler reads status and disposition on each request, so a test can change them between
     * downloads.
     */
    private int status = 200;
    private String disposition;
    private String cookie;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (disposition != null) {
                exchange.getResponseHeaders().add("Content-Disposition", disposition);
            }
            byte[] body = "new".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
        // The app's external downloads folder, where the tests expect saved files and check for
        // escapes.
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the task as its caller does; returns the saved file, or the failure. */
    private Object download() throws Exception {
        Object[] answer = new Object[1];
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication());
        task.setListener(new DownloadTask.Listener() {
            @Override
            public void onFailure(Exception e) {
                // Each task must answer once; a second callback fails this assertion.
                assertNull(answer[0]);
                answer[0] = e;
            }

            @Override
            public void onSuccess(File file) {
                assertNull(answer[0]);
                answer[0] = file;
            }
        });
        task.execute(url);
        for (int i = 0; answer[0] == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(answer[0]);
        return answer[0];
    }

    @Test
    public void savesUnderContentDispositionNameWithCookies() throws Exception {
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The 16-byte existing content against the 3-byte reply means reading back exactly "new"
        // shows the file was replaced, not appended or kept.
        Files.write(new File(dir, "report.txt").toPath(), "older and longer".getBytes(StandardCharsets.UTF_8));
        disposition = "attachment; filename=\"report.txt\"";
        assertEquals(new File(dir, "report.txt"), download());
        assertEquals("session=abc", cookie);
        assertEquals("new", new String(Files.readAllBytes(new File(dir, "report.txt").toPath()), StandardCharsets.UTF_8));

        // The filename* form carries percent-encoded UTF-8 bytes, expected to decode to 報告.txt.
        disposition = "attachment; filename*=UTF-8''%E5%A0%B1%E5%91%8A.txt";
        assertEquals(new File(dir, "報告.txt"), download());
        disposition = "attachment; filename=plain.txt";
        assertEquals(new File(dir, "plain.txt"), download());
    }

    @Test
    public void failuresReachOnFailureOnly() throws Exception {
        status = 404;
        disposition = "attachment; filename=\"missing.txt\"";
        assertTrue(download() instanceof Exception);
        status = 200;
        // A disposition with no filename is expected to fail.
        disposition = "attachment";
        assertTrue(download() instanceof Exception);
        // %2F decodes to "/", giving the name ../escape.txt; the download must fail and leave
        // nothing in the parent folder.
        disposition = "attachment; filename=\"..%2Fescape.txt\"";
        assertTrue(download() instanceof Exception);
        assertFalse(new File(dir.getParentFile(), "escape.txt").exists());
    }
}
