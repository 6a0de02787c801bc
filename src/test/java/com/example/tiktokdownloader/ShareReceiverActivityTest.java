/*
 * Runs ShareReceiverActivity against a local JDK HttpServer that serves a fixed byte array at
 * /clip.mp4 and answers 404 for every other path. Each test sends a plain-text ACTION_SEND intent
 * and waits for the activity to finish. It then inspects the MediaGrabber folder under Downloads,
 * the latest toast and the next started activity. A good link must be saved byte for byte as an
 * .mp4 and its absolute path passed to MediaPlayerActivity. Text without a link, or a 404, must
 * leave the folder empty.
 */
package com.example.tiktokdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverActivityTest {

    private static final byte[] CLIP = "a small clip's bytes".getBytes();

    private HttpServer server;
    private final File grabber = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MediaGrabber");

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which link() reads back, so runs never clash on
        // a fixed port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/clip.mp4");
            // A 200 declares the clip's exact length, while -1 tells HttpServer the 404 has no
            // body at all.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? CLIP.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(CLIP);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, so each test's @Before starts its own server on
        // a fresh port.
        server.stop(0);
    }

    /** Shares the text and waits, five seconds at most, for the download thread to finish. */
    private ShareReceiverActivity share(String text) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        ShareReceiverActivity a = Robolectric.buildActivity(ShareReceiverActivity.class, intent).setup().get();
        // 100 polls of 50 ms give the five-second cap; idling the main looper on each pass runs
        // the work the download thread posted back, such as the toast and finish().
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        return a;
    }

    private String link(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsTheSharedLinkAndOpensItInThePlayer() throws Exception {
        // The URL is embedded between ordinary words, so the activity has to pick the link out of
        // free text rather than take the whole string.
        ShareReceiverActivity a = share("Look at this! " + link("/clip.mp4") + " via some app");
        File[] saved = grabber.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        assertArrayEquals(CLIP, Files.readAllBytes(saved[0].toPath()));
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(saved[0].getAbsolutePath(), play.getStringExtra("file_path"));
    }

    @Test
    public void aTextWithoutALinkOrAFailedDownloadLeavesNoFile() throws Exception {
        share("just words, no link");
        assertEquals("No link found in the shared text", ShadowToast.getTextOfLatestToast());
        // The second share reuses the same server, and the missing path yields a 404 whose status
        // code must appear in the toast.
        share(link("/missing.mp4"));
        assertEquals("Download failed: HTTP 404", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grabber.exists() ? grabber.list().length : 0);
    }
}
