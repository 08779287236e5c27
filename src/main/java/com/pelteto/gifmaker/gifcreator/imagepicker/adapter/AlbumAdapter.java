/*
 * Builds one album tile for the picker from the Album list held by ListBaseAdapter, using the
 * inflater and context that the base class keeps. Each getView call inflates a fresh layout and
 * does no view recycling. It fills the title, tags the item view with its position and marks the
 * tile selected from Album.selected. It then loads the cover image through Glide.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.Album;

import java.util.ArrayList;

public class AlbumAdapter extends ListBaseAdapter<Album> {

    public AlbumAdapter(Context context, ArrayList<Album> displayedItems) {
        super(context, displayedItems);
    }

    @Override
    public View getView(final int position) {
        View view = inflater.inflate(R.layout.grid_view_item_album_select, null);
        ViewHolder holder = new ViewHolder();
        holder.thumbnail = (ImageView) view.findViewById(R.id.album_imageview);
        holder.title = (TextView) view.findViewById(R.id.text_view_album_name);
        //set data
        holder.title.setText(items.get(position).name);
        // The position tag lets code that later receives this view map it back to an index in
        // items.
        view.findViewById(R.id.album_item_view).setTag(position);
        // The view is freshly inflated on every call and so starts unselected, which is why only
        // the true case needs handling.
        if (isSelected(position)) {
            view.findViewById(R.id.album_item_view).setSelected(true);
        }
        // The cover is decoded as a bitmap, downscaled to 200x200 and center-cropped, with the
        // placeholder shown until loading finishes; SOURCE caches the original data on disk.
        Glide.with(context).load(items.get(position).coverPath).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).override(200, 200).centerCrop().
                placeholder(R.drawable.image_placeholder).centerCrop().into(holder.thumbnail);

        return view;
    }

    @Override
    public boolean isSelected(int position) {
        return getItem(position).selected;
    }

    private static class ViewHolder {
        public TextView title;
        public ImageView thumbnail;
    }
}
