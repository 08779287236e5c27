/*
 * Draggable image tile in a chain of `PositionedItem` neighbors. Each tile keeps a current rect
 * and a pending move rect. `syncMoveFromLeft` or `syncMoveFromRight` copies a neighbor's current
 * rect into the move rect, and `commitMove` slides the tile there over 150 ms before adopting it
 * as current. `onLayout` pins the view to the current rect, so these rects drive its position
 * rather than the parent. `setThumbnail` must run before any position setter because it allocates
 * both rects, and it also wires the remove icon to `RemoveCallback`.
 */
package com.pelteto.gifmaker.gifcreator.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;

import java.util.ArrayList;

public class ImageItemView extends BaseImageItem implements PositionedItem {
    private PositionedItem leftButton = null;
    private PositionedItem rightButton = null;
    private Animation slideAnimation = null;
    private boolean animating = false;
    private Rect currentPosition = null;
    private Rect movePosition = null;
    private ImageView removeButton = null;
    private boolean selected = false;
    /**
     * Receives the tile when its remove icon is tapped; while it is null, taps do nothing.
     */
    RemoveCallback buttonChangeCallback;

    public interface RemoveCallback {
        void onRemoveClicked(ImageItemView button);
    }

    public ImageItemView(Context context) {
        super(context);
    }

    @Override
    public void reset() {
        super.reset();
        currentPosition = null;
        movePosition = null;
        leftButton = null;
        rightButton = null;
    }


    @Override
    public void setThumbnail(Bitmap value) {
        super.setThumbnail(value);

        // Each `setThumbnail` call attaches a new listener, replacing the previous one.
        removeButton = (ImageView) findViewById(R.id.image_item_remove);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonChangeCallback != null) {
                    buttonChangeCallback.onRemoveClicked(ImageItemView.this);
                }
            }
        });

        // Fresh rects discard any earlier position, so the tile has to be positioned again after
        // each thumbnail change.
        currentPosition = new Rect();
        movePosition = new Rect();
    }

    public void handleTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
    }

    @Override
    public void bindTouchListener(PressTouchListener.TouchListener listener, ArrayList<PositionedItem> siblings) {
        super.bindTouchListener(listener, siblings);
    }

    /**
     * Copies the neighbors and the current rect but not the size, because it uses
     * `setCurrentPosition` rather than `setCurrentFirstPosition`.
     */
    public void copyFrom(PositionedItem p) {
        setLeftButton(p.getLeftButton());
        setRightButton(p.getRightButton());
        setCurrentPosition(p.getCurrentPosition());
    }

    @Override
    public void commitMove() {
        animating = true;
        // The animation only shifts the drawing by the delta: with current left 0 and move left
        // 120, the tile slides 120 px right while its real bounds stay put until the animation
        // ends.
        slideAnimation = new TranslateAnimation(0, (movePosition.left - currentPosition.left), 0, (movePosition.top - currentPosition.top));
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Bounds and the current rect change only after the slide, and this is skipped if
                // `reset` cleared the rects during the animation.
                if (movePosition != null && currentPosition != null) {
                    setLeft(movePosition.left);
                    setTop(movePosition.top);
                    setRight(movePosition.right);
                    setBottom(movePosition.bottom);
                    currentPosition.set(movePosition);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }
        });
        slideAnimation.setFillEnabled(true);
        slideAnimation.setDuration(150);
        startAnimation(slideAnimation);
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void syncMoveFromLeft() {
        if (leftButton != null) {
            // Targets the left neighbor's slot; without a left neighbor, the move rect is
            // unchanged.
            movePosition.set(leftButton.getCurrentPosition());
        }
    }

    @Override
    public void syncMoveFromRight() {
        if (rightButton != null) {
            movePosition.set(rightButton.getCurrentPosition());
        }
    }

    @Override
    public Rect getCurrentPosition() {
        // Returns a copy, so callers cannot move the tile by editing the rect.
        return new Rect(currentPosition);
    }

    @Override
    public PositionedItem getLeftButton() {
        return leftButton;
    }

    @Override
    public PositionedItem getRightButton() {
        return rightButton;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When the parent lays this view out with new bounds, the current rect replaces them
        // before the children are placed.
        if (changed) {
            setLeft(currentPosition.left);
            setTop(currentPosition.top);
            setRight(currentPosition.right);
            setBottom(currentPosition.bottom);
        }
        super.onLayout(changed, l, t, r, b);
    }

    public void setButtonChangeCallback(RemoveCallback callback) {
        buttonChangeCallback = callback;
    }

    @Override
    public void setCurrentFirstPosition(Rect rect) {
        currentPosition.set(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom
        );
        // Unlike `setCurrentPosition`, this also resizes the view to the rect, which requires the
        // `FrameLayout` params that `setSize` casts to.
        setSize(rect.width(), rect.height());
    }

    @Override
    public void setCurrentPosition(Rect rect) {
        currentPosition.set(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom
        );
    }

    @Override
    public void setLeftButton(PositionedItem button) {
        leftButton = button;
    }

    @Override
    public void setMovePosition(Rect rect) {
        movePosition.set(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom
        );
    }

    @Override
    public void setRightButton(PositionedItem button) {
        rightButton = button;
    }
}
