package net.caldator.phonesender;

public final class BuildConfig {
  public static final String APPLICATION_ID = "kr.messageflow.sender";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "messageflow";
  public static final String DEFAULT_CORE_URL = "https://backend.example";
  public static final String DOWNLOAD_URL = "https://app.example/download";
  public static final String LEGAL_PRIVACY_URL = "https://app.example/legal/privacy";
  public static final String LEGAL_TERMS_URL = "https://app.example/legal/terms";
  public static final boolean IS_INTL = true;
  public static final String RELEASE_MARKET = "INTL";
  // Comma-separated list of sibling package names.
  public static final String SIBLING_PACKAGES = "net.caldator.phonesender,kr.messageflow.sender,kr.kcsports.sms";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 449;
  public static final String VERSION_NAME = "1.0.1.449";
}
