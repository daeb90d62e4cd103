package se.sydavex.tmtl;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int tmtl_accent = 0x7f020006;
    public static int tmtl_ink = 0x7f020007;
    public static int tmtl_line = 0x7f020008;
    public static int tmtl_muted = 0x7f020009;
    public static int tmtl_paper = 0x7f02000a;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher = 0x7f040006;
    public static int ic_tmtl_bubble_tone = 0x7f040007;
    public static int ic_tmtl_card_curve = 0x7f040008;
    public static int ic_tmtl_stack_wave = 0x7f040009;
  }

  public static final class style {

    private style() {}

    public static int Theme_Tmtl = 0x7f09000a;
  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 0x7f0b0000;
  }
}
