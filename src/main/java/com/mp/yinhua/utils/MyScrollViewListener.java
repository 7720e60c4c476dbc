package com.mp.yinhua.utils;

public interface MyScrollViewListener {

    void onScrollChanged(MyScrollView scrollView, int y, int oldy,
                         int abc, int bcd);

}
