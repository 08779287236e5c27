/*
 * Renders one row per chosen image on top of ListBaseAdapter. Every getView inflates a new row,
 * attaches the ImageItem to the remove button as its tag and loads a small thumbnail with Glide.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.ImageItem;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import java.util.ArrayList;

public class SelectedListAdapter extends ListBaseAdapter<ImageItem> {
    /**
     * The initializer runs after super(...) returns and before the constructor body caps the
     * value, so maxSize 1080 gives 780 here and then 100.
     */
    private int thumbnailSize = AppUtils.maxSize - 300;

    public SelectedListAdapter(Context context, ArrayList<ImageItem> items) {
        super(context, items);
        if (thumbnailSize > 100) {
            thumbnailSize = 100;
        }
    }

    @Override
    public View getView(final int position) {
        View view = inflater.inflate(R.layout.listview_selected_item, null);
        ImageView imageView = view.findViewById(R.id.select_image_view);
        // The tag holds the item itself rather than its position, so whoever reads it from the
        // button gets the object directly, independent of its index.
        view.findViewById(R.id.btn_remove_select_item).setTag(getItem(position));
        Glide.with(context).load(items.get(position).path).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).override(thumbnailSize, thumbnailSize).centerCrop().
                placeholder(R.drawable.image_placeholder).error(R.drawable.ic_warning).into(imageView);
        return view;
    }
}
