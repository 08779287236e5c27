/*
 * Shows a full-screen, untitled dialog with a progress bar, a count such as "3/5", a bold
 * percentage, a message line and a native ad slot. The constructor builds everything in order: it
 * inflates the layout, configures the window, requests the ad, then creates the update handler and
 * the formats. Callers push values through setMax and setProgress. Each stores the value on the
 * bar and queues at most one pending refresh, and the handler later redraws both texts from the
 * bar's current values. setMessage and setIndeterminate pass straight through to their views.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdManager;

import java.text.NumberFormat;

/**
 * Progress dialog with a custom layout showing the progress count, the percentage and a native ad.
 */
public class CustomProgressDialog extends Dialog {

    private Context context;
    private ProgressBar progressBar;
    private TextView countView;
    private TextView percentView;
    private TextView messageView;
    private NumberFormat percentFormat;
    private String progressFormat;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the dialog, and refreshes run on that thread.
     */
    private Handler handler;

    public CustomProgressDialog(Context context) {
        super(context);
        this.context = context;
        setupViews();
    }

    private void setupViews() {
        // Inflate custom layout
        View view = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog, null);
        progressBar = view.findViewById(R.id.custom_progress_dialog_progress_bar);
        countView = view.findViewById(R.id.custom_progress_dialog_progress_percent);
        percentView = view.findViewById(R.id.custom_progress_dialog_progress_number);
        messageView = view.findViewById(R.id.custom_progress_dialog_progress_message);

        // Must come before setContentView, because the platform only accepts window features
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 0 makes the window background fully transparent, so only the inflated layout is
        // visible.
        colorDrawable.setAlpha(0);
        getWindow().setBackgroundDrawable(colorDrawable);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(view);
        RelativeLayout adsLayout = view.findViewById(R.id.progress_ads_layout);
        // Converts the dialog-width resource from pixels to dp and subtracts 10; for example, 300
        // px at density 2.0 gives 150 - 10 = 140.
        int adsWidth = (int) (context.getResources().getDimensionPixelOffset(R.dimen.save_dialog_width) / context.getResources().getDisplayMetrics().density) - 10;


        // The ad gets the computed width and a fixed height of 132.
        AdManager.getInstance(context).addNativeAd(adsLayout, adsWidth, 132, "ca-app-pub-0000000000000000/0000000000", null);
        // The handler and formats are created only after the views exist, since the handler reads
        // progressBar and both text views.
        initHandler();
        initFormats();

    }

    private void initFormats() {
        // Progress 3 of max 5 prints "3/5".
        progressFormat = "%1$d/%2$d";
        percentFormat = NumberFormat.getPercentInstance();
        // With no fraction digits, 0.6 formats as "60%" and 0.333 as "33%"; the symbol and
        // rounding follow the default locale.
        percentFormat.setMaximumFractionDigits(0);
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Reads the bar rather than the message, so a refresh shows the latest values even
                // when several setProgress calls were merged into one message.
                int progress = progressBar.getProgress();
                int max = progressBar.getMax();
                if (progressFormat != null) {
                    // The layout's "percent" view shows this count; its "number" view gets the
                    // percentage below.
                    countView.setText(String.format(progressFormat, progress, max));
                } else {
                    countView.setText("");
                }
                if (percentFormat != null) {
                    // A max of 0 (a single frame) is done at once.
                    double percent = max > 0 ? (double) progress / (double) max : 1;
                    // For progress 3 and max 5 this formats 0.6 as "60%" and makes the whole
                    // string bold.
                    SpannableString percentText = new SpannableString(percentFormat.format(percent));
                    percentText.setSpan(new StyleSpan(Typeface.BOLD), 0, percentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    percentView.setText(percentText);
                } else {
                    percentView.setText("");
                }
            }
        };
    }

    private void scheduleUpdate() {
        if (handler != null) {
            // Queues message 0 only when none is pending, so a burst of setProgress calls before
            // the handler runs yields a single redraw.
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Stores the value on the bar and schedules a redraw of the count and percentage; it does
     * nothing if the bar is missing.
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            scheduleUpdate();
        }
    }

    public void setMessage(CharSequence msg) {
        if (messageView != null) {
            messageView.setText(msg);
        }
    }

    public void setIndeterminate(boolean isIndeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(isIndeterminate);
        }
    }

    /**
     * Changing the max changes both texts, so this schedules a redraw just as setProgress does.
     */
    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            scheduleUpdate();
        }
    }
}
