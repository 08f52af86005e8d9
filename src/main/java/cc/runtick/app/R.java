package cc.runtick.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040006;

    public static int ic_launcher_foreground = 0x7f040007;

    public static int runtick_brand_icon = 0x7f040015;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class raw {
    public static int gun = 0x7f090000;

    public static int on_your_marks = 0x7f090001;

    public static int set = 0x7f090002;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_RunTick = 0x7f0b000a;

    private style() {}
  }
}
