package com.pelteto.gifmaker.gifcreator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView that measures itself to its full content height rather than a bounded one.
 */
public class ExpandableHeightGridView extends GridView {

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest AT_MOST height so the grid reports its full content height
        int heightSpec = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
        // Storing the measured height in the layout params fixes the grid to its content height on
        // later layouts. This needs the view to already have layout params from a parent.
        ViewGroup.LayoutParams params = getLayoutParams();
        // Change the height of the GridView to match the content height
        params.height = getMeasuredHeight();
    }
}
