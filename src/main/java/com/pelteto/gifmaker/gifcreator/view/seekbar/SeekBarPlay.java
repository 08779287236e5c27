/*
 * Extends the stock seek bar with a floating popup that shows the progress and follows the thumb.
 * The bar listens to its own change events: each progress change sets the popup text, optionally
 * formatted by a ProgressListener, and moves the popup over the thumb; touch start and stop toggle
 * the popup tail and notify the listener. Layout passes reposition the popup through a handler
 * post while the bar is visible, and hide it otherwise. setPopupView must be called before these
 * callbacks run, since each of them uses the popup.
 */
package com.pelteto.gifmaker.gifcreator.view.seekbar;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

public class SeekBarPlay extends SeekBar implements SeekBar.OnSeekBarChangeListener{
    private PopupSeekBar popupView;
    private ProgressListener listener;
    private Context context;

    /**
     * Handler on the creating thread; positioning is posted through it so it runs after the
     * current layout pass, and hidePopup clears every pending post.
     */
    private Handler handler = new Handler();

    public SeekBarPlay(Context context) {
        super(context);
        this.context = context;
        setup();
    }

    public SeekBarPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setup();
    }

    public SeekBarPlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setup();
    }

    /**
     * Centres the popup on the thumb. With a thumb offset of 240, a popup 60 wide, left padding 10
     * and the bar's left at 20, this gives 240 - 30 + 10 + 20 = 240.
     */
    private int getPopupX(int progress) {
        return progressToX(progress) - popupView.getWidth() / 2
                + getPaddingLeft() + getLeft();
    }

    private void setup() {
        setOnSeekBarChangeListener(this);

        registerLayoutListener();
    }

    /**
     * The layout listener is registered only while the view is attached, and detaching also hides
     * the popup.
     */
    private void registerLayoutListener() {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A negative top is treated like invisibility and hides the popup.
                        if (getVisibility() == VISIBLE && getTop() >= 0) {
                            schedulePopupUpdate();
                        } else {
                            hidePopup();
                        }
                    }
                };

        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                hidePopup();
            }
        });
    }

    private void updatePopupOffset() {
        Point offset = getFollowHintOffset();
        popupView.showAt(offset.x, offset.y);
    }

    private Point getFollowHintOffset() {
        int x = getPopupX(getProgress());
        int y = getVerticalOffset();
        return new Point(x, y);
    }

    private int getVerticalOffset() {
        return getTop();
    }

    /**
     * Maps progress onto the padded track width. With a width of 500, padding of 10 on each side,
     * progress 50 and max 100, the result is 480 * 50 / 100 = 240.
     */
    protected int progressToX(int progress) {
        return (int) ((float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * progress) / getMax());
    }

    public void schedulePopupUpdate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updatePopupOffset();
            }
        });
    }

    public void hidePopup() {
        // Drops queued updates first, so a pending post cannot reshow the popup after it is
        // hidden.
        handler.removeCallbacksAndMessages(null);
        if (popupView.isShowing()) {
            popupView.hide();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user-driven changes are formatted by the listener; other changes, or a null result,
        // fall back to the raw number.
        String formatted = null;
        if (listener != null && fromUser) {
            formatted = listener.formatProgress(this, getProgress());
        }

        popupView.setText(formatted == null ? String.valueOf(progress) : formatted);
        Point offset = getFollowHintOffset();
        popupView.showAt(offset.x, offset.y);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        updatePopupOffset();
        popupView.showTail();
        if (listener != null) {
            listener.onTrackingStart();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        popupView.hideTail();
        if (listener != null) {
            listener.onTrackingStop();
        }
    }

    public static interface ProgressListener {
        String formatProgress(SeekBarPlay bar, int progress);

        void onTrackingStart();

        void onTrackingStop();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * The view must be a PopupSeekBar, or the cast throws; it is seeded with the current progress
     * text.
     */
    public void setPopupView(View view) {
        popupView = (PopupSeekBar) view;
        popupView.setText(String.valueOf(getProgress()));
    }
}
