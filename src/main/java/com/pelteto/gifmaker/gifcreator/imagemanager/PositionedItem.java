/*
 * Contract for items in a linked row: each item knows its left and right neighbors, a current
 * rect, and a pending move rect that `commitMove` applies.
 */
package com.pelteto.gifmaker.gifcreator.imagemanager;

import android.graphics.Rect;

public interface PositionedItem {
    void commitMove();

    boolean isAnimating();

    void syncMoveFromLeft();

    void syncMoveFromRight();

    Rect getCurrentPosition();

    PositionedItem getLeftButton();

    PositionedItem getRightButton();

    void setCurrentFirstPosition(Rect rect);

    void setCurrentPosition(Rect rect);

    void setLeftButton(PositionedItem button);

    void setMovePosition(Rect rect);

    void setRightButton(PositionedItem button);
}
