/*
 * Shows one help image as a pager page. onCreate reads a raw resource id from the "id" argument.
 * onCreateView loads that id with Glide into the layout's image view, with both disk and memory
 * caching turned off. onDestroyView cancels the load and drops the drawable before the view goes.
 */
package com.pelteto.gifmaker.gifcreator.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

public class HelpPageFragment extends Fragment {

    private int imageResId = 0;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            imageResId = getArguments().getInt("id", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no argument, or an id of 0, no view is created and the page stays blank.
        if(imageResId == 0) return null;
        View rootView = inflater.inflate(R.layout.help_popup_fragment, null);
        imageView = (ImageView) rootView.findViewById(R.id.help_image_view);

        Glide.with(getContext()).load(Integer.valueOf(imageResId))
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // imageView is null when onCreateView returned early, so there is nothing to clear.
        if(imageView != null) {
            Glide.clear(imageView);
            AppUtils.clearImageDrawable(imageView);
        }

        super.onDestroyView();
    }
}
