/*
 * Supplies the seven bottom-bar pages to the ViewPager by position, in the same order as
 * BottomTabsController adds its tabs.
 */
package com.pelteto.gifmaker.gifcreator.editor;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class EditorPagerAdapter extends FragmentPagerAdapter {

    public EditorPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        switch (i) {
            case 0:
                fragment = new PlayFragment();
                break;
            case 1:
                fragment = new SpeedFragment();
                break;
            case 2:
                fragment = new EffectsFragment();
                break;
            case 3:
                fragment = new FrameFragment();
                break;
            case 4:
                fragment = new LabelFragment();
                break;
            case 5:
                fragment = new StickerFragment();
                break;
            case 6:
                fragment = new AddImageFragment();
                break;
            default:
                fragment = new Fragment();
                break;

        }
        return fragment;
    }


    @Override
    public int getCount() {
        // This must match the seven tabs BottomTabsController adds, because a tab's position is
        // the page index.
        return 7;
    }
}
