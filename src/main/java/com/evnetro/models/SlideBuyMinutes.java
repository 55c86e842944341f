package com.evnetro.models;

/**
 * One slide of the "why buy minutes" row: drawable, title and description resources.
 */
public class SlideBuyMinutes {

    private int image;
    private int title;
    private int description;

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public int getDescription() {
        return description;
    }

    public void setDescription(int description) {
        this.description = description;
    }
}
