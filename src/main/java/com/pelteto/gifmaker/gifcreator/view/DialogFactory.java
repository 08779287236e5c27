/*
 * Builds and shows the app's modal dialogs: save options, a status post, exit and rate prompts, a
 * time picker, an upload screen and a notice. Each show method creates a title-less Dialog with a
 * transparent window background, sets its layout, wires any buttons, shows it and returns it so
 * the caller can dismiss it. Results go back through three callback interfaces, and most dialogs
 * report 1, 2 or 3 for the button pressed. showExitDialog picks one of three dialogs from boolean
 * preferences that openSupportStore and openRateAppStore set.
 */
package com.pelteto.gifmaker.gifcreator.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

public class DialogFactory {

    /**
     * Offers a choice between the source size and a scaled size, plus a quality level. width and
     * height are the source size, and seek bar progress p scales it to p + 10 percent, so progress
     * 90 is full size.
     */
    public static Dialog showSaveOptionDialog(final Context context, int width, int height, final OnSaveOptionListener listener){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent black drawable replaces the window's default background, so only the
        // layout's own drawing shows; every dialog built here repeats this setup.
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(cd);
        // Not cancelable, so the back key does not close it; only the OK and Cancel buttons do.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_save_option);

        final int originWidth = width;
        final int originHeight = height;

        final CustomTextView sizeDefaultView = dialog.findViewById(R.id.size_default_view);
        // Both size labels start at the source size, and only the resize label follows the seek
        // bar.
        sizeDefaultView.setText(originWidth +"x"+ originHeight);

        final View reSizeOptionLayout = dialog.findViewById(R.id.re_size_option_layout);
        final CustomTextView reSizeTextView = dialog.findViewById(R.id.re_size_text_view);
        reSizeTextView.setText(originWidth +"x"+ originHeight);
        final SeekBar seekBar = dialog.findViewById(R.id.seekbar_re_size);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Float math, then truncation: a 333x250 source at progress 40 is 50 percent,
                // giving 166.5 and 125.0, shown as 166x125.
                int percent = progress + 10;
                int newWidth = (int) ((float) originWidth * percent / 100);
                int newHeight = (int) ((float) originHeight * percent / 100);
                reSizeTextView.setText(newWidth +"x"+ newHeight);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final RadioGroup group = dialog.findViewById(R.id.group_radio_save_option);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                // Only these two ids are handled; any other checked id leaves visibility
                // unchanged.
                switch (checkId) {
                    case R.id.option_re_size:
                        reSizeOptionLayout.setVisibility(View.VISIBLE);
                        sizeDefaultView.setVisibility(View.GONE);
                        break;
                    case R.id.option_default_size:
                        reSizeOptionLayout.setVisibility(View.GONE);
                        sizeDefaultView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        final RadioGroup qualityGroup = dialog.findViewById(R.id.group_radio_save_quality_option);

        dialog.findViewById(R.id.btn_save_option_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the callback runs, so the listener may open another
                // dialog at once.
                dialog.dismiss();

                // Quality stays 10 when neither the high nor the low option is checked; high sends
                // 5 and low sends 15.
                int quality = 10;
                switch (qualityGroup.getCheckedRadioButtonId()){
                    case R.id.option_high_quality:
                        quality = 5;
                        break;

                    case R.id.option_low_quality:
                        quality = 15;
                        break;
                }

                // Resizing counts only when its option is checked and the bar is below full size.
                // Progress 90 is 100 percent and falls through to the default-size branch.
                if ((group.getCheckedRadioButtonId() == R.id.option_re_size)&&(seekBar.getProgress() != 90)){

                    int percent = seekBar.getProgress() + 10;
                    int newWidth = (int) ((float) originWidth * percent / 100);
                    int newHeight = (int) ((float) originHeight * percent / 100);

                    listener.onSave(newWidth, newHeight, quality);
                } else {
                    // -1 for both dimensions is what the listener receives when no scaling was
                    // chosen.
                    listener.onSave(-1, -1, quality);
                }
            }
        });

