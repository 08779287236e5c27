/*
 * Backs a grid of read-only GIF thumbnails. Each cell is sized to a fixed square, shows the item's
 * still image through Glide, and opens the controller's preview when tapped. Cell views are
 * recycled with a holder kept in the view's tag. The bound item is kept in the ripple view's tag,
 * so the click handler can recover both from the clicked cell.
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

public class GridAdapter extends BaseAdapter implements View.OnClickListener
{
    protected LayoutInflater inflater;
    private ArrayList<GifItem> items;
    private Context context;
    private MainGifController controller;
    /**
     * Side length in pixels given to both the thumbnail and the ripple view, which keeps every
     * cell square.
     */
    private int itemSize;

    public GridAdapter(Context context, ArrayList<GifItem> items, int itemSize, MainGifController controller)
    {
        this.context = context;
        this.items = items;
        this.itemSize = itemSize;
        this.inflater = LayoutInflater.from(this.context);
        this.controller = controller;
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
        // Every position reports id 0, so items have no stable ids.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        GridHolder holder;
        // A new cell is inflated only when no recycled view is offered. Its checkbox is hidden,
        // since this grid has no selection.
        if (convertView == null)
        {
            view = this.inflater.inflate(R.layout.main_gif_item, null);
            holder = new GridHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.grid_item_imageview);
            holder.checkBox = (CheckBox) view.findViewById(R.id.gif_item_check_box);
            holder.rippleView = view.findViewById(R.id.gif_item_view_ripple);
            holder.checkBox.setVisibility(View.GONE);
            view.setTag(holder);
        } else
        {
            holder = (GridHolder) convertView.getTag();
        }
        if (position < getCount())
        {
            GifItem gifItem = (GifItem) getItem(position);
            holder.thumbnail.getLayoutParams().width = itemSize;
            holder.thumbnail.getLayoutParams().height = itemSize;
            holder.rippleView.getLayoutParams().width = itemSize;
            holder.rippleView.getLayoutParams().height = itemSize;
            holder.rippleView.setTag(gifItem);
            // The listener goes on the cell root, whose tag is the holder that onClick reads back.
            view.setOnClickListener(this);
            // The software layer is set only on this branch and never reset, so a recycled cell
            // keeps whatever layer type it already has.
            if (!AppUtils.requiresRuntimePermissions())
            {
                holder.thumbnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Integer.MIN_VALUE keeps the original image size
            Glide.with(context).load(gifItem.stillUrl).asBitmap().
                    diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(true).override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .placeholder(R.drawable.image_placeholder).into(holder.thumbnail);
        }
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // The clicked view is the cell root, so its tag is the holder. The cell's visible bounds
        // in screen coordinates are passed to openPreview with the item.
        GridHolder holder = (GridHolder) v.getTag();
        GifItem gifItem = (GifItem) holder.rippleView.getTag();
        Rect bound = new Rect();
        v.getGlobalVisibleRect(bound);
        controller.openPreview(gifItem, bound);
    }

    private static class GridHolder
    {
        public ImageView thumbnail;
        public CheckBox checkBox;
        public View rippleView;
    }
}
