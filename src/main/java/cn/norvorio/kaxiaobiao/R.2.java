package cn.norvorio.kaxiaobiao;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int icon = 2131165403;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131623964;
  }
  public static final class style {
    private style() {}
    public static int DCloudActivityTheme = 2131689636;
    public static int DCloudTranslucentTheme = 2131689639;
  }
}
