/*
 * Base view for a thumbnail tile: the constructor inflates the item layout into the view itself,
 * `setThumbnail` shows a bitmap and sets up subclass state, and `bindTouchListener` attaches a
 * `PressTouchListener` that shares a sibling list. Subclasses override `setThumbnail`, which runs
 * during this constructor through `inflateLayout`, before the subclass constructor body.
 */
package com.pelteto.gifmaker.gifcreator.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelteto.gifmaker.gifcreator.R;

import java.util.ArrayList;

public abstract class BaseImageItem extends RelativeLayout {

    protected Context context = null;
    private PressTouchListener touchListener = null;
    private int buttonId = -1;
    private Bitmap thumbnail = null;
    private int textId = -1;
    private ImageView thumbnailView = null;
    private RelativeLayout itemLayout = null;

    public BaseImageItem(Context context) {
        super(context);
        this.context = context;
        inflateLayout();
    }

    public void reset() {
        context = null;
        thumbnailView = null;
        touchListener = null;
        thumbnail = null;
    }

    public void setSize(int width, int height) {
        // The cast means the item must already have `FrameLayout` params; another parent type or
        // missing params fails here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    public void setThumbnail(Bitmap value) {
        thumbnail = value;
        // A null or recycled bitmap leaves whatever image the view already shows.
        thumbnailView = (ImageView) itemLayout.findViewById(R.id.image_item_view);

        if (thumbnail != null && !thumbnail.isRecycled()) {
            thumbnailView.setImageBitmap(thumbnail);
        }
    }

    public void bindTouchListener(PressTouchListener.TouchListener listener, ArrayList<PositionedItem> siblings) {
        touchListener = new PressTouchListener(context, siblings, listener);
        setOnTouchListener(touchListener);
    }

    public void inflateLayout() {
        // Because the layout is attached to this view, `inflate` returns this view as the root, so
        // `itemLayout` is this object.
        itemLayout = (RelativeLayout) inflate(context, R.layout.image_manager_item, this);
        // `thumbnail` is still null here, so this runs only the view lookup and the subclass
        // setup.
        setThumbnail(thumbnail);
    }

    public Bitmap getButtonIcon() {
        return thumbnail;
    }

    public int getButtonId() {
        return buttonId;
    }

    public int getTextId() {
        return textId;
    }

    protected void setCheckBoxAndRemoveButtonVisibility(int visibility) {
        if (itemLayout != null) {
            ImageView checkboxView = (ImageView) itemLayout.findViewById(R.id.image_item_remove);
            // Visibility is set only when it differs, which avoids a redundant update.
            if (checkboxView != null && checkboxView.getVisibility() != visibility) {
                checkboxView.setVisibility(visibility);
            }
        }
    }
}
