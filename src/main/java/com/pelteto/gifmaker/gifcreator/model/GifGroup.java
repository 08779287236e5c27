/*
 * Holds a display label, a key and a growing list of GifItems shown as one labelled grid;
 * removeGif ignores items not in the list.
 */
package com.pelteto.gifmaker.gifcreator.model;

import java.util.ArrayList;

public class GifGroup {

    public ArrayList<GifItem> gifs;
    public String label;
    public String key;

    public GifGroup(String label, String key){
        this.label = label;
        this.key = key;
        gifs = new ArrayList<>();
    }

    public ArrayList<GifItem> getGifs(){
        return this.gifs;
    }

    public void addGif(GifItem item){
        gifs.add(item);
    }

    public void removeGif(GifItem item){
        if (gifs.contains(item)){
            gifs.remove(item);
        }
    }
}
