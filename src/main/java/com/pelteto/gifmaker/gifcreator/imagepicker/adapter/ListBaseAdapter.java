/*
 * Minimal generic base that holds the item list, context and inflater shared by the picker list
 * adapters. It is not an Android Adapter: callers ask for getCount and for getView(position) per
 * row. getView returns null and isSelected returns false unless a subclass overrides them. clear()
 * nulls the list and context, so any later call throws.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

public class ListBaseAdapter<T> {
    protected ArrayList<T> items;
    protected Context context;
    protected LayoutInflater inflater;

    public ListBaseAdapter(Context context, ArrayList<T> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns null here, so callers must use a subclass that inflates a real row.
     */
    public View getView(int position) {
        //To be override in inheritance class
        return null;
    }

    public void clear() {
        items = null;
        context = null;
    }

    public boolean isSelected(int position) {
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
     */
    public T getItem(int position) {
        return items.get(position);
    }
}
