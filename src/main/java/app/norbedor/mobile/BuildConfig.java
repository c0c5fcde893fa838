package app.norbedor.mobile;

/** Minimal generated-compatible build constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "app.norbedor.mobile";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String DEFAULT_PRODUCTION_ORIGIN = "https://messenger.example/";
    public static final String PHYSICAL_APP_ORIGIN = "";
    public static final String PHYSICAL_TLS_CA_SHA256 = "";
    public static final boolean PRODUCTION_PROFILE = false;
    public static final boolean PHYSICAL_PROFILE = false;
    public static final String NORBEDOR_URL = "https://messenger.example/";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0-mvp-debug";
}
