package cc.welbetix.xpnanny;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int black = 0x7f050021;
    public static int night_accent = 0x7f0502d0;
    public static int night_black = 0x7f0502d1;
    public static int night_popup = 0x7f0502d2;
    public static int xpnanny_launcher_background = 0x7f0502eb;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_baby = 0x7f070087;
    public static int ic_comment_bank = 0x7f070090;
    public static int ic_copyright = 0x7f070091;
    public static int ic_download = 0x7f070092;
    public static int ic_help = 0x7f070093;
    public static int ic_history = 0x7f070094;
    public static int ic_home = 0x7f070095;
    public static int ic_house = 0x7f070096;
    public static int ic_info = 0x7f070097;
    public static int ic_lamp = 0x7f070099;
    public static int ic_launcher = 0x7f07009a;
    public static int ic_more_up = 0x7f07009e;
    public static int ic_send = 0x7f0700a4;
    public static int ic_settings = 0x7f0700a5;
    public static int ic_shopping = 0x7f0700a6;
    public static int xpnanny_launcher_art = 0x7f0700f2;
    public static int xpnanny_launcher_foreground = 0x7f0700f3;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}
    public static int NoScrollbarListView = 0x7f100136;
    public static int NoScrollbarScrollView = 0x7f100137;
    public static int Theme_XpNanny = 0x7f100273;
  }
}
