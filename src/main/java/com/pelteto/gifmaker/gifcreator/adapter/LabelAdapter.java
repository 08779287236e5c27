/*
 * Backs a list view over a shared list of StickerItem, showing a row only for LabelOverlay items
 * and hiding every other item. Each visible row shows the label text in its font and color, plus a
 * RangeSeekBar over frames 0..lastFrameIndex. The adapter is the listener for every row's seek
 * bar, and the bar's tag holds the bound overlay. Dragging a thumb therefore writes the selected
 * min and max into that overlay and reports the thumb position to AdEventHub's shared instance.
 */
package com.pelteto.gifmaker.gifcreator.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.LabelOverlay;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;
import com.pelteto.gifmaker.gifcreator.view.seekbar.RangeSeekBar;

import java.util.ArrayList;

/**
 * Adapter for Label items which contain a text and a seekbar to
 * adjust the frame range
 *
 */
public class LabelAdapter extends BaseAdapter implements RangeSeekBar.OnRangeSeekBarChangeListener {

    private Context                  context;
    private ArrayList<StickerItem>      items;

    /**
     * Last valid frame index; every seek bar spans 0 to this value inclusive.
     */
    private int lastFrameIndex;

    public LabelAdapter(Context context, ArrayList<StickerItem> list, int lastFrameIndex) {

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
     * The tag holds the LabelOverlay bound in getView. Both selected values are written, so moving
     * the lower thumb keeps the current upper end, and an unset -1 range becomes a real one.
     */
    @Override
    public void onMinValueChanged(RangeSeekBar seekBar, int pos) {
        ((LabelOverlay)seekBar.getTag()).setFrameRange(seekBar.getSelectedMinValue(), seekBar.getSelectedMaxValue());
        AdEventHub.getInstance().notifyRangeThumbMoved(pos);
    }

    @Override
    public void onMaxValueChanged(RangeSeekBar seekBar, int pos) {
        ((LabelOverlay)seekBar.getTag()).setFrameRange(seekBar.getSelectedMinValue(), seekBar.getSelectedMaxValue());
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
        LabelViewHolder holder = null;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.label_item_fragemet, null);

            holder = new LabelViewHolder(view);

            // Storing the holder in the tag lets a recycled row skip the findViewById calls; the
            // holder is read back below.
            view.setTag(holder);

        } else {
            holder = (LabelViewHolder)view.getTag();
        }

        if (getItem(pos) instanceof LabelOverlay) {
            LabelOverlay item = (LabelOverlay) getItem(pos);

            holder.bindLabel(item.text, item.fontIndex, item.textColor);

            holder.bindRange(item.getStartFrame(), item.getEndFrame(), lastFrameIndex);

            // Listener and tag are reset on each bind because a recycled row may still point at
            // the overlay it last showed, and a thumb move would then change that other overlay.
            holder.rangeSeekBar.setOnRangeSeekBarChangeListener(this);
            holder.rangeSeekBar.setTag(item);
            // Visibility must be restored because a recycled view may have been hidden for a
            // non-label item.
            view.setVisibility(View.VISIBLE);
        } else {
            // Items that are not labels get a hidden row
            view.setVisibility(View.GONE);
        }

        return view;
    }

    class LabelViewHolder {

        public CustomTextView             startTimeView;
        public CustomTextView             endTimeView;
        public RangeSeekBar             rangeSeekBar;

        public TextView             labelText;

        public LabelViewHolder(View view) {
            labelText      = (TextView) view.findViewById(R.id.label_item_fragment_text);

            startTimeView       = (CustomTextView) view.findViewById(R.id.label_item_time_start);
            endTimeView         = (CustomTextView) view.findViewById(R.id.label_item_time_end);
            rangeSeekBar        = (RangeSeekBar) view.findViewById(R.id.label_item_range_seek_bar);
        }

        public void bindRange(int startFrameIndex, int endFrameIndex, int lastFrameIndex) {
            // The bounds are set before the selected values so those values fall inside them; with
            // lastFrameIndex 9 the bar spans 0..9.
            rangeSeekBar.setAbsoluteRange(0, lastFrameIndex);

            // -1 for both ends means no range is set. The full 0..lastFrameIndex range is shown, but
            // the overlay keeps -1 until a thumb is moved.
            if ((startFrameIndex == -1) && (endFrameIndex == -1)) {
                rangeSeekBar.setSelectedValues(0, lastFrameIndex);
                startTimeView.setText("0");
                endTimeView.setText(lastFrameIndex + "");
            } else {
                startTimeView.setText(startFrameIndex+"");
                endTimeView.setText(endFrameIndex+"");
                rangeSeekBar.setSelectedValues(startFrameIndex, endFrameIndex);
            }

            rangeSeekBar.setLabelViews(startTimeView, endTimeView);
        }

        public void bindLabel(String text, int fontIndex, int textColor) {
            labelText.setText(text);
            try {
                // fontIndex is zero-padded to two digits, so 3 gives fonts/font_03.ttf and 12
                // gives fonts/font_12.ttf.
                String name = String.format("fonts/font_%02d.ttf", fontIndex);
                Typeface tf = Typeface.createFromAsset(context.getAssets(), name);
                labelText.setTypeface(tf);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The color is applied whether or not the font loaded.
            labelText.setTextColor(textColor);
        }
    }

}
