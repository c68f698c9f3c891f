package cn.norvorio.kaxiaobiao;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.norvorio.kaxiaobiao";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 149;
  public static final String VERSION_NAME = "1.0.49";
  public static final String UTSVersion = "39353738324630";
  public static final String OAK = "YOUR_OAK";
}
