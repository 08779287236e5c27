/*
 * Robolectric tests for the home screen's "New" flow that makes a GIF or video from a typed link,
 * run against a local stub web server. setUp copies a bundled GIF asset into a temp directory,
 * serves that directory with StubWebServer and points both static ServiceUrls endpoints at it.
 * tearDown stops the server and restores the endpoints, so every test relies on that pairing. The
 * create helper walks the two dialogs and returns the activity launch the download produced, or
 * null when only a toast appeared. The last test uses its own HttpServer to send a chunked video
 * that is cut off on the first request.
 */
package com.pelteto.gifmaker.gifcreator.download;

import android.app.Dialog;
import android.widget.EditText;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.activities.VideoPicker;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;
import com.pelteto.gifmaker.webstub.StubWebServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.startHome;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkDownloadTest {
    private static final String ID = "3o7abKhOpu0NwenH3O";
    /**
     * The endpoints are static fields shared by every test, so their values are saved here, before
     * setUp overwrites them, and are put back in tearDown.
     */
    private final String giphyApi = ServiceUrls.giphyApi;
    private final String videoResolver = ServiceUrls.videoResolver;
    private File web;
    private byte[] gif;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        web = Files.createTempDirectory("webstub").toFile();
        new File(web, "gifs").mkdirs();
        // The asset is both the file the stub serves, at gifs/<ID>.gif, and the source of the
        // expected bytes.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("gif-stickers/gif_cute_cat_girl_0.gif")) {
            Files.copy(in, new File(web, "gifs/" + ID + ".gif").toPath());
        }
        // The expected bytes are read back from the copy because Files.copy has already consumed
        // the asset stream.
        gif = Files.readAllBytes(new File(web, "gifs/" + ID + ".gif").toPath());
        // Port 0 lets the stub pick a free port. Its base URL replaces both endpoints, so GIF
        // lookups and video resolution are both answered from the temp directory.
        ServiceUrls.giphyApi = ServiceUrls.videoResolver = StubWebServer.start(0, web);
        // The home screen is started only after the endpoint swap, so every request it makes
        // reaches the stub.
        home = startHome(null).get();
    }

    @After
    public void tearDown() {
        StubWebServer.stop();
        ServiceUrls.giphyApi = giphyApi;
        ServiceUrls.videoResolver = videoResolver;
    }

    /** "New", a link source, the link typed and confirmed; then what the download opens, if anything. */
    private ShadowActivity.IntentForResult create(int source, String link) throws Exception {
        // Without this reset, a toast from an earlier call in the same test would end the wait
        // below at once.
        ShadowToast.reset();
        home.findViewById(R.id.btn_new).performClick();
        // source is the id of the button in the "New" dialog that picks the kind of link. After
        // the click, the latest dialog is the link-entry dialog.
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_enter_link_input)).setText(link);
        input.findViewById(R.id.btn_get_link).performClick();
        // Waits for either an activity launch or a toast. The launch is only peeked here, so the
        // next line can still take it; when only a toast appeared, that line returns null.
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(home).getNextStartedActivityForResult();
    }

    @Test
    public void gifLinksDownloadAndOpenEditor() throws Exception {
        // Two link shapes are tried: a page link that ends in the ID, and a direct media URL on
        // the stub with query parameters. Both must yield the same served file.
        String[] links = {"https://giphy.com/gifs/funny-cat-" + ID, ServiceUrls.giphyApi + "/media/" + ID + "/giphy.gif?cid=e1bb72ff&ct=g"};
        for (String link : links) {
            ShadowActivity.IntentForResult editor = create(R.id.btn_create_new_from_gif_link, link);
            assertEquals(GifActivity.class.getName(), editor.intent.getComponent().getClassName());
            // The extra's default of 0 makes this fail when the "mode" extra is missing.
            assertEquals(255, editor.intent.getIntExtra("mode", 0));
            // A byte-for-byte match shows that the file named by "path" is the downloaded copy of
            // the asset.
            assertArrayEquals(gif, Files.readAllBytes(new File(editor.intent.getStringExtra("path")).toPath()));
        }
    }

    @Test
    public void videoLinkDownloadsAndOpensVideoPicker() throws Exception {
        new File(web, "videos").mkdirs();
        // Each quality gets distinct contents, so the bytes show which quality was downloaded.
        for (String q : new String[]{"360", "480", "720"}) Files.write(new File(web, "videos/clip" + q + ".mp4").toPath(), ("video " + q).getBytes());
        // The listing gives the stub three quality and file pairs for the one page link, highest
        // quality first.
        Files.write(new File(web, "videos.txt").toPath(), ("https://vimeo.com/1234 720 clip720.mp4\n"
                + "https://vimeo.com/1234 480 clip480.mp4\nhttps://vimeo.com/1234 360 clip360.mp4\n").getBytes());

        ShadowActivity.IntentForResult picker = create(R.id.btn_create_new_from_link_video, "https://vimeo.com/1234");
        assertEquals(VideoPicker.class.getName(), picker.intent.getComponent().getClassName());
        // "video 480" means the 480 entry was chosen over the first-listed 720 entry and the 360
        // entry.
        assertEquals("video 480", new String(Files.readAllBytes(new File(picker.intent.getStringExtra("video_url")).toPath())));

        // A link with no listing entry produces no launch, so create returns null and the toast
        // carries the unsupported-video text.
        assertNull(create(R.id.btn_create_new_from_link_video, "https://example.com/cooking"));
        assertEquals(home.getString(R.string.not_support_this_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoWithoutLengthCompletesAndACutOffOneIsNotReused() throws Exception {
        // 200000 identical bytes, so a file holding only half of them differs from the expected
        // bytes.
        byte[] video = new byte[200000];
        Arrays.fill(video, (byte) 7);
        AtomicInteger served = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/getvideo", ex -> {
            // The resolver reply is JSON with one format entry, quality 480, whose url points back
            // at this server's /v.mp4.
            byte[] body = ("{\"output\":{\"format\":[{\"qres\":\"480\",\"url\":\"" + base + "/v.mp4\"}]}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/v.mp4", ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            // A length of 0 makes HttpServer use chunked encoding, so the client has no
            // Content-Length against which to notice truncation.
            ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
            OutputStream out = ex.getResponseBody();
            // served counts requests across both loop passes, so only the very first download is
            // cut.
            boolean cut = served.incrementAndGet() == 1;
            out.write(video, 0, cut ? video.length / 2 : video.length);
            out.flush();
            // After half the body is flushed, the exception aborts the exchange, so the client
            // sees the stream end early.
            if (cut) throw new RuntimeException("connection lost"); // drops the connection mid-file
            out.close();
        });
        server.start();
        ServiceUrls.videoResolver = base;
        try {
            AtomicReference<String> result = new AtomicReference<>();
            // Pass 0 must fail with a toast. Pass 1 must deliver a result, which means the half
            // file from pass 0 was not kept as a finished download.
            for (int i = 0; i < 2; i++) {
                ShadowToast.reset();
                new VideoDownloadTask(home, "https://vimeo.com/99", result::set).execute();
                waitFor(() -> result.get() != null || ShadowToast.getLatestToast() != null);
                // A toast is expected on pass 0 and none on pass 1.
                assertEquals(i == 0, ShadowToast.getLatestToast() != null);
            }
            // The full byte match confirms that the second pass fetched all 200000 bytes.
            assertArrayEquals(video, Files.readAllBytes(new File(result.get()).toPath()));
        } finally {
            server.stop(0);
        }
    }
}
