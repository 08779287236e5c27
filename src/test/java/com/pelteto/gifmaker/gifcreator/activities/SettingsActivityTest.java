/*
 * Robolectric tests for SettingsActivity: each preference row is clicked, its dialog driven, and
 * the result checked in SharedPreferences and in AppUtils statics, along with the feedback,
 * privacy, premium purchase and promotion code paths. AppUtils settings and the PremiumManager and
 * AdManager singletons outlive a test, so freshInstall resets billing state before each test and
 * restoreSettings writes the captured statics back after it. Helpers find views by walking the
 * view tree, click a row's first child, run the main looper so posted work completes, and read
 * Firebase values through a listener followed by an idle.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStub;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.billing.PremiumManager;
import com.pelteto.gifmaker.gifcreator.billing.PromotionCodeManager;
import com.pelteto.gifmaker.gifcreator.settings.DirectoryPreference;
import com.pelteto.gifmaker.gifcreator.settings.ListsPreference;
import com.pelteto.gifmaker.gifcreator.settings.NumberOfFramePreference;
import com.pelteto.gifmaker.gifcreator.settings.SwitchPreference;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Toast text expected for a failed purchase and for an unknown or already used promotion code.
     */
    private static final String REFUSED = "Something wrong, try again!";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences of the application, which the asserts on "folder" and "frame" show
     * to be the store AppUtils reads and writes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // AppUtils keeps the settings in statics that outlive this test.
    private final int maxFrame = AppUtils.maxFrame, maxSize = AppUtils.maxSize, bgGifColor = AppUtils.bgGifColor;
    private final String language = AppUtils.language;

    @Before
    public void freshInstall() {
        // Singletons outlive a test; they take the billing state of this test's preferences, as
        // at a process start.
        PremiumManager.instance = null;
        AdManager.getInstance(app).setAdsEnabled(!PremiumManager.getInstance(app).isPremium());
        // Drops purchases the billing stub recorded in earlier tests.
        BillingServiceStub.clearOwnedForTest();
        // A fixed device id, which the promotion code test reads back as the key under buy-users.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void restoreSettings() {
        AppUtils.maxFrame = maxFrame;
        AppUtils.maxSize = maxSize;
        AppUtils.bgGifColor = bgGifColor;
        AppUtils.language = language;
    }

    @Test
    public void eachSettingIsStoredAndReadBackByAppUtils() {
        File storage = Environment.getExternalStorageDirectory();
        File pictures = new File(storage, "Pictures");
        // mkdirs returns true only when it made the folder, so this also asserts Pictures did not
        // exist before; the picker then lists GifAnimeFiles and Pictures.
        assertTrue(pictures.mkdirs());
        // A stored folder that can't be made gives way to the default one.
        prefs.edit().putString("folder", new File(storage, "gone/GifAnimeFiles").getPath()).commit();
        AppUtils.init(app);
        // init replaced the stored path that could not be made with the default under external
        // storage.
        assertEquals(new File(storage, "GifAnimeFiles").getPath(), prefs.getString("folder", null));
        // Stores the default and runs init again so the activity starts from a known folder.
        prefs.edit().putString("folder", new File(storage, "GifAnimeFiles").getPath()).commit();
        AppUtils.init(app);
        SettingsActivity activity = start();
        View content = activity.findViewById(android.R.id.content);

        DirectoryPreference folder = views(content, DirectoryPreference.class).get(0);
        click(folder);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView folders = (ListView) picker.findViewById(R.id.custom_dialog_directory_picker_list_folder);
        // Position 1 is Pictures; OK then makes GifAnimeFiles inside it and derives the .temp and
        // .video folders from that path, as the asserts show.
        folders.performItemClick(null, 1, 1); // GifAnimeFiles, Pictures
        picker.findViewById(R.id.custom_dialog_directory_picker_btn_ok).performClick();
        String chosen = new File(pictures, "GifAnimeFiles").getPath();
        assertTrue(new File(chosen).isDirectory());
        assertEquals(chosen, prefs.getString("folder", null));
        assertEquals(chosen + "/.temp", AppUtils.tempFolder);
        assertEquals(chosen + "/.video", AppUtils.videoFolder);
        assertEquals(chosen, summary(folder));

        NumberOfFramePreference frames = views(content, NumberOfFramePreference.class).get(0);
        click(frames);
        AlertDialog frameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker value only takes effect on OK; the next test shows that Back keeps the
        // earlier value.
        views(frameDialog.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(200);
        frameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(200, AppUtils.maxFrame);

        List<ListsPreference> lists = views(content, ListsPreference.class);
        // Rows are in page order size, background, language: index 3 of size gives 500 px, index 2
        // of background gives black, index 1 of language gives es.
        choose(lists.get(0), 3);
        choose(lists.get(1), 2);
        choose(lists.get(2), 1);
        assertEquals(500, AppUtils.maxSize);
        assertEquals("500 px", summary(lists.get(0)));
        assertEquals(Color.BLACK, AppUtils.bgGifColor);
        assertEquals("es", AppUtils.language);

        // Notifications start enabled; one click on the first switch turns them off.
        assertTrue(AppUtils.isNotificationEnabled(app));
        click(views(content, SwitchPreference.class).get(0));
        assertFalse(AppUtils.isNotificationEnabled(app));

        // Reloading from preferences gives the same values, which shows the choices were stored
        // and not only set in statics.
        AppUtils.loadSettings(app);
        assertEquals(200, AppUtils.maxFrame);
        assertEquals(500, AppUtils.maxSize);

        click(activity.findViewById(R.id.btn_settings_feedback));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The feedback button starts a chooser, and the mail send intent travels inside it as
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(activity.findViewById(R.id.btn_settings_privacy));
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        // Builds the page from the intent the privacy button started, to check that it shows the
        // policy text resource.
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        TextView policy = views(page.findViewById(android.R.id.content), TextView.class).get(0);
        assertEquals(app.getString(R.string.privacy_policy_text), policy.getText().toString());
    }

    @Test
    public void backOnTheFrameDialogAfterAnEarlierOkKeepsTheValue() {
        SettingsActivity activity = start();
        NumberOfFramePreference frames = views(activity.findViewById(android.R.id.content),
                NumberOfFramePreference.class).get(0);
        click(frames);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(120);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        click(frames);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(250);
        // After an earlier OK with 120, this dialog is set to 250 and then left with Back, so both
        // the static and the stored "frame" must stay at 120.
        dialog.onBackPressed();
        idle();
        assertEquals(120, AppUtils.maxFrame);
        assertEquals(120, prefs.getInt("frame", 0));
    }

    @Test
    public void buyingPremiumEndsUnpaidAndLeavesTheAdsOn() {
        SettingsActivity activity = start();
        click(activity.findViewById(R.id.btn_buy_premium));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_use_buy_premium).performClick();
        idle();

        // With the billing stub the purchase ends unpaid: the progress dialog is hidden and the
        // refused toast shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumManager.getInstance(app).isPremium());
        // Nothing became premium, so ads stay on and the buy button stays visible.
        assertTrue(AdManager.getInstance(app).adsEnabled);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_buy_premium).getVisibility());
    }

    @Test
    public void anOwnedPurchaseWithoutAValidSignatureIsNotTrusted() {
        // The stub reports the premium product as owned; without a valid signature the start must
        // still leave premium off, ads on and the button shown.
        BillingServiceStub.grantOwnedForTest("gif_maker_premium");
        SettingsActivity activity = start();

        assertFalse(PremiumManager.getInstance(app).isPremium());
        assertTrue(AdManager.getInstance(app).adsEnabled);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_buy_premium).getVisibility());
    }

    @Test
    public void aWrittenCodeRedeemsOnceAndTurnsTheAdsOffAnUnknownOneIsRefused() {
        // nanoTime makes the code unique for each run, so a value left in the database by an
        // earlier run cannot make it look used.
        String code = "CODE-" + System.nanoTime();
        // Stored as false for an unused code; redeeming turns it true, as asserted below.
        FirebaseDatabase.getInstance().getReference().child("promotion-codes").child(code).setValue(false);
        PromotionCodeManager.initialize(); // as the home screen does at start
        SettingsActivity activity = start();

        // An unknown code is refused and changes nothing.
        enterPromotionCode(activity, "NO-SUCH-CODE");
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertTrue(AdManager.getInstance(app).adsEnabled);

        enterPromotionCode(activity, code);
        assertTrue(PremiumManager.getInstance(app).isPremium());
        assertFalse(AdManager.getInstance(app).adsEnabled);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_buy_premium).getVisibility());
        // The redemption is recorded under the device id set in freshInstall.
        assertEquals(code, read("buy-users/device-1/promotion"));
        assertEquals(true, read("promotion-codes/" + code));

        ShadowToast.reset();
        PromotionCodeManager.initialize(); // another start reads the used code back
        idle();
        // Submitting the used code again, here through onShare, is refused because its stored
        // value is now true.
        activity.onShare(code);
        idle();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    private SettingsActivity start() {
        // setup runs create, start and resume; the idle then runs work posted during them.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted clicks, dialog results and database
        // callbacks finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View preference) {
        ((ViewGroup) preference).getChildAt(0).performClick();
    }

    private static void choose(ListsPreference preference, int index) {
        click(preference);
        // Picks a list item in the alert dialog the row opened; the idle lets the choice be
        // applied before the caller checks it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    private static String summary(View preference) {
        TextView summary = (TextView) preference.findViewById(R.id.settings_item_summary);
        // Checking visibility first makes a hidden summary fail here instead of returning its
        // text.
        assertEquals(View.VISIBLE, summary.getVisibility());
        return summary.getText().toString();
    }

    private void enterPromotionCode(SettingsActivity activity, String code) {
        // Opens the buy dialog, picks the promotion code option, types the code into the input
        // dialog and submits it.
        click(activity.findViewById(R.id.btn_buy_premium));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_use_promotion_code).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_enter_link_input)).setText(code);
        input.findViewById(R.id.btn_get_link).performClick();
        idle();
    }

    private static Object read(String path) {
        // A one-element array lets the anonymous listener set a value the method returns; it stays
        // null if no data arrives during the idle.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // GenericTypeIndicator<Object> returns the stored value as a plain Java object, so
                // a stored boolean comes back as a Boolean and equals the boxed true in the
                // assert.
                value[0] = snapshot.getValue(new GenericTypeIndicator<Object>() {
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /**
     * Depth-first walk that visits a view before its children and includes the root itself, so
     * get(0) is the first match in layout order.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
