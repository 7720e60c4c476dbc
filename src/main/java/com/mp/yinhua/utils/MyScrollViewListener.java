/*
 * Callback that receives a MyScrollView with its new and previous x and y scroll offsets.
 */
package com.mp.yinhua.utils;

public interface MyScrollViewListener {

    void onScrollChanged(MyScrollView scrollView, int x, int y,
                         int oldx, int oldy);

}
