/*
 * Backs a grid of local GIF thumbnails that supports multi-select for deletion. A long press while
 * the controller's delete bar is hidden selects that item and shows the bar. While the bar is
 * shown, taps toggle items, and the bar is hidden once updateSelectionCount finds nothing
 * selected; otherwise a tap opens the preview. Selection is stored on each GifItem, and getView
 * re-applies it to the checkbox so recycled cells show the right state.
 */
package com.pelteto.gifmaker.gifcreator.main.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.main.MainGifController;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import java.util.ArrayList;

public class SelectableGridAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener
{
    protected LayoutInflater inflater;
    private ArrayList<GifItem> items;
    private Context context;
    private MainGifController controller;
    private int itemSize;

    public SelectableGridAdapter(Context context, ArrayList<GifItem> items, int itemSize, MainGifController controller)
    {
        this.context = context;
        this.items = items;
        this.itemSize = itemSize;
        this.inflater = LayoutInflater.from(this.context);
        this.controller = controller;
    }

    /**
     * Keeps the checkbox and the item's selected flag in step. The checkbox is shown only while
     * the item is selected and is GONE otherwise.
     */
    private void setItemChecked(SelectHolder holder, GifItem gifItem, boolean selected)
    {
        if (selected)
        {
            holder.checkBox.setChecked(true);
            holder.checkBox.setVisibility(View.VISIBLE);
            gifItem.selected = selected;
        } else
        {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            gifItem.selected = selected;
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        SelectHolder holder;
        if (convertView == null)
        {
            view = inflater.inflate(R.layout.main_gif_item, null);
            holder = new SelectHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.grid_item_imageview);
            holder.checkBox = (CheckBox) view.findViewById(R.id.gif_item_check_box);
            holder.rippleView = view.findViewById(R.id.gif_item_view_ripple);
            view.setTag(holder);
        } else
        {
            holder = (SelectHolder) convertView.getTag();
        }
        // With an empty list, getView returns null before any item is read.
        if (items.size() <= 0)
        {
            return null;
        }
        final GifItem gifItem = (GifItem) getItem(position);
        holder.thumbnail.getLayoutParams().width = itemSize;
        holder.thumbnail.getLayoutParams().height = itemSize;
        holder.rippleView.getLayoutParams().width = itemSize;
        holder.rippleView.getLayoutParams().height = itemSize;
        holder.rippleView.setTag(gifItem);
        view.setOnLongClickListener(this);
        view.setOnClickListener(this);
        // Views are recycled, so each bind re-applies the checkbox state from the item's own flag
        // rather than trusting the old cell.
        setItemChecked(holder, gifItem, gifItem.selected);
        if (!AppUtils.requiresRuntimePermissions())
        {
            holder.thumbnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Loads the local file as a 100 x 100 centre-cropped bitmap, with no disk or memory
        // caching, and shows a warning icon if decoding fails.
        Glide.with(context).load(gifItem.filePath).asBitmap().
                diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(100, 100).centerCrop().placeholder(R.drawable.image_placeholder).error(R.drawable.ic_warning).into(holder.thumbnail);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        SelectHolder holder = (SelectHolder) v.getTag();
        GifItem gifItem = (GifItem) holder.rippleView.getTag();
        // While the delete bar is shown, a tap toggles selection instead of opening the preview.
        if (controller.isDeleteBarShown())
        {
            if (!gifItem.selected)
            {
                setItemChecked(holder, gifItem, true);
            } else
            {
                setItemChecked(holder, gifItem, false);
            }
            // When the last selected item is unticked the bar fades out. updateSelectionCount has
            // already refreshed the count label by then.
            if (!controller.updateSelectionCount())
            {
                controller.toggleDeleteBar(false);
            }
        } else
        {
            Rect bound = new Rect();
            v.getGlobalVisibleRect(bound);
            controller.openPreview(gifItem, bound);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // A long press while the bar is already shown does nothing. Returning true consumes the
        // press, so no click is delivered after it.
        if (!controller.isDeleteBarShown())
        {
            SelectHolder holder = (SelectHolder) v.getTag();
            GifItem gifItem = (GifItem) holder.rippleView.getTag();
            setItemChecked(holder, gifItem, true);
            // The bar is faded in first, then the count label is filled in; with one item just
            // selected the label shows 1.
            controller.toggleDeleteBar(true);
            controller.updateSelectionCount();
        }
        return true;
    }

    private static class SelectHolder
    {
        public ImageView thumbnail;
        public CheckBox checkBox;
        public View rippleView;
    }
}
