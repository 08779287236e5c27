/*
 * Builds the main screen's tab pages by position: 0 gets a DateGifsFragment, 1 a
 * GiphySearchFragment, and any other position a GroupedGifsFragment. The number of tabs is the
 * count given to the constructor.
 */
package com.pelteto.gifmaker.gifcreator.main;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelteto.gifmaker.gifcreator.fragment.DateGifsFragment;
import com.pelteto.gifmaker.gifcreator.fragment.GiphySearchFragment;
import com.pelteto.gifmaker.gifcreator.fragment.GroupedGifsFragment;

public class GifTabAdapter extends FragmentPagerAdapter {

    int tabCount;

    public GifTabAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result  = null;
        switch (position) {
            case 0:
                result = new DateGifsFragment();
                break;
            case 1:
                result = new GiphySearchFragment();
                break;

            // With tabCount 3, position 2 ends up here. A larger count adds more
            // GroupedGifsFragment pages.
            default:
                result = new GroupedGifsFragment();
                break;
        }

        return result;
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
