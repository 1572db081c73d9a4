package com.sylarex.mimbar;

public final class R {
  private R() {
  }

  public static final class color {
    public static int accent_gold = 2131034137;

    public static int background_light = 2131034144;

    public static int error_red = 2131034203;

    public static int primary = 2131034861;

    public static int primary_dark = 2131034862;

    public static int primary_light = 2131034865;

    public static int surface_white = 2131034878;

    public static int text_primary = 2131034885;

    public static int text_secondary = 2131034886;

    public static int whatsapp_green = 2131034889;

    private color() {
    }
  }

  public static final class drawable {
    public static int button_retry = 2131165313;

    public static int card_offline = 2131165314;

    public static int splash_background = 2131165403;

    public static int splash_logo = 2131165404;

    public static int splash_window_background = 2131165405;

    private drawable() {
    }
  }

  public static final class id {
    public static int btn_retry_connection = 2131230808;

    public static int iv_splash_logo = 2131230919;

    public static int layout_offline = 2131230924;

    public static int layout_splash_overlay = 2131230925;

    public static int pb_splash = 2131231034;

    public static int progress_bar = 2131231041;

    public static int swipe_refresh = 2131231110;

    public static int tv_splash_footer = 2131231157;

    public static int tv_splash_tagline = 2131231158;

    public static int tv_splash_title = 2131231159;

    public static int web_view = 2131231172;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int activity_splash = 2131427357;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int btn_retry = 2131689508;

    public static int exit_prompt = 2131689515;

    public static int offline_message = 2131689622;

    public static int offline_title = 2131689623;

    public static int portal_url = 2131689629;

    public static int share_receipt_title = 2131689634;

    public static int splash_powered = 2131689637;

    public static int splash_tagline = 2131689638;

    public static int whatsapp_not_installed = 2131689640;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Mimbar = 2131755633;

    public static int Theme_Mimbar_Splash = 2131755634;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    public static int network_security_config = 2131886081;

    private xml() {
    }
  }
}
