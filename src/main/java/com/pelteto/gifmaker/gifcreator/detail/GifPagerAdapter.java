/*
 * Feeds GifItems to a ViewPager as GifDetailFragment pages, each made fresh and bound to the item
 * at its position. setItems keeps the caller's list itself, so changes the caller makes show up
 * after notifyDataSetChanged.
 */
package com.pelteto.gifmaker.gifcreator.detail;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelteto.gifmaker.gifcreator.model.GifItem;

import java.util.ArrayList;

public class GifPagerAdapter extends FragmentStatePagerAdapter {

	private Context context;
	private ArrayList<GifItem> items = new ArrayList<GifItem>();
	public GifPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Fragment getItem(int position) {
		GifDetailFragment f = new GifDetailFragment();
		f.bind(this.context, items.get(position));
		return f;
	}

	public void setItems(ArrayList<GifItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page on each data change, so deletes and
		// list swaps show at once.
		return POSITION_NONE;
	}
}
