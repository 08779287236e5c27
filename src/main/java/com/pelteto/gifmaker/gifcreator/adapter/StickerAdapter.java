/*
 * Backs a list view over a shared list of StickerItem, showing a row only for StickerOverlay,
 * GifFileOverlay, BitmapOverlay and GifAssetOverlay items and hiding every other item. Each
 * visible row shows the item's bitmap and a RangeSeekBar over frames 0..lastFrameIndex. The
 * adapter listens to every row's bar, and the bar's tag holds the bound item. Dragging a thumb
 * therefore writes the selected min and max into that item through setFrameRange and reports the
 * thumb position to AdEventHub's shared instance.
 */
package com.pelteto.gifmaker.gifcreator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.BitmapOverlay;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.GifAssetOverlay;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.GifFileOverlay;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.StickerOverlay;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;
import com.pelteto.gifmaker.gifcreator.view.seekbar.RangeSeekBar;

import java.util.ArrayList;

/**
 * Adapter for sticker items which contain an image and a seekbar to
 * adjust the frame range
 *
 */
public class StickerAdapter extends BaseAdapter implements RangeSeekBar.OnRangeSeekBarChangeListener {

    private Context                  context;
    private ArrayList<StickerItem>      items;

    /**
     * Last valid frame index; every seek bar spans 0 to this value inclusive.
     */
    private int lastFrameIndex;

    public StickerAdapter(Context context, ArrayList<StickerItem> list, int lastFrameIndex) {
        this.context = context;
        this.items = list;

        this.lastFrameIndex = lastFrameIndex;
    }

    /**
     * Frame ranges are written back only from the min and max callbacks below.
     */
    @Override
    public void onRangeChanged(RangeSeekBar seekBar, int progress, int pos) {
    }

    /**
     * The tag is cast to StickerItem rather than a subtype, so the write-back works for all four
     * shown overlay kinds. Both ends are passed, so moving one thumb keeps the other's current
     * value.
     */
    @Override
    public void onMinValueChanged(RangeSeekBar seekBar, int pos) {
        ((StickerItem)seekBar.getTag()).setFrameRange(seekBar.getSelectedMinValue(), seekBar.getSelectedMaxValue());
        AdEventHub.getInstance().notifyRangeThumbMoved(pos);
    }

    @Override
    public void onMaxValueChanged(RangeSeekBar seekBar, int pos) {
        ((StickerItem)seekBar.getTag()).setFrameRange(seekBar.getSelectedMinValue(), seekBar.getSelectedMaxValue());
        AdEventHub.getInstance().notifyRangeThumbMoved(pos);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        StickerViewHolder holder = null;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.sticker_item_fragment, null);

            holder = new StickerViewHolder(view);

            // Storing the holder in the tag lets a recycled row skip the findViewById calls; the
            // holder is read back below.
            view.setTag(holder);

        } else {
            holder = (StickerViewHolder)view.getTag();
        }

        Object item = getItem(pos);
        // Only these four item types get a row. The StickerItem cast below holds for each of them
        // because every element of items is a StickerItem.
        if ((item instanceof StickerOverlay) || (item instanceof GifFileOverlay) ||
                (item instanceof BitmapOverlay) || (item instanceof GifAssetOverlay)) {
            StickerItem stickerItem = (StickerItem) item;
            // The bitmap is set on every bind so that a recycled row drops the previous item's
            // image.
            holder.imageView.setImageBitmap(stickerItem.getBitmap());

            holder.bindRange(stickerItem.getStartFrame(), stickerItem.getEndFrame(), lastFrameIndex);

            // Listener and tag are reset on each bind because a recycled row may still point at
            // the item it last showed, and a thumb move would then change that other item.
            holder.rangeSeekBar.setOnRangeSeekBarChangeListener(this);
            holder.rangeSeekBar.setTag(stickerItem);
            // Visibility must be restored because a recycled view may have been hidden for an item
            // of another type.
            view.setVisibility(View.VISIBLE);
        } else {
            // Items that are not image-based overlays get a hidden row
            view.setVisibility(View.GONE);
        }

        return view;
    }

    class StickerViewHolder {

        public ImageView                imageView;
        public CustomTextView             startTimeView;
        public CustomTextView             endTimeView;
        public RangeSeekBar             rangeSeekBar;

        public StickerViewHolder(View view) {
            imageView           = (ImageView) view.findViewById(R.id.sticker_item_fragment_image);
            startTimeView       = (CustomTextView) view.findViewById(R.id.sticker_item_time_start);
            endTimeView         = (CustomTextView) view.findViewById(R.id.sticker_item_time_end);
            rangeSeekBar        = (RangeSeekBar) view.findViewById(R.id.sticker_item_range_seek_bar);
            // The time views are wired once here, since they stay part of the same row view for
            // the holder's whole life.
            rangeSeekBar.setLabelViews(startTimeView, endTimeView);
        }

        public void bindRange(int startFrameIndex, int endFrameIndex, int lastFrameIndex) {
            // The bounds are set before the selected values so those values fall inside them; with
            // lastFrameIndex 9 an unset item shows 0 and 9.
            rangeSeekBar.setAbsoluteRange(0, lastFrameIndex);

            // -1 for both ends means no range is set. The full 0..lastFrameIndex range is shown, but
            // the item keeps -1 until a thumb is moved.
            if ((startFrameIndex == -1) && (endFrameIndex == -1)) {
                rangeSeekBar.setSelectedValues(0, lastFrameIndex);
                startTimeView.setText("0");
                endTimeView.setText(lastFrameIndex + "");
            } else {
                startTimeView.setText(startFrameIndex+"");
                endTimeView.setText(endFrameIndex+"");
                rangeSeekBar.setSelectedValues(startFrameIndex, endFrameIndex);
            }
        }
    }

}
