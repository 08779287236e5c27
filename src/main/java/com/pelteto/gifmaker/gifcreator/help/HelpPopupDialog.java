/*
 * Shows a full-screen help dialog that pages through images with a guide text and a row of seven
 * dots. showForType sets the help type, and onCreateView picks the image and text arrays for that
 * type. A type with no arrays closes the dialog at once. Page changes from swiping or the Next
 * button go through showPage, which sets the text, the dots and the Next/OK and close buttons.
 * When the dialog is dismissed by any route, a per-type preference is saved that isHelpShown later
 * reads.
 */
package com.pelteto.gifmaker.gifcreator.help;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

public class HelpPopupDialog extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener{

    private ViewPager viewPager = null;
    private HelpPagerAdapter pagerAdapter = null;
    /**
     * Seven dot slots exist for up to seven pages; with fewer pages the extra dots are only ever
     * set to the not-selected image.
     */
    private ImageView pageDot0, pageDot1,pageDot2,pageDot3, pageDot4, pageDot5, pageDot6;
    private CustomTextView guideText;
    private View closeButton;
    private CustomTextView nextButton;

    /**
     * Guide strings indexed by page position; they are set together with pagerAdapter, so each
     * index has to match a page.
     */
    private int[] currentTextIds = null;
    /**
     * Defaults to 0; type 1 is the only value with pages, a preference key and a saved flag.
     */
    private int helpType;

    private static final String KEY_HELP_1 = "help_1";
    private static final String KEY_HELP_TYPE = "help_type";

    /**
     * Type 1 pages: three images, and pageTextIds gives one string per image in the same order.
     */
    private static final int[] pageImageIds = new int[] {
            R.raw.help_video_picker_0,
            R.raw.help_video_picker_1,
            R.raw.help_video_picker_2
    };

    private static final int[] pageTextIds = new int[] {
            R.string.press_and_move_to_edit_start_or_end_time,
            R.string.press_to_edit_start_or_end_time,
            R.string.press_and_move_to_crop_video
    };

