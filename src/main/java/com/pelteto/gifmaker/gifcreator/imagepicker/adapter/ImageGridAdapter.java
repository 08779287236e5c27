/*
 * Backs a recycling grid of ImageItem thumbnails. getView reuses convertView through an
 * ImageViewHolder stored as its tag. On every bind it sizes the thumbnail and overlay cells to
 * itemSize and shows selection as a half-transparent overlay plus a check drawable set as the
 * FrameLayout foreground. Thumbnails load through Glide at a small decode size. itemSize is 0
 * until setItemSize runs, so cells bound before that call get zero width and height.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.ImageItem;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    protected ArrayList<ImageItem> images;
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Cell edge in pixels, applied to both the thumbnail and the overlay; 0 until setItemSize is
     * called.
     */
    protected int itemSize;
    /**
     * Glide decode size, kept separate from the on-screen cell size so that the bitmaps stay
     * small.
     */
    private int thumbnailSize;

    public ImageGridAdapter(Context context, ArrayList<ImageItem> images) {
        this.images = images;
        this.context = context;
        inflater = LayoutInflater.from(context);
        // AppUtils.maxSize minus 300, capped at 100. For example, maxSize 1080 gives 780, which is
        // capped to 100, while maxSize 350 gives 50.
        thumbnailSize = AppUtils.maxSize - 300;
        if (thumbnailSize > 100) {
            thumbnailSize = 100;
        }
    }

    public ImageItem getImage(int position) {
        return images.get(position);
    }

    /**
     * Drops both references. Any later getCount or getView call throws NullPointerException, so
     * call this only once the grid no longer uses the adapter.
     */
    public void clear() {
        images = null;
        context = null;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        // Inflate only when no recycled view is supplied; otherwise reuse the holder saved in the
        // tag and skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_image_select, null);
            holder = new ImageViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.grid_item_imageview);
            holder.overlay = convertView.findViewById(R.id.view_alpha);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        // The sizes are written on every bind, not only on inflation, so a later setItemSize also
        // reaches recycled cells.
        holder.thumbnail.getLayoutParams().width = itemSize;
        holder.thumbnail.getLayoutParams().height = itemSize;
        holder.overlay.getLayoutParams().width = itemSize;
        holder.overlay.getLayoutParams().height = itemSize;
        convertView.setTag(holder);

        // Both branches set alpha and foreground so a recycled cell never keeps the previous
        // item's check mark; the cast requires the layout root to be a FrameLayout.
        if (images.get(position).selected) {
            holder.overlay.setAlpha(0.5f);
            ((FrameLayout) convertView).setForeground(context.getResources().getDrawable(R.drawable.ic_done_white));
        } else {
            holder.overlay.setAlpha(0f);
            ((FrameLayout) convertView).setForeground(null);
        }

        // The error drawable replaces the thumbnail when the path cannot be decoded.
        Glide.with(context).load(images.get(position).path).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).override(thumbnailSize, thumbnailSize).centerCrop().
                placeholder(R.drawable.image_placeholder).error(R.drawable.ic_warning).into(holder.thumbnail);
        return convertView;
    }

    private static class ImageViewHolder {
        public ImageView thumbnail;
        public View overlay;
    }
}
