/*
 * Stand-in for the SwipeMenuListView library, which no reachable registry serves: the items of
 * one row's swipe menu, filled by a SwipeMenuCreator.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
