/*
 * Touch handler that turns raw events on one item into press and long-press callbacks while
 * locking out the other items in a shared sibling list. Each event goes first to a
 * `GestureDetector` for long presses, then to `TouchListener.onTouchEvent`, then to the press
 * logic. Down presses the view and disables the siblings, move tracks whether the finger is still
 * inside, and up or cancel re-enables the siblings. Up also fires `onPress` if the view is still
 * pressed.
 */
package com.pelteto.gifmaker.gifcreator.imagemanager;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

public class PressTouchListener implements View.OnTouchListener {

    private boolean handlingPress = false;
    private ArrayList siblings = null;
    private TouchListener listener = null;
    private TouchBlocker blocker = null;
    private GestureDetector gestureDetector = null;
    private View currentView = null;

    public PressTouchListener(
            final Context context,
            ArrayList siblings,
            TouchListener listener) {
        this.siblings = siblings;
        this.listener = listener;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // `currentView` is the view of the latest event, set just before the
                        // detector sees it.
                        PressTouchListener.this.listener.onLongPress(currentView);
                    }
                });
            }
        });
    }

    private void disableSiblings(View current) {
        if (siblings != null) {
            for (int i = 0; i < siblings.size(); i++) {
                // Each element is cast to `View`, so the list must hold only views.
                View v = (View) siblings.get(i);
                if (v != current) {
                    v.setEnabled(false);
                }
            }
        }
    }

    private void enableSiblings(View current) {
        if (siblings != null) {
            for (int i = 0; i < siblings.size(); i++) {
                View v = (View) siblings.get(i);
                if (v != current) {
                    v.setEnabled(true);
                }
            }
        }
    }

    public boolean isPointInside(View v, MotionEvent event) {
        int viewWidth = v.getWidth();
        int viewHeight = v.getHeight();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Bounds are inclusive: on a 100 px wide view, x of 0 and x of 100 both count as inside,
        // but 101 does not.
        return (x >= 0) && (x <= viewWidth) && (y >= 0) && (y <= viewHeight);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (blocker == null || !blocker.isBlocked()) {
            // Let the gesture detector see the event so it can report long presses
            if (gestureDetector != null) {
                currentView = v;
                gestureDetector.onTouchEvent(event);
            }

            // Forward the raw event to the listener as well
            if (listener != null) {
                listener.onTouchEvent(v, event);
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setPressed(true);
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                    disableSiblings(v);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // The view must still be pressed, so releasing after dragging outside its
                    // bounds fires no press; `handlingPress` stops a re-entrant call from firing
                    // `onPress` twice.
                    if (v.isPressed() && !handlingPress) {
                        handlingPress = true;
                        if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                        }
                        v.setPressed(false);
                        if (listener != null) {
                            listener.onPress(v);
                        }
                        handlingPress = false;
                    }
                    // Siblings are re-enabled whether or not a press fired.
                    enableSiblings(v);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (isPointInside(v, event)) {
                        v.setPressed(true);
                    } else {
                        v.setPressed(false);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    v.setPressed(false);
                    enableSiblings(v);
                    break;
                }
                default: {
                    // Other actions are ignored.
                    break;
                }
            }
        }

        // Returning true for every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    public interface TouchBlocker {
        boolean isBlocked();
    }

    public interface TouchListener {
        void onPress(View v);

        void onTouchEvent(View v, MotionEvent event);

        void onLongPress(View v);
    }
}
