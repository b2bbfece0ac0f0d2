package com.kt.smarttt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
