package com.fensavo.TravelHawaiiAppFree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
