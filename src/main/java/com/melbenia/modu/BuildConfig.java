package com.melbenia.modu;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.melbenia.modu";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = true;
    public static final long VERSION_CODE = 1L;
    public static final String VERSION_NAME = "1.0";
}
