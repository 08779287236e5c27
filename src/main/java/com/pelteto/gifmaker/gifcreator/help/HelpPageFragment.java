package com.pelteto.gifmaker.gifcreator.help;

import android.os.Bundle;
import android.support.v4.b.q;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.b.b_2;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

public class HelpPageFragment extends q {

    /**
     * 0 means no image was passed, and the page then has no view.
     */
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
        // Without an image id there is nothing to show, so no view is created.
        if(imageResId == 0) return null;
        View rootView = inflater.inflate(R.layout.help_popup_fragment, null);
        imageView = (ImageView) rootView.findViewById(R.id.help_image_view);

        g_2.b(getContext()).a(Integer.valueOf(imageResId))
                .h()
                .a(b_2.NONE).a(true).a(imageView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // imageView stays null when onCreateView returned early, so cleanup runs only for pages
        // that built a view.
        if(imageView != null) {
            g_2.a(imageView);
            AppUtils.clearImageDrawable(imageView);
        }

        super.onDestroyView();
    }
}
