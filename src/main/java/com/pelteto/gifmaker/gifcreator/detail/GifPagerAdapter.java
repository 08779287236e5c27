package com.pelteto.gifmaker.gifcreator.detail;

import android.content.Context;
import android.support.v4.b.aa;
import android.support.v4.b.q;
import android.support.v4.b.v;

import com.pelteto.gifmaker.gifcreator.model.GifItem;

import java.util.ArrayList;

/**
 * Builds one GifDetailFragment per item and binds it before its view is created.
 */
public class GifPagerAdapter extends aa {

	private Context context;
	private ArrayList<GifItem> items = new ArrayList<GifItem>();
	public GifPagerAdapter(v fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int b() {
		return items.size();
	}

	@Override
	public q a(int position) {
		GifDetailFragment f = new GifDetailFragment();
		f.bind(this.context, items.get(position));
		return f;
	}

	public void setItems(ArrayList<GifItem> items) {
		// Keeps the caller's list itself, so removals made through DetailController's items show
		// up here.
		this.items = items;
		c();
	}

	@Override
	public int a(Object object) {
		return -2; // PagerAdapter.POSITION_NONE
	}
}
