/*
 * Lays out one child view per item of a ListBaseAdapter inside a LinearLayout, rebuilding every
 * child whenever an adapter is attached, and can deselect the album item view inside each child.
 */
package com.pelteto.gifmaker.gifcreator.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.imagepicker.adapter.ListBaseAdapter;

public class AlbumSelectList extends LinearLayout {

    ListBaseAdapter adapter;

    /**
     * Throws away all current children and asks the adapter for a fresh view at each position;
     * does nothing while no adapter is set.
     */
    public void refreshViews() {
        if (adapter != null) {
            this.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                this.addView(adapter.getView(i));
            }
            this.invalidate();
        }
    }

    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            // Children without an album_item_view are skipped.
            if (this.getChildAt(i).findViewById(R.id.album_item_view) != null) {
                this.getChildAt(i).findViewById(R.id.album_item_view).setSelected(false);
            }
        }
    }

    public AlbumSelectList(Context context) {
        super(context);
    }

    public AlbumSelectList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumSelectList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(ListBaseAdapter adapter) {
        this.adapter = adapter;
        refreshViews();
    }
}
