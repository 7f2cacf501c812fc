package de.dalmerix.kwnoisemeasuringandroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
