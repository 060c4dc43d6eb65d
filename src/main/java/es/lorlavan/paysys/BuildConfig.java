package es.lorlavan.paysys;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "es.lorlavan.paysys";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "paygold";
    public static final String BUILD_TIME = "20250218";
}
