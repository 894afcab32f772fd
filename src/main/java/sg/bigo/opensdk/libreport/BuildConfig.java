package sg.bigo.opensdk.libreport;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "sg.bigo.opensdk.libreport";
  public static final String BUILD_TYPE = "release";
}
