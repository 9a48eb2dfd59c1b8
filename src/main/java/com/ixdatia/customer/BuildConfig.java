package com.ixdatia.customer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
