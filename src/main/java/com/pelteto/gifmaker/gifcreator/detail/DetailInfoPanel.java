/*
 * Shows details of one GIF file in a panel that is found inside the hosting Activity's layout, so
 * the Context passed in must be an Activity whose layout is already set. showFile stores the file,
 * fills each text with the name, size in megabytes, resolution and frame count read by decoding
 * the file as a GifDrawable, parent folder and last-modified date. It then makes the panel visible
 * and fades its rows in one after another. The size, dimension and date helpers all read the file
 * field that showFile sets, so they show nothing useful before it runs. hide and isShown only
 * switch and read the panel's visibility.
 */
package com.pelteto.gifmaker.gifcreator.detail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import pl.droidsonroids.gif.GifDrawable;

public class DetailInfoPanel {
    private Context context;
    private View detailLayout;
    private CustomTextView sizeText, resolutionText, frameCountText, pathText, dateText, titleText;
    private File file;
    private View[] rows;
    public DetailInfoPanel(Context context){
        this.context = context;
        bindViews();
    }
    public void bindViews(){
        detailLayout = ((Activity) context).findViewById(R.id.main_detail_more_info_gif_layout);
        titleText = (CustomTextView)detailLayout.findViewById(R.id.more_detail_title);
        sizeText = (CustomTextView)detailLayout.findViewById(R.id.more_detail_size);
        resolutionText = (CustomTextView)detailLayout.findViewById(R.id.more_detail_resolution);
        frameCountText = (CustomTextView)detailLayout.findViewById(R.id.more_detail_number_of_frame);
        pathText= (CustomTextView)detailLayout.findViewById(R.id.more_detail_path);
        dateText = (CustomTextView)detailLayout.findViewById(R.id.more_detail_date);
        // Each row is the parent view of its text, so a fade covers whatever that parent holds
        // alongside the value, such as a label.
        rows = new View[]{
                ((View)titleText.getParent()),
                ((View)sizeText.getParent()),
                ((View)resolutionText.getParent()),
                ((View)frameCountText.getParent()),
                ((View)pathText.getParent()),
                ((View)dateText.getParent())
        };
    }

    /**
     * A null path returns at once and leaves the panel as it was. The file field is assigned first
     * because formatSize, readGifDimensions and formatDate all read it.
     */
    public void showFile(String path){
        if(path != null){
            file = new File(path);
            titleText.setText(file.getName());
            sizeText.setText(formatSize());
            readGifDimensions();
            pathText.setText(file.getParent());
            dateText.setText(formatDate());
            detailLayout.setVisibility(View.VISIBLE);
            animateRows();
        }
    }

    public void hide(){
        detailLayout.setVisibility(View.GONE);
    }

    /**
     * Every row is made fully transparent first, then row i starts its fade after 50*i ms. With
     * six rows the last one starts at 250 ms and is fully shown at 500 ms.
     */
    public void animateRows(){
        for (View r: rows) {
            r.setAlpha(0);
        }
        for(int i = 0; i < rows.length ; i ++){
            final int finalI = i;
            rows[i].postDelayed(new Runnable() {
                @Override
                public void run() {
                    // clearAnimation drops a fade still pending from an earlier showFile. The view
                    // alpha is set back to 1 so that only the AlphaAnimation controls visibility,
                    // and fillAfter keeps the row at full opacity once it ends.
                    rows[finalI].clearAnimation();
                    rows[finalI].setAlpha(1);
                    AlphaAnimation anim = new AlphaAnimation(0,1);
                    anim.setDuration(250);
                    anim.setFillAfter(true);
                    rows[finalI].setAnimation(anim);
                }
            }, 50*i);
        }
    }

    public boolean isShown(){
        return detailLayout.getVisibility() == View.VISIBLE;
    }

    public String formatSize(){
        // Divides the byte length by 1,048,576. For example, 3,145,728 bytes gives "3.00MB".
        // String.format uses the default locale, so the decimal mark can be a comma.
        return file != null ? String.format("%.2fMB", file.length() / (1024 * 1024f)) : "";
    }

    /**
     * Decoding the file gives the intrinsic size and the frame count, for example "320x240" and
     * "12". recycle then frees the decoded GIF.
     */
    public void readGifDimensions(){
        if(file != null){
            GifDrawable gif = null;
            try {
                gif = new GifDrawable(file);
                int width = gif.getIntrinsicWidth();
                int height = gif.getIntrinsicHeight();
                resolutionText.setText(width+"x"+height);
                frameCountText.setText(""+gif.getNumberOfFrames());
                gif.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                // Not a readable GIF: nothing of an earlier file stays on show.
                resolutionText.setText("");
                frameCountText.setText("");
            }
        }
    }

    public String formatDate(){
        String result = "";
        if(file != null){
            // File.lastModified returns 0 for a missing file, which shows as the epoch date in
            // Date.toString's default format.
            Date d = new Date(file.lastModified());
            result = d.toString();
        }
        return result;
    }
}
