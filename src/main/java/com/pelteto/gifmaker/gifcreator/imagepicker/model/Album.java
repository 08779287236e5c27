/*
 * Data holder for one album: its display name, cover image path, its images and a selection flag
 * that AlbumAdapter.isSelected reads. It starts with an empty list and unselected, and addImage
 * appends without checking for duplicates.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker.model;

import java.util.ArrayList;

public class Album {
    public String name;
    public String coverPath;
    public ArrayList<ImageItem> images;
    public boolean selected;

    public Album(String name, String coverPath) {
        this.name = name;
        this.coverPath = coverPath;
        this.images = new ArrayList<>();
        this.selected = false;
    }

    public ArrayList<ImageItem> getImages() {
        return images;
    }

    public void addImage(ImageItem image) {
        images.add(image);
    }
}
