/*
 * Overlay that carries one item under the finger during a drag. `pressButton` adds the item and
 * marks the layout active. While it is active, `onInterceptTouchEvent` claims every event and
 * keeps the item centered on the last touch point, and the touch listener also reports each step
 * to `PositionCallback.onMove`. On up or cancel, `releasePressedButton` removes the item, clears
 * the active state and hands the item to `onRelease` with its final rect. `touchX` and `touchY`
 * are shared by both handlers and by `pressButton`.
 */
package com.pelteto.gifmaker.gifcreator.imagemanager;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class GifSelectedImageLayout extends FrameLayout {
    /**
     * Last touch point in this layout's coordinates; every intercepted event updates it, even
     * while the layout is inactive.
     */
    private float touchX = 0;
    private float touchY = 0;
    private ImageItemView pressedButton = null;
    private boolean active = false;
    private PositionCallback callback = null;


    public GifSelectedImageLayout(Context context) {
        super(context);
        setupTouchListener();
    }

    public GifSelectedImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    public GifSelectedImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupTouchListener();
    }

    private void setupTouchListener() {
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (active) {
                    touchX = event.getX();
                    touchY = event.getY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // Offsets the item so its center sits at the touch: for a 100 by 80
                            // item touched at (300, 200), the translation is (250, 160).
                            pressedButton.setTranslationX(touchX - pressedButton.getWidth() / 2);
                            pressedButton.setTranslationY(touchY - pressedButton.getHeight() / 2);
                            // The rect is the item's layout bounds shifted by the same offset, so
                            // bounds (0, 0, 100, 80) with that touch give (250, 160, 350, 240);
                            // width and height are halved with integer division before the
                            // subtraction.
                            callback.onMove(new Rect(
                                    (int) (pressedButton.getLeft() + touchX - pressedButton.getWidth() / 2),
                                    (int) (pressedButton.getTop() + touchY - pressedButton.getHeight() / 2),
                                    (int) (pressedButton.getRight() + touchX - pressedButton.getWidth() / 2),
                                    (int) (pressedButton.getBottom() + touchY - pressedButton.getHeight() / 2)
                            ));
                            result = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            releasePressedButton(touchX, touchY);
                            break;
                    }
                }
                return result;
            }
        });
    }

    /**
     * The x and y arguments are ignored and the rect comes from the stored touch point. The item
     * is removed before the callback, so the receiver can attach it elsewhere.
     */
    public void releasePressedButton(float x, float y) {
        active = false;
        if (pressedButton != null) {
            this.removeView(pressedButton);
            callback.onRelease(new Rect(
                    (int) (pressedButton.getLeft() + touchX - pressedButton.getWidth() / 2),
                    (int) (pressedButton.getTop() + touchY - pressedButton.getHeight() / 2),
                    (int) (pressedButton.getRight() + touchX - pressedButton.getWidth() / 2),
                    (int) (pressedButton.getBottom() + touchY - pressedButton.getHeight() / 2)
            ), pressedButton);
        }
        pressedButton = null;
    }

    public void pressButton(
            ImageItemView button,
            PositionCallback callback) {
        this.callback = callback;
        active = true;

        pressedButton = button;
        // `addView` rejects a view that still has a parent, so callers must detach the item first;
        // it is then centered on the touch point from the most recent event.
        this.addView(pressedButton);
        pressedButton.setTranslationX(touchX - pressedButton.getWidth() / 2);
        pressedButton.setTranslationY(touchY - pressedButton.getHeight() / 2);
    }

    public ImageItemView getPressedButton() {
        return pressedButton;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        touchX = event.getX();
        touchY = event.getY();

        // While active, returning true sends the rest of the gesture to this layout's own touch
        // listener instead of to its children.
        if (active) {
            result = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    pressedButton.setTranslationX(touchX - pressedButton.getWidth() / 2);
                    pressedButton.setTranslationY(touchY - pressedButton.getHeight() / 2);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    releasePressedButton(touchX, touchY);
                    break;
            }
        }
        return result;
    }

    public interface PositionCallback {
        void onMove(Rect rect);

        void onRelease(Rect rect, ImageItemView button);
    }
}
