/*
 * Holds one frame: the path of its pixel file on disk, a small thumbnail and its delay. release
 * recycles the thumbnail, deletes the file and nulls both fields, so a second call does nothing.
 */
package com.pelteto.gifmaker.gifcreator.frames;

import android.graphics.Bitmap;

import java.io.File;

public class FrameEntry {
    public String path;
    public Bitmap thumbnail;
    public int delay;

    public FrameEntry(String _path, int _delay, Bitmap _thumb){
        path = _path;
        delay = _delay;
        thumbnail = _thumb;
    }
    public void release(){
        if(thumbnail != null && !thumbnail.isRecycled()){
            thumbnail.recycle();
        }
        thumbnail = null;
        if(path != null){
            new File(path).delete();
        }
        path = null;
    }
}
