/*
 * A grid adapter that shows one sticker set as square image cells of a fixed size. The constructor
 * calls selectStickerSet once to pick the name array from the sticker type and category. getView
 * resolves each name to a raw resource ID by name lookup, shows it, and tags the image view with
 * the name.
 */
package com.pelteto.gifmaker.gifcreator.view.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;

public class StickerAdapter extends BaseAdapter {

	private Context context;
	protected LayoutInflater inflater;
	private String[] stickerNames;
	private int category;
	private int stickerType;
	/**
	 * Side length in pixels applied to each cell's ImageView.
	 */
	private int itemSize;

	public StickerAdapter(Context context, int category, int stickerType,
			int width) {
		this.context = context;
		this.category = category;
		this.stickerType = stickerType;
		this.itemSize = width;
		inflater = LayoutInflater.from(this.context);
		selectStickerSet();
	}

	/**
	 * Looks up the resource by name under the raw type of this package; getIdentifier returns 0
	 * when no resource has that name.
	 */
	public int getResourceId(String name) {
		return this.context.getResources().getIdentifier(name, "raw",
				this.context.getPackageName());
	}

	// stickerType 1: static stickers, 2: gif stickers; category is the page (1..3)
	public void selectStickerSet() {
		switch (stickerType) {
		case 1:
			switch (category) {
			case 1:
				this.stickerNames = StickerResources.StaticStickerNames.wowStickers;
				break;
			case 2:
				this.stickerNames = StickerResources.StaticStickerNames.speechBubbleStickers;
				break;
			case 3:
				this.stickerNames = StickerResources.StaticStickerNames.faceStickers;
			default:
				break;
			}
			break;
		case 2:
			switch (category) {
			case 1:
				this.stickerNames = StickerResources.GifStickerNames.catGirlGifs;
				break;
			case 2:
				this.stickerNames = StickerResources.GifStickerNames.girlGifs;
				break;
			case 3:
				this.stickerNames = StickerResources.GifStickerNames.funnyCatGifs;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public int getCount() {
		return stickerNames.length;
	}

	@Override
	public Object getItem(int position) {
		return stickerNames[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// A holder is created only when a new cell is inflated; recycled cells get theirs back
		// from the view tag, which avoids a second findViewById.
		if (view == null) {
			view = inflater.inflate(R.layout.sticker_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view
					.findViewById(R.id.image_view_sticker);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Resets the square size on every bind, for both new and recycled cells.
		holder.imageView.getLayoutParams().width = itemSize;
		holder.imageView.getLayoutParams().height = itemSize;
		holder.imageView
				.setImageResource(this.getResourceId(stickerNames[position]));
		// The name stays on the image view, so whoever handles the cell can read which sticker it
		// shows.
		holder.imageView.setTag(stickerNames[position]);
		return view;
	}

	private static class ViewHolder {
		public ImageView imageView;
	}

}