    /**
     * Only type 1 has a stored flag; every other type reports false, so it would be treated as
     * never shown.
     */
    public static boolean isHelpShown(Context context, int helpType) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch(helpType){
            case 1: return preferences.getBoolean(KEY_HELP_1, false);
        }
        return false;
    }

    @Override
    public void onPageSelected(int position) {
        showPage(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Sets the text first and then marks the dot at the given position with ic_handler and every
     * other dot as not selected. A position above 6 matches no case and leaves the dots as they
     * were.
     */
    private void showPage(int position) {
        if(currentTextIds != null) guideText.setText(currentTextIds[position]);

        switch (position) {
            case 0:
            pageDot0.setImageResource(R.drawable.ic_handler);
            pageDot1.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot2.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot3.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot4.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot5.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot6.setImageResource(R.drawable.ic_viewpager_not_selected);
            break;

            case 1:
            pageDot0.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot1.setImageResource(R.drawable.ic_handler);
            pageDot2.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot3.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot4.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot5.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot6.setImageResource(R.drawable.ic_viewpager_not_selected);
            break;

            case 2:
            pageDot0.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot1.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot2.setImageResource(R.drawable.ic_handler);
            pageDot3.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot4.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot5.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot6.setImageResource(R.drawable.ic_viewpager_not_selected);
            break;
            case 3:
            pageDot0.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot1.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot2.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot3.setImageResource(R.drawable.ic_handler);
            pageDot4.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot5.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot6.setImageResource(R.drawable.ic_viewpager_not_selected);
            break;

            case 4:
            pageDot0.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot1.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot2.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot3.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot4.setImageResource(R.drawable.ic_handler);
            pageDot5.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot6.setImageResource(R.drawable.ic_viewpager_not_selected);
            break;

            case 5:
            pageDot0.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot1.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot2.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot3.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot4.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot5.setImageResource(R.drawable.ic_handler);
            pageDot6.setImageResource(R.drawable.ic_viewpager_not_selected);
            break;

            case 6:
            pageDot0.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot1.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot2.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot3.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot4.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot5.setImageResource(R.drawable.ic_viewpager_not_selected);
            pageDot6.setImageResource(R.drawable.ic_handler);
            break;
        }
        // The last page turns Next into OK and hides the close button. For type 1 there are 3
        // pages, so this happens at position 2.
        if(position == (pagerAdapter.getCount() - 1)) {
            nextButton.setText(getString(R.string.ok));
            closeButton.setVisibility(View.GONE);
        } else {
            nextButton.setText(getString(R.string.next));
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs from onDismiss, where the fragment may already be detached; a null context skips the
     * write. For types other than 1 an empty edit is applied.
     */
    public void saveHelpShown() {
        Context context = getContext();
        if(context == null) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        switch(helpType) {
            case 1: editor.putBoolean(KEY_HELP_1, true); break;
        }
        editor.apply();
    }

    /**
     * helpType must be set before show, because onCreateView reads it; a plain show() leaves it at
     * 0, and the dialog then closes itself.
     */
    public void showForType(FragmentManager manager, String tag, int helpType) {
        this.helpType = helpType;
        super.show(manager, tag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_btn_close:
                dismiss();
                break;

            case R.id.help_btn_next_or_ok:
                // On the last page the button acts as OK and closes the dialog. Otherwise it moves
                // one page on, and onPageSelected then refreshes the indicators.
                if(viewPager.getCurrentItem() == (pagerAdapter.getCount() - 1)) {
                    dismiss();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment recreated by the system (e.g. on rotation) gets its type back here.
        if (savedInstanceState != null) helpType = savedInstanceState.getInt(KEY_HELP_TYPE);
        // Views are looked up here, and showPage and onClick depend on them, so those methods only
        // work once this has run.
        View rootView = inflater.inflate(R.layout.help_popup_viewpager, container);
        pageDot0 = (ImageView) rootView.findViewById(R.id.dot_viewpager_0);
        pageDot1 = (ImageView) rootView.findViewById(R.id.dot_viewpager_1);
        pageDot2 = (ImageView) rootView.findViewById(R.id.dot_viewpager_2);
        pageDot3 = (ImageView) rootView.findViewById(R.id.dot_viewpager_3);
        pageDot4 = (ImageView) rootView.findViewById(R.id.dot_viewpager_4);
        pageDot5 = (ImageView) rootView.findViewById(R.id.dot_viewpager_5);
        pageDot6 = (ImageView) rootView.findViewById(R.id.dot_viewpager_6);
        nextButton = (CustomTextView) rootView.findViewById(R.id.help_btn_next_or_ok);
        closeButton = rootView.findViewById(R.id.help_btn_close);
        nextButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        guideText = (CustomTextView) rootView.findViewById(R.id.help_guide_text);
        viewPager = (ViewPager) rootView.findViewById(R.id.help_viewpager);

        // Only type 1 builds an adapter; the child fragment manager holds the page fragments
        // inside this dialog.
        switch(helpType) {
            case 1:
                pagerAdapter = new HelpPagerAdapter(getChildFragmentManager(), pageImageIds);
                currentTextIds = pageTextIds;
                break;
        }
        // With no adapter there is nothing to show, so the dialog is dismissed and no view is
        // returned.
        if(pagerAdapter == null) {
            dismiss();
            return null;
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // The first page is refreshed directly because setting the adapter does not raise
        // onPageSelected for position 0.
        showPage(0);
        // The title feature is requested here because the returned view is only put into the
        // dialog after this method returns, and window features must be requested before content
        // is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.WHITE);
        // An alpha of 255 makes the white background fully opaque.
        cd.setAlpha(255);
        getDialog().getWindow().setBackgroundDrawable(cd);
        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the type so onCreateView can rebuild the same pages after the fragment is
        // recreated.
        outState.putInt(KEY_HELP_TYPE, helpType);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is saved on every dismissal: close, OK or any other way the dialog is closed.
        saveHelpShown();
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // super.onStart shows the dialog, so the window is resized after that to fill the screen
        // in both directions.
        if(dialog != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
