/*
 * Thin marker that can sit in a chain of `PositionedItem` neighbors alongside image tiles, drawing
 * a vertical bar whose height follows the rect it is first given. It keeps the same current and
 * move rects, but `commitMove` jumps straight to the move rect with no animation, so `isAnimating`
 * is always false. `setThumbnail` allocates the rects and finds the bar view, so it must run
 * before any positioning. `darkenBar` and `setLeftBarColor_Move` switch the bar between black and
 * the cursor drawable.
 */
package com.pelteto.gifmaker.gifcreator.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelteto.gifmaker.gifcreator.R;

public class TrimBarLayout extends BaseImageItem implements PositionedItem {
    private PositionedItem leftButton = null;
    private PositionedItem rightButton = null;
    private Rect currentPosition = null;
    private Rect movePosition = null;
    private LinearLayout leftBar = null;

    public TrimBarLayout(Context context) {
        super(context);
    }

    @Override
    public void reset() {
        // Its own state is cleared before the base reset, which then drops the context and the
        // thumbnail.
        currentPosition = null;
        movePosition = null;
        leftButton = null;
        rightButton = null;
        super.reset();
    }

    @Override
    public void setThumbnail(Bitmap value) {
        super.setThumbnail(value);
        currentPosition = new Rect();
        movePosition = new Rect();
        leftBar = (LinearLayout) findViewById(R.id.left_bar);
    }


    public void copyFrom(PositionedItem p) {
        setLeftButton(p.getLeftButton());
        setRightButton(p.getRightButton());
        // Unlike `ImageItemView.copyFrom`, this goes through `setCurrentFirstPosition`, so the
        // bar's height also matches the copied rect.
        setCurrentFirstPosition(p.getCurrentPosition());
    }

    @Override
    public void commitMove() {
        // Bounds change at once, and the move rect becomes current so that later neighbor syncs
        // read the new slot.
        setLeft(movePosition.left);
        setTop(movePosition.top);
        setRight(movePosition.right);
        setBottom(movePosition.bottom);
        currentPosition.set(movePosition);
    }

    @Override
    public boolean isAnimating() {
        return false;
    }

    @Override
    public void syncMoveFromLeft() {
        if (leftButton != null) {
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
        // Returns a copy, so neighbors reading it cannot change this item's rect.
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
    protected void onLayout(
            boolean changed,
            int l,
            int t,
            int r,
            int b
    ) {
        if (changed) {
            // When a parent layout pass changes the bounds, the current rect overrides them.
            setLeft(currentPosition.left);
            setTop(currentPosition.top);
            setRight(currentPosition.right);
            setBottom(currentPosition.bottom);
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setCurrentFirstPosition(Rect rect) {
        currentPosition.set(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom
        );
        // Only the bar's height follows the rect; the item itself is not resized here, unlike
        // `ImageItemView`.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) leftBar.getLayoutParams();
        param.height = rect.height();
        leftBar.setLayoutParams(param);
    }

    public void darkenBar() {
        // Solid black replaces any drawable set by `setLeftBarColor_Move`.
        leftBar.setBackgroundColor(Color.BLACK);
    }

    // Shows the cursor drawable on the bar; the argument is not used
    public void setLeftBarColor_Move(int color) {
        leftBar.setBackgroundResource(R.drawable.image_thumbnail_cursor);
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
