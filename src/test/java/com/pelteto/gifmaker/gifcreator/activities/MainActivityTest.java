/*
 * Robolectric tests that drive MainActivity through its storage and camera permission gates, the
 * back-button exit dialog, the rate prompt's timing rules kept in preferences, and a language
 * change in SettingsActivity that restarts the home screen. Each test builds fresh activities and
 * inspects them through shadows: the last permission request, the latest dialog and the next
 * started intent. AppUtils.language is a static that outlives a test, so it is captured when the
 * test instance is built and written back after each test.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.HomeTestKit;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.settings.ListsPreference;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.dialog.RateAppDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this holds the language from before the test
     * body ran; restoreLanguage writes it back so the Spanish choice made in the settings test
     * does not reach later tests.
     */
    private final String language = AppUtils.language;

    @After
    public void restoreLanguage() {
        AppUtils.language = language;
    }

    /**
     * The tab layout exists only once the home screen is built; before that findViewById returns
     * null, as the first test asserts, and calling getTabCount on it would throw.
     */
    private static int tabCount(MainActivity activity) {
        return ((TabLayout) activity.findViewById(R.id.main_tablayout)).getTabCount();
    }

    @Test
    public void storageGateAsksAndAllowingBuildsHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup alone has already asked for storage access with request code 101, and the home
        // layout is not inflated yet.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertNull(activity.findViewById(R.id.main_tablayout));
        // Granting through the application shadow first makes later permission checks agree with
        // the result delivered next, which gives one GRANTED entry per requested permission.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Two tabs show that the home screen was built in response to the grant.
        assertEquals(2, tabCount(activity));
    }

    @Test
    public void permissionGateBranches() {
        // Refused: the app closes.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivering DENIED without granting anything takes the plain refusal branch.
        refused.onRequestPermissionsResult(101, shadowOf(refused).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // Asked before and refused for good: the app's dialog; "Settings" opens the system's app page.
        MainActivity asked = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empties the queue of started intents so the next one read below is the one launched by
        // the dialog's button, not anything started during setup.
        shadowOf(asked).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(asked).getNextStartedActivity().getAction());
        assertTrue(asked.isFinishing());

        // Coming back with access granted while the dialog is up builds the home screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Kept as a handle because later dialogs replace the latest one, and its state is checked
        // after the return.
        AlertDialog storageDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Stopping, granting both storage permissions, then restarting and resuming plays the user
        // coming back from the system page with access given; the resume has to dismiss the dialog
        // and build home.
        controller.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.restart().resume();
        assertFalse(storageDialog.isShowing());
        assertEquals(2, tabCount(controller.get()));

        // The camera's dialog is left alone by a return, and the home screen is not built again.
        Object built = controller.get().getGifController();
        // After these two calls the latest alert dialog is the camera dialog checked below.
        controller.get().requestCameraPermission();
        controller.get().requestCameraPermission();
        AlertDialog cameraDialog = ShadowAlertDialog.getLatestAlertDialog();
        // A full stop and restart with storage already granted must neither dismiss the camera
        // dialog nor rebuild home.
        controller.pause().stop().restart().resume();
        assertTrue(cameraDialog.isShowing());
        // == compares identity, so a newly built controller fails here even if it were equal.
        assertTrue(built == controller.get().getGifController());
    }

    @Test
    public void backOffersExitAndQuitCloses() {
        MainActivity activity = HomeTestKit.startHome(null).get();
        // Back opens an exit dialog instead of finishing at once; only the quit button closes the
        // activity.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_custom_dialog_rate_app_quit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptOnceDueAndOkOpensStore() {
        // Install date four days back (4 × 86400000 ms) and 19 stored starts; the start below
        // makes it the 20th, which meets both thresholds that rateRules pins down.
        AppUtils.putLongPref(app, "rate_install_date", System.currentTimeMillis() - 4 * 86400000L);
        AppUtils.putIntPref(app, "rate_launch_times", 19);
        MainActivity activity = HomeTestKit.startHome(null).get();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateAppDialog && rate.isShowing());
        // OK opens the store page for this package and stores rate_app as true, which stops any
        // later prompt.
        rate.findViewById(R.id.btn_custom_dialog_rate_app_ok).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppUtils.getBooleanPref(app, "rate_app"));
    }

    @Test
    public void rateRules() {
        // Not yet due: 20 starts but only 2 days; then 3 days but 19 starts.
        AppUtils.putLongPref(app, "rate_install_date", System.currentTimeMillis() - 2 * 86400000L);
        AppUtils.putIntPref(app, "rate_launch_times", 19);
        // Each startHome counts one start, so the 19 stored becomes 20 here, still with only two
        // days passed.
        HomeTestKit.startHome(null);
        assertNull(ShadowDialog.getLatestDialog());
        AppUtils.putLongPref(app, "rate_install_date", System.currentTimeMillis() - 3 * 86400000L);
        // 18 plus this start gives 19, one short, with three days passed.
        AppUtils.putIntPref(app, "rate_launch_times", 18);
        HomeTestKit.startHome(null);
        assertNull(ShadowDialog.getLatestDialog());
        // Due: shown, and the count starts again, so the next start asks nothing.
        HomeTestKit.startHome(null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateAppDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // Clearing the latest dialog lets the null check below see only what the next start shows.
        ShadowDialog.reset();
        HomeTestKit.startHome(null);
        assertNull(ShadowDialog.getLatestDialog());
        // Rated: never again.
        AppUtils.putBooleanPref(app, "rate_app", true);
        // An install date one millisecond after the epoch and 100 starts are far past both
        // thresholds, so only rate_app can block the prompt.
        AppUtils.putLongPref(app, "rate_install_date", 1);
        AppUtils.putIntPref(app, "rate_launch_times", 100);
        HomeTestKit.startHome(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void languageChosenInSettingsRestartsHomeInIt() {
        ActivityController<MainActivity> home = HomeTestKit.startHome(null);
        home.get().findViewById(R.id.btn_setting).performClick();
        Intent settingsIntent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Pausing and stopping puts home in the state it would be in while covered by the settings
        // page.
        home.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        List<ListsPreference> lists = HomeTestKit.views(settings.findViewById(android.R.id.content), ListsPreference.class);
        ((ViewGroup) lists.get(2)).getChildAt(0).performClick(); // size, background, language
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Español
        idle(100);

        // On return the home screen sees the changed language, finishes and starts itself again;
        // that restart intent is then used to build the new instance.
        home.restart().resume();
        assertTrue(home.get().isFinishing());
        Intent restart = shadowOf(home.get()).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Both the configuration locale and a translated label must read Spanish in the rebuilt
        // activity.
        assertEquals("es", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Nuevo", ((TextView) again.findViewById(R.id.btn_new)).getText().toString());
    }
}
