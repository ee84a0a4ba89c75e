package com.google.firebase.firebase_common;

public final class R {
  private R() {}

  public static final class styleable {
    private styleable() {}

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamily = {
      0x7f0400f8, 0x7f0400f9, 0x7f0400fa, 0x7f0400fb, 0x7f0400fc, 0x7f0400fd
    };
    public static final int[] FontFamilyFont = {
      0x01010532,
      0x01010533,
      0x0101053f,
      0x0101056f,
      0x01010570,
      0x7f0400f6,
      0x7f0400fe,
      0x7f0400ff,
      0x7f040100,
      0x7f040243
    };
  }

  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 0x7f110119;

    public static final int TextAppearance_Compat_Notification_Info = 0x7f11011a;

    public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f11011b;

    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f11011c;

    public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f11011d;

    public static final int TextAppearance_Compat_Notification_Media = 0x7f11011e;

    public static final int TextAppearance_Compat_Notification_Time = 0x7f11011f;

    public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f110120;

    public static final int TextAppearance_Compat_Notification_Title = 0x7f110121;

    public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f110122;

    public static final int Widget_Compat_NotificationActionContainer = 0x7f1101ca;

    public static final int Widget_Compat_NotificationActionText = 0x7f1101cb;
  }

  public static final class string {
    private string() {}

    public static final int common_google_play_services_unknown_issue = 0x7f10003a;

    public static final int status_bar_notification_info_overflow = 0x7f10009f;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_action = 0x7f0c006f;

    public static final int notification_action_tombstone = 0x7f0c0070;

    public static final int notification_media_action = 0x7f0c0071;

    public static final int notification_media_cancel_action = 0x7f0c0072;

    public static final int notification_template_big_media = 0x7f0c0073;

    public static final int notification_template_big_media_custom = 0x7f0c0074;

    public static final int notification_template_big_media_narrow = 0x7f0c0075;

    public static final int notification_template_big_media_narrow_custom = 0x7f0c0076;

    public static final int notification_template_custom_big = 0x7f0c0077;

    public static final int notification_template_icon_group = 0x7f0c0078;

    public static final int notification_template_lines_media = 0x7f0c0079;

    public static final int notification_template_media = 0x7f0c007a;

    public static final int notification_template_media_custom = 0x7f0c007b;

    public static final int notification_template_part_chronometer = 0x7f0c007c;

    public static final int notification_template_part_time = 0x7f0c007d;
  }

  public static final class integer {
    private integer() {}

    public static final int cancel_button_image_alpha = 0x7f0a0004;

    public static final int google_play_services_version = 0x7f0a0008;

    public static final int status_bar_notification_info_maxnum = 0x7f0a000f;
  }

  public static final class id {
    private id() {}

    public static final int action0 = 0x7f090035;

    public static final int action_container = 0x7f09003f;

    public static final int action_divider = 0x7f090041;

    public static final int action_image = 0x7f090042;

    public static final int action_text = 0x7f09004e;

    public static final int actions = 0x7f090050;

    public static final int async = 0x7f09005c;

    public static final int blocking = 0x7f090065;

    public static final int cancel_action = 0x7f09007c;

    public static final int chronometer = 0x7f09008a;

    public static final int end_padder = 0x7f0900b1;

    public static final int forever = 0x7f0900be;

    public static final int icon = 0x7f0900c7;

    public static final int icon_group = 0x7f0900c8;

    public static final int info = 0x7f0900d3;

    public static final int italic = 0x7f0900d5;

    public static final int line1 = 0x7f0900e2;

    public static final int line3 = 0x7f0900e3;

    public static final int media_actions = 0x7f0900fd;

    public static final int normal = 0x7f09010e;

    public static final int notification_background = 0x7f090110;

    public static final int notification_main_column = 0x7f090111;

    public static final int notification_main_column_container = 0x7f090112;

    public static final int right_icon = 0x7f09012b;

    public static final int right_side = 0x7f09012c;

    public static final int status_bar_latest_event_content = 0x7f090169;

    public static final int text = 0x7f09017c;

    public static final int text2 = 0x7f09017d;

    public static final int time = 0x7f090188;

    public static final int title = 0x7f090189;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 0x7f0800bf;

    public static final int notification_bg = 0x7f0800c0;

    public static final int notification_bg_low = 0x7f0800c1;

    public static final int notification_bg_low_normal = 0x7f0800c2;

    public static final int notification_bg_low_pressed = 0x7f0800c3;

    public static final int notification_bg_normal = 0x7f0800c4;

    public static final int notification_bg_normal_pressed = 0x7f0800c5;

    public static final int notification_icon_background = 0x7f0800c6;

    public static final int notification_template_icon_bg = 0x7f0800c7;

    public static final int notification_template_icon_low_bg = 0x7f0800c8;

    public static final int notification_tile_bg = 0x7f0800c9;

    public static final int notify_panel_notification_icon_bg = 0x7f0800ca;
  }

  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 0x7f070051;

    public static final int compat_button_inset_vertical_material = 0x7f070052;

    public static final int compat_button_padding_horizontal_material = 0x7f070053;

    public static final int compat_button_padding_vertical_material = 0x7f070054;

    public static final int compat_control_corner_material = 0x7f070055;

    public static final int notification_action_icon_size = 0x7f0700c5;

    public static final int notification_action_text_size = 0x7f0700c6;

    public static final int notification_big_circle_margin = 0x7f0700c7;

    public static final int notification_content_margin_start = 0x7f0700c8;

    public static final int notification_large_icon_height = 0x7f0700c9;

    public static final int notification_large_icon_width = 0x7f0700ca;

    public static final int notification_main_column_padding_top = 0x7f0700cb;

    public static final int notification_media_narrow_margin = 0x7f0700cc;

    public static final int notification_right_icon_size = 0x7f0700cd;

    public static final int notification_right_side_padding_top = 0x7f0700ce;

    public static final int notification_small_icon_background_padding = 0x7f0700cf;

    public static final int notification_small_icon_size_as_large = 0x7f0700d0;

    public static final int notification_subtext_size = 0x7f0700d1;

    public static final int notification_top_pad = 0x7f0700d2;

    public static final int notification_top_pad_large_text = 0x7f0700d3;
  }

  public static final class color {
    private color() {}

    public static final int notification_action_color_filter = 0x7f060091;

    public static final int notification_icon_bg_color = 0x7f060092;

    public static final int notification_material_background_media_default_color = 0x7f060093;

    public static final int primary_text_default_material_dark = 0x7f06009d;

    public static final int ripple_material_light = 0x7f0600a2;

    public static final int secondary_text_default_material_dark = 0x7f0600a3;

    public static final int secondary_text_default_material_light = 0x7f0600a4;
  }

  public static final class bool {
    private bool() {}

    public static final int abc_action_bar_embed_tabs = 0x7f050000;
  }

  public static final class attr {
    private attr() {}

    public static final int font = 0x7f0400f6;

    public static final int fontProviderAuthority = 0x7f0400f8;

    public static final int fontProviderCerts = 0x7f0400f9;

    public static final int fontProviderFetchStrategy = 0x7f0400fa;

    public static final int fontProviderFetchTimeout = 0x7f0400fb;

    public static final int fontProviderPackage = 0x7f0400fc;

    public static final int fontProviderQuery = 0x7f0400fd;

    public static final int fontStyle = 0x7f0400fe;

    public static final int fontWeight = 0x7f040100;
  }
}
