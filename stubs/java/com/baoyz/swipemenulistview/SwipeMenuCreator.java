/*
 * Stand-in for the SwipeMenuListView library, which no reachable registry serves: fills the menu
 * of a row.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
