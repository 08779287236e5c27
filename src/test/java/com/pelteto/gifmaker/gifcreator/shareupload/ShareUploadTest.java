/*
 * Each test opens a generated two-frame GIF, from the home grid or in the editor, and follows one
 * share target to its end: an upload whose link comes back from the stub server, a Twitter login
 * and post, or an intent to another app whose stream is read back through the content resolver.
 * Before each test the stub server starts, every service address and twitter4j endpoint is pointed
 * at it, a pass-through H.264 encoder is registered, and the GIF is written into the default save
 * folder. The helpers all act on the home field, so openViewer, or the editor test's own setup,
 * has to run first. Uploads and conversions finish later, so results are polled with waitFor.
 */
package com.pelteto.gifmaker.gifcreator.shareupload;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelteto.gifmaker.gifcreator.HomeTestKit;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;
import com.pelteto.gifmaker.gifcreator.view.dialog.DirectoryPickerDialog;
import com.pelteto.gifmaker.gifcreator.view.dialog.ShowUrlDialog;
import com.pelteto.gifmaker.webstub.StubWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.idle;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share buttons, tapped on an 8x6 GIF (a red frame, then a blue one) shown in the viewer, against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {
    /**
     * FRAME is the NV12 size of one frame: W*H luma bytes plus half that again for chroma, 8*6*3/2
     * = 72. RED_Y and BLUE_Y are the first luma bytes the tests expect in the MP4 for the red and
     * the blue frame.
     */
    private static final int W = 8, H = 6, FRAME = W * H * 3 / 2, RED_Y = 82, BLUE_Y = 41;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static so it carries over between test instances; it is 0 only before the first start.
     */
    private static int port;
    private String server;
    private File gif;
    private Activity home;

    @Before
    public void serverAndGif() throws Exception {
        // One port for the class: twitter4j keeps the first authorization address it is given.
        server = StubWebServer.start(port, tmp.newFolder("web"));
        // The port is parsed from the tail of the returned address (a trailing ":40123" gives
        // 40123), so each later test restarts the server on that same port.
        port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        // The uploads under test open network connections, so the shadow application is granted
        // INTERNET.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // FileProvider keeps its roots from the first test's storage folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // All four service addresses share one server, so Giphy links come back under server +
        // "/media/" and Imgur links under server + "/imgur/", as the tests assert.
        ServiceUrls.giphyApi = ServiceUrls.giphyUpload = ServiceUrls.giphyMedia = ServiceUrls.imgurApi = server;
        // twitter4j takes these system properties as configuration; the REST base ends in "/1.1/",
        // so the timeline that post reads is on the same stub.
        System.setProperty("twitter4j.restBaseURL", server + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", server + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", server + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", server + "/oauth/access_token");
        // The host's H.264 encoder: hands each NV12 frame on as it is, so the muxed file shows the frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        File folder = new File(Environment.getExternalStorageDirectory(), AppUtils.defaultFolderName);
        folder.mkdirs();
        // The app's save folder is set to the same folder the GIF is written into.
        AppUtils.saveFolder = folder.getPath();
        gif = new File(folder, "clip.gif");
        GifEncoder encoder = new GifEncoder();
        encoder.open(null, W, H, gif.getPath());
        // Two solid frames, opaque red then opaque blue in ARGB, give the MP4 two frames whose
        // first luma bytes differ.
        for (int colour : new int[]{0xFFFF0000, 0xFF0000FF}) {
            int[] pixels = new int[W * H];
            Arrays.fill(pixels, colour);
            encoder.addPixelFrame(pixels, 100);
        }
        // Closing finishes the file before any test reads it or compares bytes with it.
        encoder.close();
    }

    @After
    public void stop() {
        StubWebServer.stop();
        // Codecs are cleared so the encoder added before each test doesn't pile up across tests.
        ShadowMediaCodec.clearCodecs();
    }

    /** Opens the GIF from the home grid in the viewer. */
    private void openViewer() throws Exception {
        // The GIF has to be in the media store rows before home starts, so the grid can list it.
        HomeTestKit.MediaStoreRows.install();
        HomeTestKit.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif.getPath(), 1000);
        final MainActivity main = HomeTestKit.startHome(null).get();
        home = main;
        // Yields null until the first GridView in the view pager has a child, because the pager
        // and grid are filled later than startHome returns.
        Callable<GridView> grid = () -> {
            java.util.List<GridView> grids = HomeTestKit.views(main.findViewById(R.id.main_viewpager), GridView.class);
            return grids.isEmpty() || grids.get(0).getChildCount() == 0 ? null : grids.get(0);
        };
        waitFor(() -> grid.call() != null);
        grid.call().getChildAt(0).performClick();
        waitFor(() -> main.findViewById(R.id.main_detail_preview).getVisibility() == View.VISIBLE);
        // Anything started while the viewer opened is dropped, so started() later returns only
        // what the share action launched.
        shadowOf(home).clearNextStartedActivities();
    }

    /** Taps the viewer's share button, then the given button of ShareUploadDialog. */
    private void share(int button) {
        home.findViewById(R.id.btn_item_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle(300);
    }

    private Intent started() throws Exception {
        final Intent[] got = new Intent[1];
        // The one-slot array keeps the intent found inside the lambda, since a lambda can't assign
        // a local; waitFor polls until some activity has been started.
        waitFor(() -> (got[0] = shadowOf(home).getNextStartedActivity()) != null);
        return got[0];
    }

    private Dialog dialog(final Class<?> type) throws Exception {
        // Uploads show their dialogs only after background work, so this waits until the newest
        // dialog is of the wanted type and is showing.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Try-with-resources closes the stream, whether it is an HTTP stream or a content stream.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private String shownLink() throws Exception {
        return ((TextView) dialog(ShowUrlDialog.class).findViewById(R.id.dialog_show_url_link)).getText().toString().trim();
    }

    private String facebookLink() throws Exception {
        Intent facebook = started();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The link is taken from the web dialog parameters the Facebook SDK packs into its
        // activity's intent, which is what the share dialog would post.
        return NativeProtocol.getMethodArgumentsFromIntent(facebook).getBundle(NativeProtocol.WEB_DIALOG_PARAMS).getString("link");
    }

    /** Runs LoginTwitter as started, lets the user allow access at the server's page, and hands its result back. */
    private void logInToTwitter() throws Exception {
        Intent request = started();
        LoginTwitter login = Robolectric.buildActivity(LoginTwitter.class, request).setup().get();
        // The login screen's WebView is the first child of the activity's content frame.
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The test fetches the authorization page itself without following redirects and hands the
        // Location header to the WebView client; true means the client took the callback instead
        // of loading it.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        waitFor(login::isFinishing);
        assertEquals(1111, shadowOf(login).getResultCode());
        assertTrue(LoginTwitter.isLoggedIn(login));
        // The original request comes back to home with the same 1111 result code the login set, so
        // home carries on with the Twitter share.
        shadowOf(home).receiveResult(request, 1111, null);
    }

    /** Types the tweet and sends it; returns the status the server then holds. */
    private JSONObject post(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_twitter_status)).setText(text);
        dialog.findViewById(R.id.btn_share_twitter).performClick();
        final String timeline = server + "/1.1/statuses/user_timeline.json";
        // Polls until the stub timeline holds exactly one status, then until the success toast
        // shows; the status is then read once more instead of keeping the polled array.
        waitFor(() -> new JSONArray(new String(read(new URL(timeline).openStream()), "UTF-8")).length() == 1);
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        return new JSONArray(new String(read(new URL(timeline).openStream()), "UTF-8")).getJSONObject(0);
    }

    @Test
    public void facebookSharesTheUploadedLink() throws Exception {
        openViewer();
        share(R.id.btn_share_facebook);
        String link = facebookLink();
        // The link has to point into the server's media path and serve exactly the GIF's bytes,
        // which shows the upload arrived unchanged.
        assertTrue(link.startsWith(server + "/media/"));
        assertArrayEquals(Files.readAllBytes(gif.toPath()), read(new URL(link).openStream()));
    }

    @Test
    public void giphyUploadWithoutInternetFailsInsteadOfReusingTheLastLink() throws Exception {
        openViewer();
        share(R.id.btn_share_facebook);
        facebookLink();
        // After one good upload, Giphy is pointed at an address the test expects to fail; the
        // second share has to toast upload_fail and start nothing rather than reuse the first
        // link.
        ServiceUrls.giphyApi = "http://127.0.0.1:1";
        share(R.id.btn_share_facebook);
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.upload_fail).equals(ShadowToast.getTextOfLatestToast()));
        idle(500);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void twitterLogsInAndPostsTextWithTheGif() throws Exception {
        openViewer();
        share(R.id.btn_share_twitter);
        logInToTwitter();
        JSONObject status = post("My GIF");
        assertEquals("My GIF", status.getString("text"));
        String media = status.getJSONObject("entities").getJSONArray("media").getJSONObject(0).getString("media_url");
        assertArrayEquals(Files.readAllBytes(gif.toPath()), read(new URL(media).openStream()));
    }

    @Test
    public void twitterPostsTheGiphyLinkOfAFilePast3MB() throws Exception {
        openViewer();
        // Appending 3 MiB of zero bytes takes the file past 3 MB but leaves its GIF header, and
        // the posted text is then expected to carry a Giphy link instead of attached media.
        Files.write(gif.toPath(), new byte[3 * 1024 * 1024], StandardOpenOption.APPEND);
        share(R.id.btn_share_twitter);
        logInToTwitter();
        String text = post("Big").getString("text");
        assertTrue(text, text.startsWith("Big \n " + server + "/media/"));
        // substring(6) drops the six characters "Big \n " before the link.
        assertArrayEquals(Files.readAllBytes(gif.toPath()), read(new URL(text.substring(6)).openStream()));
    }

    @Test
    public void giphyUploadShowsTheLinkToCopyAndShare() throws Exception {
        openViewer();
        share(R.id.btn_upload_giphy);
        String link = shownLink();
        // The same link has to come back from the clipboard after the copy button and from the
        // Facebook share started out of the link dialog.
        assertArrayEquals(Files.readAllBytes(gif.toPath()), read(new URL(link).openStream()));
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.btn_copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shown.findViewById(R.id.btn_share_facebook).performClick();
        assertEquals(link, facebookLink());
    }

    @Test
    public void imgurUploadShowsTheLink() throws Exception {
        openViewer();
        share(R.id.btn_upload_imgur);
        String link = shownLink();
        assertTrue(link.startsWith(server + "/imgur/"));
        assertArrayEquals(Files.readAllBytes(gif.toPath()), read(new URL(link).openStream()));
    }

    @Test
    public void editorSharesTheSavedGifThroughTheShareSheet() throws Exception {
        // Opens the editor directly on the saved GIF instead of through the home grid; home holds
        // the GifActivity for this test.
        home = Robolectric.buildActivity(GifActivity.class, new Intent().putExtra("mode", 251).putExtra("path", gif.getPath())).setup().get();
        waitFor(() -> home.findViewById(R.id.loading_progress_layout).getVisibility() != View.VISIBLE);
        home.findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_more_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_option_ok).performClick();
        // The started intent is a chooser, and the ACTION_SEND it wraps is carried in
        // EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        byte[] saved = read(home.getContentResolver().openInputStream(uri));
        // Reading through the content URI shows the provider serves the file, and its first four
        // bytes are the GIF signature.
        assertEquals("GIF8", new String(saved, 0, 4, "ISO-8859-1"));
    }

    @Test
    public void instagramGetsAnMp4OfTheFrames() throws Exception {
        openViewer();
        share(R.id.btn_share_instagram);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_1).performClick();
        Intent send = started();
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals("video/*", send.getType());
        byte[] mp4 = read(home.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // Exactly two frames long: byte 0 is the first luma byte of the red frame and byte FRAME
        // that of the blue one, so both frames are present, in order and unchanged.
        assertEquals(2 * FRAME, mp4.length);
        assertEquals(RED_Y, mp4[0] & 0xff);
        assertEquals(BLUE_Y, mp4[FRAME] & 0xff);
    }

    @Test
    public void whatsAppNoticeCanBeSilencedAndAMissingAppOpensItsStorePage() throws Exception {
        openViewer();
        // With activity checking on, starting an intent that no activity resolves fails, so
        // WhatsApp counts as missing and only the market intent registered below resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(store, market);
        share(R.id.btn_share_whatsapp);
        // The "again" button silences the notice; on the second share the store page opens
        // straight away and the latest dialog no longer has that button.
        dialog(Dialog.class).findViewById(R.id.btn_custom_dialog_whats_app_again).performClick();
        assertEquals("market://details?id=com.whatsapp", started().getDataString());
        // The MP4 is made in the video folder even though WhatsApp turns out to be missing.
        assertTrue(new File(AppUtils.videoFolder, "clip.mp4").exists());
        share(R.id.btn_share_whatsapp);
        assertEquals("market://details?id=com.whatsapp", started().getDataString());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_whats_app_again));
    }

    @Test
    public void googlePlusGetsTheGifStream() throws Exception {
        openViewer();
        share(R.id.btn_share_google_plus);
        Intent send = started();
        assertEquals("com.google.android.apps.plus", send.getPackage());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(Files.readAllBytes(gif.toPath()), read(home.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void saveAsVideoMovesTheMp4IntoTheChosenFolder() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        openViewer();
        share(R.id.btn_share_to_video);
        Dialog picker = dialog(DirectoryPickerDialog.class);
        ListView folders = picker.findViewById(R.id.custom_dialog_directory_picker_list_folder);
        // Clicks the list entry named "Movies" so the picker's OK moves the video there.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItem(i).equals("Movies")) folders.performItemClick(null, i, 0);
        }
        picker.findViewById(R.id.custom_dialog_directory_picker_btn_ok).performClick();
        final File moved = new File(movies, "clip.mp4");
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        // The moved file has the full two-frame length, and none is left in the video folder, so
        // it was moved and not copied.
        assertEquals(2 * FRAME, moved.length());
        assertFalse(new File(AppUtils.videoFolder, "clip.mp4").exists());
    }

    @Test
    public void withoutNetworkEachOnlineTargetShowsTheNoInternetToast() throws Exception {
        openViewer();
        // A null active network means no connection; each online target then has to toast
        // no_internet_access.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int button : new int[]{R.id.btn_share_facebook, R.id.btn_upload_giphy, R.id.btn_upload_imgur, R.id.btn_share_instagram}) {
            // Resetting before each button makes the assertion see only this button's toast.
            ShadowToast.reset();
            share(button);
            assertEquals(home.getString(R.string.no_internet_access), ShadowToast.getTextOfLatestToast());
        }
        // None of the four targets started an activity without a network.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
