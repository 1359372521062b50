package it.privodex;

public final class BuildConfig {
  public static final String name = "BETSHOP";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.3";

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.betshop.skin";
  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "betshop";
  public static final String appsFlyerKey = "";
  public static final String baseUrl = "https://betshop.example/platform/api/v1/";
  public static final String baseUrlApps2Push = "";
  public static final String baseUrlBiometry = "";
  public static final boolean isAppsFlyerEnable = false;
  public static final boolean isBiometryEnabled = false;
  public static final boolean isOptimovePushEnabled = false;
  public static final boolean isPushEnable = false;
  public static final String key = "";
  public static final String OPTIMOVE_CREDENTIALS = "";
  public static final String OPTIMOVE_MOBILE_CREDENTIALS = "";
  public static final String printerSupport = "false";
}
