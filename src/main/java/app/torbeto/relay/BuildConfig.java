package app.torbeto.relay;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.torbeto.relay";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String DEFAULT_HOST = "home-hub.example";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "0.85";
}
