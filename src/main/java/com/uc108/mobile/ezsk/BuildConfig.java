package com.uc108.mobile.ezsk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
