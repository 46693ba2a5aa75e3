/*
 * Stand-in for the SwipeMenuListView library, which no reachable registry serves: one button of a
 * row's swipe menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Holds one swipe menu button's title, its size and colour, width and background, the background
 * resolved from a resource id through the constructor's context.
 */
public class SwipeMenuItem {

    private final Context context;
    private String title;
    private int titleSize = 16;
    private int titleColor = Color.BLACK;
    private Drawable background;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public Drawable getBackground() {
        return background;
    }

    /** A drawable or colour resource. */
    public void setBackground(int resId) {
        this.background = ContextCompat.getDrawable(context, resId);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
