package com.pelteto.gifmaker.gifcreator.imagepicker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.b.b_2;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.Album;

import java.util.ArrayList;

public class AlbumAdapter extends ListBaseAdapter<Album> {

    public AlbumAdapter(Context context, ArrayList<Album> displayedItems) {
        super(context, displayedItems);
    }

    /**
     * Inflates a new view on every call, so no recycled state can carry over. Selection is only
     * ever switched on.
     */
    @Override
    public View getView(final int position) {
        View view = inflater.inflate(R.layout.grid_view_item_album_select, null);
        ViewHolder holder = new ViewHolder();
        holder.thumbnail = (ImageView) view.findViewById(R.id.album_imageview);
        holder.title = (TextView) view.findViewById(R.id.text_view_album_name);
        //set data
        holder.title.setText(items.get(position).name);
        // The tag carries the position, so a click on the item can be mapped back to its album.
        view.findViewById(R.id.album_item_view).setTag(position);
        if (isSelected(position)) {
            view.findViewById(R.id.album_item_view).setSelected(true);
        }
        // Album covers are requested at a fixed 200 by 200, not at thumbnailSize.
        g_2.b(context).a(items.get(position).coverPath).h().a(b_2.SOURCE).a(200, 200).a().
                a(R.drawable.image_placeholder).a().a(holder.thumbnail);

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
