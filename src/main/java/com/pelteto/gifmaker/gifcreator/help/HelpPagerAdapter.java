/*
 * Gives a ViewPager one HelpPageFragment for each entry of the image id array, in array order, so
 * the page count is the array length.
 */
package com.pelteto.gifmaker.gifcreator.help;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class HelpPagerAdapter extends FragmentPagerAdapter{

    private int[] imageIds;

    public HelpPagerAdapter(FragmentManager fm, int[] imageIds) {
        super(fm);
        this.imageIds = imageIds;
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Fragment getItem(int position) {
        HelpPageFragment fragment = new HelpPageFragment();
        Bundle args = new Bundle();
        // The key must match the one HelpPageFragment.onCreate reads back.
        args.putInt("id", imageIds[position]);
        fragment.setArguments(args);
        return fragment;
    }
}
