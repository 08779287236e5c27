package com.pelteto.gifmaker.gifcreator.help;

import android.os.Bundle;
import android.support.v4.b.aa;
import android.support.v4.b.q;
import android.support.v4.b.v;

/**
 * One page per image resource id. The array order is the page order.
 */
public class HelpPagerAdapter extends aa{

    private int[] imageIds;

    public HelpPagerAdapter(v fm, int[] imageIds) {
        super(fm);
        this.imageIds = imageIds;
    }

    @Override
    public int b() {
        // The page count equals the number of images.
        return imageIds.length;
    }

    @Override
    public q a(int position) {
        // The image id goes under "id", the key HelpPageFragment reads in onCreate.
        HelpPageFragment fragment = new HelpPageFragment();
        Bundle args = new Bundle();
        args.putInt("id", imageIds[position]);
        fragment.setArguments(args);
        return fragment;
    }
}
