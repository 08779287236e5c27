/*
 * A fragment showing one page of stickers. It reads the page number and sticker type from its
 * arguments, sizes a grid so each column is about 60 dp wide, and fills the grid with a
 * StickerAdapter. Cell image drawables are cleared through AppUtils when a cell goes to the scrap
 * heap and again when the view is destroyed.
 */
package com.pelteto.gifmaker.gifcreator.view.sticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

public class StickerPageFragment extends Fragment implements View.OnClickListener {

	private int pagePosition;
	private int stickerType;
	private GridView gridView;
	private int itemWidth;
	private int columnCount;

	/**
	 * Both divisions truncate: 1080 px at density 3 is 360 dp, which gives 6 columns of 180 px.
	 */
	private void calculateLayout() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		columnCount = (int) (metrics.widthPixels / density / 60);
		itemWidth = metrics.widthPixels / columnCount;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments, pagePosition and stickerType stay 0, a pair selectStickerSet doesn't
		// match.
		if (args != null) {
			pagePosition = args.getInt("page_position");
			stickerType = args.getInt("type_sticker");
		}

		calculateLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.grid_view_layout, container,
				false);

		gridView = (GridView) rootView.findViewById(R.id.grid_view);

		StickerAdapter adapter = new StickerAdapter(this.getContext(),
				pagePosition, stickerType, itemWidth);

		gridView.setNumColumns(columnCount);
		gridView.setAdapter(adapter);
		// Clears a cell's drawable when the grid moves that cell off screen for reuse; getView
		// sets a new image when the cell is bound again.
		gridView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				if (null != view) {
					AppUtils.clearImageDrawable((ImageView) view
							.findViewById(R.id.image_view_sticker));
				}

			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (gridView != null) {
			int count = gridView.getCount();
			for (int i = 0; i < count; i++) {
				View view = gridView.getChildAt(i);
				if (view != null) {
					AppUtils.clearImageDrawable((ImageView) view
							.findViewById(R.id.image_view_sticker));
				}
			}
		}
	}

}
