/*
 * Robolectric tests for the GIF search tab of the home screen, run against a local stub web server
 * instead of the live API. Each test copies one bundled GIF asset under several names into a fresh
 * temp directory, points the static ServiceUrls.giphyApi at a stub serving that directory, opens
 * MainActivity and finds its GiphySearchFragment. Helpers then act like a user on the category
 * spinner and the search box. listed() waits until the controller's item list and the grid adapter
 * both hold the expected count. tearDown stops the stub and restores the static address.
 */
package com.pelteto.gifmaker.gifcreator.fragment;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.main.MainGifController;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;
import com.pelteto.gifmaker.gifcreator.view.CustomSpinner;
import com.pelteto.gifmaker.webstub.StubWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.startHome;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GiphySearchFragmentTest {
    /**
     * Read when the test instance is built, before any test replaces the static field, so tearDown
     * can put it back; otherwise later tests in the same JVM would keep calling a stopped stub.
     */
    private final String giphyApi = ServiceUrls.giphyApi;
    private File web;
    private MainActivity home;
    private GiphySearchFragment other;
    private View page;

    @Before
    public void setUp() throws Exception {
        // setUp runs once per test, so each test gets its own directory, and files added later by
        // addGif reach only that test's stub.
        web = Files.createTempDirectory("webstub").toFile();
        for (String name : new String[]{"funny_cat", "cute_dog", "anime_girl"}) addGif(name);
    }

    @After
    public void tearDown() {
        StubWebServer.stop();
        ServiceUrls.giphyApi = giphyApi;
    }

    /**
     * Copies the same bundled asset under the given name, so served GIFs differ only in file name.
     * mkdirs just returns false when gifs already exists, but Files.copy throws if the name was
     * already added, so each name can be added only once per test.
     */
    private void addGif(String name) throws Exception {
        new File(web, "gifs").mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("gif-stickers/gif_cute_cat_girl_0.gif")) {
            Files.copy(in, new File(web, "gifs/" + name + ".gif").toPath());
        }
    }

    /** Opens the OTHER tab and waits for its first list. */
    private void openOtherTab() throws Exception {
        home = startHome(null).get();
        waitFor(() -> home.getGifController().isReady());
        // Keeps the last GiphySearchFragment found; if none is attached, other stays null and the
        // next line throws.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof GiphySearchFragment) other = (GiphySearchFragment) f;
        }
        page = other.getView();
    }

    /** The user picks a spinner entry (a touch, then the choice). */
    private void choose(int position) {
        CustomSpinner spinner = (CustomSpinner) page.findViewById(R.id.spinner_category);
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
    }

    private void search(String words) {
        ((EditText) page.findViewById(R.id.giphy_search_input)).setText(words);
        page.findViewById(R.id.giphy_search_button).performClick();
    }

    /** Waits (up to 10 s) for the fetch just asked for to list that many GIFs, and gives their ids. */
    private List<String> listed(int count) throws Exception {
        MainGifController controller = home.getGifController();
        // The wait ends only when the controller is ready and its list has the expected size at
        // the same time.
        waitFor(() -> controller.isReady() && controller.getOtherItems().size() == count);
        List<String> ids = new ArrayList<>();
        for (GifItem item : controller.getOtherItems()) ids.add(item.id);
        // Also checks the grid adapter, so the result must have reached the view and not only the
        // controller.
        assertEquals(count, ((GridView) page.findViewById(R.id.grid_view)).getAdapter().getCount());
        return ids;
    }

    @Test
    public void otherTabListsTrendingCategoryAndSearch() throws Exception {
        // The stub address is set before the activity starts, because openOtherTab is followed at
        // once by a check for the first list of three.
        ServiceUrls.giphyApi = StubWebServer.start(0, web);
        openOtherTab();
        assertEquals(3, home.getGifController().getOtherItems().size());
        assertEquals(View.VISIBLE, page.findViewById(R.id.grid_view).getVisibility());

        choose(1); // Funny
        assertEquals("[funny_cat]", listed(1).toString());
        // This GIF can only show up through a new request, so two items after onRefresh prove that
        // the refresh fetched again.
        addGif("funny_frog");
        other.onRefresh(); // pulled down
        assertEquals(2, listed(2).size());

        choose(4); // Search
        assertEquals(View.VISIBLE, page.findViewById(R.id.giphy_search_layout).getVisibility());
        search("dog");
        assertEquals("[cute_dog]", listed(1).toString());
    }

    @Test
    public void serverDownOffersTryAgainAndUnknownWordFindsNothing() throws Exception {
        // Starting and then stopping gives a base address with nothing listening on it, so the
        // first fetch fails and the empty-state view is shown.
        String base = StubWebServer.start(0, web);
        StubWebServer.stop();
        ServiceUrls.giphyApi = base;
        openOtherTab();
        assertEquals(0, home.getGifController().getOtherItems().size());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_giphy_gifs).getVisibility());

        // Restarted on the port parsed from the saved base, so ServiceUrls.giphyApi becomes valid
        // again without being reassigned.
        StubWebServer.start(new URL(base).getPort(), web);
        page.findViewById(R.id.btn_giphy_try_again).performClick();
        assertEquals(3, listed(3).size());

        choose(4);
        search("zebra");
        listed(0);
        TextView noResults = (TextView) page.findViewById(R.id.tv_no_search_result);
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals("No results found for \"zebra\"", noResults.getText().toString());
        // An empty search shows its own message, and the failed-fetch view from the start of this
        // test is hidden again.
        assertEquals(View.GONE, page.findViewById(R.id.no_giphy_gifs).getVisibility());
    }
}
