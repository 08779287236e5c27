/*
 * A pager adapter that builds one StickerPageFragment per page. It passes the page number, counted
 * from 1, and the sticker type in the fragment's arguments bundle.
 */
package com.pelteto.gifmaker.gifcreator.view.sticker;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class StickerPagerAdapter extends FragmentPagerAdapter {

	int pageCount;
	int stickerType;

	public StickerPagerAdapter(FragmentManager fm, int pageCount, int type) {
		super(fm);
		this.pageCount = pageCount;
		stickerType = type;
	}

	// creates the page fragment for the given position
	@Override
	public Fragment getItem(int position) {
		StickerPageFragment fragment = new StickerPageFragment();
		Bundle args = new Bundle();
		// StickerAdapter numbers its categories from 1, so pager position 0 shows category 1.
		args.putInt("page_position", position + 1);
		args.putInt("type_sticker", stickerType);
		fragment.setArguments(args);
		return fragment;
	}

	// number of pages
	@Override
	public int getCount() {
		return this.pageCount;
	}

}
