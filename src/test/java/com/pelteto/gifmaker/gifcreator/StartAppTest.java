/*
 * Copies up to twelve sticker assets into a temporary folder served by StubWebServer and points
 * all five ServiceUrls addresses at it. It then seeds the save folder, and an installed
 * MediaStoreRows provider, with up to five GIFs. Next it follows the launcher intent from the
 * splash to MainActivity, answers any permission request, waits for the GIF controller, and checks
 * the tabs and item counts. The ServiceUrls fields are static, so their earlier values are kept
 * and restored in finally, even when an assertion fails.
 */
package com.pelteto.gifmaker.gifcreator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.activities.SplashActivity;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;
import com.pelteto.gifmaker.webstub.StubWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.idle;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric from the manifest's launcher
 * activity as a user starting it would (allowing storage access when asked), with the stand-in web
 * server on 127.0.0.1, and writes a PNG of each screen it reaches into target/screens/ (real
 * pixels: the build runs Robolectric's native graphics). Alone: {@code mvn -q test -Dtest=StartAppTest}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path is relative, so the PNGs land under the working directory the build runs in.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        File web = Files.createTempDirectory("webstub").toFile();
        String[] stickers = app.getAssets().list("gif-stickers");
        new File(web, "gifs").mkdirs();
        // At most twelve stickers are served. The other tab later expects exactly 12 items, so
        // this limit and that assertion must change together.
        for (int i = 0; i < 12 && i < stickers.length; i++) copy("gif-stickers/" + stickers[i], new File(web, "gifs/" + stickers[i]));
        // The addresses are kept before the fields are overwritten, so finally can put them back.
        String[] addresses = {ServiceUrls.giphyApi, ServiceUrls.giphyUpload, ServiceUrls.giphyMedia, ServiceUrls.videoResolver, ServiceUrls.imgurApi};
        String server = StubWebServer.start(0, web);
        System.out.println("Stand-in web server at " + server);
        ServiceUrls.giphyApi = ServiceUrls.giphyUpload = ServiceUrls.giphyMedia = server;
        ServiceUrls.videoResolver = ServiceUrls.imgurApi = server;

        // A fresh install (singletons outlive a test) with a few GIFs made earlier, known to MediaStore.
        AdManager.getInstance(app).adsEnabled = true;
        AppUtils.saveFolder = new File(Environment.getExternalStorageDirectory(), AppUtils.defaultFolderName).getPath();
        // Installed before addMedia, so the inserts land in this provider and it answers the app's
        // MediaStore queries.
        HomeTestKit.MediaStoreRows.install();
        File saved = new File(AppUtils.saveFolder);
        saved.mkdirs();
        // These GIFs are taken from the end of the asset list. Each gets a DATE_ADDED of 1 to 5
        // seconds, so a sort by that column has one order. The home tab later expects these five.
        for (int i = 0; i < 5 && i < stickers.length; i++) {
            File gif = new File(saved, "gifanime_" + i + ".gif");
            copy("gif-stickers/" + stickers[stickers.length - 1 - i], gif);
            HomeTestKit.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif.getPath(), i + 1);
        }

        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // The manifest's launcher must be the splash; otherwise the flow below would start
            // from another screen.
            assertEquals(SplashActivity.class, launcher);
            Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
            shot(splash, "1-splash");
            // Allows up to 40 half-second steps of main-looper time, 20 s in all, for the splash
            // to start its next activity. peek leaves the intent in place for
            // getNextStartedActivity to take.
            for (int i = 0; i < 40 && shadowOf(splash).peekNextStartedActivity() == null; i++) idle(500);
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
            MainActivity home = controller.get();
            // This is null when the activity did not ask. Otherwise the shadow records the grant
            // and the callback gets all-granted results, as after a user allows access.
            ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
            if (asked != null) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            // Both flags must hold. waitFor gives up without failing after about 10 s, and the
            // counts below then fail instead.
            waitFor(() -> home.getGifController().isLocalLoaded() && home.getGifController().isReady());
            settle();
            TabLayout tabs = (TabLayout) home.findViewById(R.id.main_tablayout);
            assertEquals(2, tabs.getTabCount());
            assertEquals(5, home.getGifController().getLocalItems().size());
            shot(home, "2-home-my-gif");
            tabs.getTabAt(1).select();
            settle();
            assertEquals(12, home.getGifController().getOtherItems().size());
            shot(home, "3-home-other");
        } finally {
            StubWebServer.stop();
            ServiceUrls.giphyApi = addresses[0];
            ServiceUrls.giphyUpload = addresses[1];
            ServiceUrls.giphyMedia = addresses[2];
            ServiceUrls.videoResolver = addresses[3];
            ServiceUrls.imgurApi = addresses[4];
        }
    }

    /** Lets thumbnails load (Glide works on its own threads and finishes on the main thread). */
    private static void settle() throws Exception {
        // waitFor idles the main looper every 10 ms, so Glide's results are delivered during these
        // 3 s of real time. The condition turns true once the deadline has passed.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private void copy(String asset, File to) throws Exception {
        try (InputStream in = app.getAssets().open(asset)) {
            // REPLACE_EXISTING lets the copy overwrite files left by an earlier run.
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Draws the activity's window into a PNG. */
    private void shot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // setup must already have laid out the decor view; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
