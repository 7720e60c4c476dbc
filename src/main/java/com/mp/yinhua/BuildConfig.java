package com.mp.yinhua;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
