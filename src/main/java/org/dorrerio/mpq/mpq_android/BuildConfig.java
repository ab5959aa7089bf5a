package org.dorrerio.mpq.mpq_android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
