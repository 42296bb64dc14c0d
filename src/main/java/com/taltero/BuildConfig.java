package com.taltero;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.ewe";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ewe";
    public static final int VERSION_CODE = 109;
    public static final String VERSION_NAME = "1.0.0-local";
    public static final String BASE_URL = "https://api.vendor.example/";
    public static final String BASE_AUTH_URL = "https://api.vendor.example/auth/";
    public static final String PRODUCT_URL = "http://www.product.example/";
}