        // Cancel only dismisses; the listener is not called.
        dialog.findViewById(R.id.btn_save_option_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Receives the target width and height, both -1 when unscaled, and the quality value from the
     * save dialog.
     */
    public interface OnSaveOptionListener{
        public void onSave(int width, int height, int quality);
    }

    /**
     * Collects a status text and passes it to the listener; back or outside taps close it with no
     * callback.
     */
    public static Dialog showTwitterPostDialog (final Context context, final OnShareListener listener){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(cd);
        dialog.setCancelable(true);

        View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_twitter_post, null);
        dialog.setContentView(view);

        final EditText statusEditText = view.findViewById(R.id.edit_text_twitter_status);
        // The length filter caps input at 140 characters, so the remaining count shown below stays
        // between 0 and 140.
        statusEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(140)
        });
        final TextView remainingView = view.findViewById(R.id.tv_remain_edit_text);
        statusEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows 140 minus the current length: 12 typed characters leave 128.
                remainingView.setText(""+(140 - s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Closing only dismisses; no callback is made.
        view.findViewById(R.id.btn_custom_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_share_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The text is passed as typed, possibly empty, after the dialog is dismissed.
                listener.onShare(statusEditText.getText().toString());
            }
        });

        dialog.show();
        return dialog;
    }

    public interface OnShareListener{
        public void onShare(String status);
    }

    /**
     * Chooses the support prompt when the support store was not yet opened, the show flag is set
     * and ads are enabled. Otherwise it shows the rate prompt until the rate store has been
     * opened, and after that a plain cancel/quit confirmation. The support prompt clears the show
     * flag, and the other two set it again unless the support store was opened, so while ads are
     * enabled the support prompt alternates with the others across exits.
     */
    public static Dialog showExitDialog(final Context context, final OnDialogActionListener listener){
        Dialog dialog;

        if (!AppUtils.getBooleanPref(context, "support_ads")
                &&(AppUtils.getBooleanPref(context, "support_ads_show"))
                && (AdManager.getInstance(context).adsEnabled)) {
            // Cleared before showing, so the next exit takes one of the other branches.
            AppUtils.putBooleanPref(context, "support_ads_show", false);

            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ColorDrawable cd = new ColorDrawable(Color.BLACK);
            cd.setAlpha(0);
            dialog.getWindow().setBackgroundDrawable(cd);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.custom_dialog_exit);

            final Dialog exitDialog = dialog;
            dialog.findViewById(R.id.btn_ads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitDialog.dismiss();
                    openSupportStore(context);
                    // Every button in this dialog reports 2, the same as quit, so the caller
                    // cannot tell them apart; only two of them open the store first.
                    listener.onAction(2);
                }
            });

            dialog.findViewById(R.id.btn_custom_dialog_exit_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitDialog.dismiss();
                    openSupportStore(context);
                    listener.onAction(2);
                }
            });

            dialog.findViewById(R.id.btn_custom_dialog_exit_quit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitDialog.dismiss();
                    listener.onAction(2);
                }
            });

            dialog.show();
        } else if (!AppUtils.getBooleanPref(context, "rate_app")) {

            if (!AppUtils.getBooleanPref(context, "support_ads")) {
                // Sets the flag again so the support prompt can appear on the next exit, unless
                // the support store was already opened.
                AppUtils.putBooleanPref(context, "support_ads_show", true);
            }
            dialog = showRateAppDialog(context, listener);

        } else {
            if (!AppUtils.getBooleanPref(context, "support_ads")) {
                AppUtils.putBooleanPref(context, "support_ads_show", true);
            }
            // No title and no third button; cancel reports 1 and quit reports 2 to the same
            // listener.
            dialog = DialogFactory.showCustomDialog(context, null, context.getResources().getString(R.string.do_you_want_exit),
                    context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.quit), null, true, listener);
        }

        return dialog;
    }

    /**
     * Shows a message with up to three buttons. A null title leaves the title view as the layout
     * has it, and a null button text hides that button. Buttons 1 and 2 dismiss before reporting 1
     * or 2.
     */
    public static Dialog showCustomDialog (final Context context, String title, String message, String button1Text, String button2Text, String button3Text, boolean isCancelable, final OnDialogActionListener listener){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(cd);
        dialog.setCancelable(isCancelable);
        dialog.setContentView(R.layout.custom_dialog);

        TextView messageView = dialog.findViewById(R.id.custom_dialog_message);
        TextView titleView = dialog.findViewById(R.id.custom_dialog_title);
        TextView button1 = dialog.findViewById(R.id.btn_custom_dialog_1);
        TextView button2 = dialog.findViewById(R.id.btn_custom_dialog_2);
        TextView button3 = dialog.findViewById(R.id.btn_custom_dialog_3);

        messageView.setText(message);

        if (title != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if (button1Text != null){
            button1.setVisibility(View.VISIBLE);
            button1.setText(button1Text);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    listener.onAction(1);
                }
            });
        } else {
            button1.setVisibility(View.GONE);
        }

        if (button2Text != null){
            button2.setVisibility(View.VISIBLE);
            button2.setText(button2Text);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    listener.onAction(2);
                }
            });
        } else {
            button2.setVisibility(View.GONE);
        }

        if (button3Text != null){
            button3.setVisibility(View.VISIBLE);
            button3.setText(button3Text);
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Button 3 reports 3 without dismissing, so the dialog stays open until the
                    // caller closes it.
                    listener.onAction(3);
                }
            });
        } else {
            button3.setVisibility(View.GONE);
        }

        dialog.show();
        return dialog;
    }

    /**
     * Picks a time as hours, minutes and seconds. All bounds and the result are in milliseconds,
     * and minMillis to maxMillis is inclusive at both ends. OK passes the picked total to onAction
     * in place of a button code.
     */
    public static Dialog showTimePickerDialog(final Context context, final boolean isStart, final int minMillis, final int currentMillis, final int maxMillis, final OnDialogActionListener listener){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(cd);
        dialog.setCancelable(false);

        View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_time_picker, null);
        dialog.setContentView(view);

        view.findViewById(R.id.btn_custom_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final CustomTextView okButton = view.findViewById(R.id.btn_custom_dialog_ok);

        CustomTextView title = view.findViewById(R.id.title_dialog);
        // isStart chooses both the title and the alert wording; the checking logic is the same
        // either way.
        title.setText( isStart ? context.getString(R.string.choose_start_time) : context.getString(R.string.choose_end_time));

        final CustomTextView alertView = view.findViewById(R.id.alert_time_picker);
        alertView.setText(isStart ? context.getString(R.string.time_start_must_smaller_than_end_time) : context.getString(R.string.time_end_must_larger_than_start_time));

        final NumberPicker hPicker = view.findViewById(R.id.hour_picker);
        final NumberPicker mPicker = view.findViewById(R.id.minute_picker);
        final NumberPicker sPicker = view.findViewById(R.id.second_picker);

        hPicker.setMinValue(0);
        hPicker.setMaxValue(60);

        mPicker.setMinValue(0);
        mPicker.setMaxValue(59);

        sPicker.setMinValue(0);
        sPicker.setMaxValue(59);

        // currentMillis is rounded to the nearest second before being split: 3725400 ms becomes
        // 3725 s, then 1 h, 2 min and 5 s.
        int seconds = Math.round((float) currentMillis /1000);
        int hours = seconds /3600;
        int minutes = (seconds -hours * 3600) /60;
        seconds = seconds - (hours *3600 + minutes*60);

        // The listeners are attached after these calls, so the starting values are not checked
        // against the range; the OK button and alert keep their layout state until the first
        // change.
        hPicker.setValue(hours);
        mPicker.setValue(minutes);
        sPicker.setValue(seconds);

        // Each picker's listener rebuilds the total from its own new value and the other two
        // pickers' current values; the three listeners differ only in which term comes from
        // newVal.
        hPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // For example, 0 h, 1 min, 30 s gives 90 s, and 90000 ms after the multiply below.
                int pickValue = newVal*3600 + mPicker.getValue()*60 + sPicker.getValue();
                pickValue *= 1000;
                if ((pickValue>=minMillis)&&(pickValue<=maxMillis)){
                    alertView.setVisibility(View.INVISIBLE);
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    alertView.setVisibility(View.VISIBLE);
                    // The button is dimmed to 30 percent opacity as well as disabled, so an
                    // out-of-range time looks inactive.
                    okButton.setEnabled(false);
                    okButton.setAlpha(0.3f);
                }
            }
        });

        mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int pickValue = newVal*60 + hPicker.getValue()*3600 + sPicker.getValue();
                pickValue *= 1000;
                if ((pickValue>=minMillis)&&(pickValue<=maxMillis)){
                    alertView.setVisibility(View.INVISIBLE);
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    alertView.setVisibility(View.VISIBLE);
                    okButton.setEnabled(false);
                    okButton.setAlpha(0.3f);
                }
            }
        });

        sPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int pickValue = newVal + hPicker.getValue()*3600 + mPicker.getValue()*60;
                pickValue *= 1000;
                if ((pickValue>=minMillis)&&(pickValue<=maxMillis)){
                    alertView.setVisibility(View.INVISIBLE);
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    alertView.setVisibility(View.VISIBLE);
                    okButton.setEnabled(false);
                    okButton.setAlpha(0.3f);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Computes the total again from all three pickers at click time, so it matches
                // what is shown even if no change event fired.
                int pickValue = hPicker.getValue()*3600 + mPicker.getValue()*60 + sPicker.getValue();
                pickValue *= 1000;
                // Unlike the other dialogs, the callback runs before the dismiss.
                listener.onAction(pickValue);
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Receives a button code from most dialogs here, or a time in milliseconds from the time
     * picker.
     */
    public interface OnDialogActionListener{
        void onAction(int action);
    }


    /**
     * Opens a store page and sets support_ads, which turns off the support prompt in
     * showExitDialog and stops the exit flow from turning its show flag back on.
     */
    public static void openSupportStore(Context context){
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=birthday.videomaker.birthdaydecor")));
        AppUtils.putBooleanPref(context, "support_ads", true);
    }

    public static Dialog showRateAppDialog(final Context context, final OnDialogActionListener listener){
        final Dialog rateAppDialog = new Dialog(context);
        rateAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        rateAppDialog.getWindow().setBackgroundDrawable(cd);
        rateAppDialog.setCancelable(true);
        rateAppDialog.setContentView(R.layout.custom_dialog_rate_app);

        rateAppDialog.findViewById(R.id.btn_custom_dialog_rate_app_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateAppDialog.dismiss();
                openRateAppStore(context);
                // Both buttons report 2, so the caller sees the same code whether or not the store
                // was opened.
                listener.onAction(2);
            }
        });


        rateAppDialog.findViewById(R.id.btn_custom_dialog_rate_app_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateAppDialog.dismiss();
                listener.onAction(2);
            }
        });

        rateAppDialog.show();
        return rateAppDialog;
    }

    /**
     * Builds the store address from this app's package name and sets rate_app, after which
     * showExitDialog skips the rate prompt.
     */
    public static void openRateAppStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        AppUtils.putBooleanPref(context, "rate_app", true);
    }

    /**
     * No buttons are wired and it is not cancelable, so it stays up until the caller dismisses the
     * returned dialog.
     */
    public static Dialog showUploadGiphyDialog(final Context context){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(cd);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_upload_giphy);

        dialog.show();
        return dialog;
    }

    /**
     * Not cancelable: OK reports 1 and the other button reports 2, each after dismissing.
     */
    public static Dialog showWhatsAppNoticeDialog(final Context context, final OnDialogActionListener listener){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(cd);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_notice_whats_app);

        dialog.findViewById(R.id.btn_custom_dialog_whats_app_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onAction(1);
            }
        });

        dialog.findViewById(R.id.btn_custom_dialog_whats_app_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onAction(2);
            }
        });

        dialog.show();
        return dialog;
    }
}
