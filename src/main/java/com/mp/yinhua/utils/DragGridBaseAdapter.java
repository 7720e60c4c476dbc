/*
 * Contract for an adapter that can move an item between positions and hide one position.
 */
package com.mp.yinhua.utils;

public interface DragGridBaseAdapter {
    public void reorderItems(int oldPosition, int newPosition);

    public void setHideItem(int hidePosition);
}
