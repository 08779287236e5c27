/*
 * Feeds a RecyclerView with one row per entry of EffectCatalog.supportedEffectIds. Each row shows
 * the effect's name, a thumbnail that Glide loads from the resource id at the same index of
 * supportedThumbnailIds, and a check mark. Only the row whose position equals selectedPosition
 * shows the check. setSelectedPosition just stores the value, so the check moves only when rows
 * are next bound.
 */
package com.pelteto.gifmaker.gifcreator.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.effect.EffectCatalog;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

/**
 * RecyclerView adapter that lists the available effects
 *
 */
public class EffectAdapter extends RecyclerView.Adapter {
    /**
     * Starts at 0 by Java default, so the first effect is checked until setSelectedPosition is
     * called.
     */
    public int selectedPosition;
    public Context context;

    public EffectAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Row count comes from supportedEffectIds.
        return EffectCatalog.supportedEffectIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEffectViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever builds EffectViewHolder instances.
        bindItem((EffectViewHolder)viewHolder, position);
    }

    public void bindItem(EffectViewHolder viewHolder, int position) {
        // The same position indexes both catalog arrays, so supportedThumbnailIds must be at least
        // as long as supportedEffectIds, or binding this row throws
        // ArrayIndexOutOfBoundsException.
        int effectId = EffectCatalog.supportedEffectIds[position];
        viewHolder.bind(effectId);
        // supportedThumbnailIds is paired with supportedEffectIds by position.
        Glide.with(context).load(Integer.valueOf(EffectCatalog.supportedThumbnailIds[position]))
                .into(viewHolder.thumbnailView);

        // Both branches are needed because holders are recycled; a holder that showed the check
        // for an earlier position would otherwise keep it visible.
        if (position == this.selectedPosition) {
            viewHolder.setChecked(true);
        } else {
            viewHolder.setChecked(false);
        }
    }

    public EffectViewHolder createEffectViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.effect_item, parent, false);
        return new EffectViewHolder(view);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public static class EffectViewHolder extends RecyclerView.ViewHolder {
        private View contentView;
        private ImageView thumbnailView;
        private View checkView;
        private CustomTextView nameView;
        private int effectId;

        public EffectViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.effect_content_item);
            thumbnailView = (ImageView)itemView.findViewById(R.id.effect_thumbnail);
            checkView = itemView.findViewById(R.id.effect_check);
            nameView = (CustomTextView)itemView.findViewById(R.id.effect_name);
        }

        public void setChecked(boolean checked) {
            checkView.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        public void bind(int effectId) {
            this.effectId = effectId;
            // The effect id becomes the content view's view id, so it can be read back from that
            // view with getId().
            contentView.setId(effectId);
            nameView.setText(EffectCatalog.getEffectName(effectId));
        }
    }
}
