package com.dalvenor.claudeusage;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131361795;

    public static int widget_number_label = 2131361898;

    public static int widget_number_description = 2131361897;

    public static int widget_ring_label = 2131361900;

    public static int widget_ring_description = 2131361899;

    public static int widget_strip_label = 2131361902;

    public static int widget_strip_description = 2131361901;

    public static int widget_countdown_label = 2131361896;

    public static int widget_countdown_description = 2131361895;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131034123;

    public static int ic_launcher_foreground = 2131034124;

    public static int ic_launcher_monochrome = 2131034125;

    public static int ic_provider_claude = 2131034127;

    public static int ic_provider_chatgpt = 2131034126;

    public static int ic_provider_gemini = 2131034128;

    public static int ic_app_mark = 2131034115;

    public static int ic_stat_bars = 2131034133;

    public static int ic_action_key = 2131034112;

    public static int ic_action_open_new = 2131034113;

    public static int ic_action_sign_out = 2131034114;

    public static int ic_refresh = 2131034129;

    public static int ic_sort_used = 2131034132;

    public static int ic_sort_resets = 2131034130;

    public static int ic_sort_room = 2131034131;

    public static int ic_tag_work = 2131034136;

    public static int ic_tag_personal = 2131034134;

    public static int ic_tag_work_filled = 2131034137;

    public static int ic_tag_personal_filled = 2131034135;

    public static int notif_condition_dot = 2131034138;

    public static int notif_synth_dot = 2131034140;

    public static int notif_strip_bg = 2131034139;

    public static int notif_synthetic_band = 2131034141;

    public static int ic_launcher = 2131034122;

    public static int widget_bg = 2131034155;

    public static int widget_wash = 2131034168;

    public static int widget_synth_dot = 2131034166;

    public static int widget_pill = 2131034158;

    public static int widget_chip = 2131034156;

    public static int widget_chip_outline = 2131034157;

    public static int widget_tag = 2131034167;

    public static int widget_preview_ring_5h = 2131034163;

    public static int widget_preview_bar_weekly = 2131034162;

    public static int widget_preview_bar_row = 2131034159;

    public static int widget_preview_bar_strip = 2131034160;

    public static int widget_preview_ring_5h_strip_a = 2131034164;

    public static int widget_preview_ring_5h_strip_b = 2131034165;

    public static int widget_preview_bar_strip_gpt = 2131034161;
  }

  public static final class layout {
    private layout() {}

    public static int notif_big_number = 2131230725;

    public static int notif_big_number_expanded = 2131230726;

    public static int notif_duet = 2131230727;

    public static int notif_duet_expanded = 2131230728;

    public static int notif_panel_duet = 2131230729;

    public static int notif_panel_single = 2131230730;

    public static int notif_synthetic_wrap = 2131230731;

    public static int widget_number = 2131230743;

    public static int widget_number_sd = 2131230744;

    public static int widget_number_sl = 2131230745;

    public static int widget_ring = 2131230750;

    public static int widget_ring_sd = 2131230751;

    public static int widget_ring_sl = 2131230752;

    public static int widget_strip = 2131230753;

    public static int widget_strip_sd = 2131230754;

    public static int widget_strip_sl = 2131230755;

    public static int widget_fresh = 2131230741;

    public static int widget_initial = 2131230742;

    public static int widget_countdown = 2131230738;

    public static int widget_countdown_sd = 2131230739;

    public static int widget_countdown_sl = 2131230740;

    public static int widget_preview_number = 2131230747;

    public static int widget_preview_ring = 2131230748;

    public static int widget_preview_countdown = 2131230746;

    public static int widget_preview_strip = 2131230749;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class id {
    private id() {}

    public static int synthetic_body = 2131099968;

    public static int ring_box_h = 2131099875;

    public static int bar = 2131099695;

    public static int pct = 2131099866;

    public static int sub = 2131099965;

    public static int sub2 = 2131099966;

    public static int ring_img = 2131099884;

    public static int ring_content = 2131099877;

    public static int ring_box = 2131099874;

    public static int num_label = 2131099808;

    public static int num_main = 2131099810;

    public static int num_sub = 2131099819;

    public static int num_bar = 2131099793;

    public static int num_weekly2 = 2131099821;

    public static int num_ring_box = 2131099815;

    public static int num_stamp = 2131099817;

    public static int num_stamp_below = 2131099818;

    public static int num_ring = 2131099814;

    public static int num_ring_fig = 2131099816;

    public static int num_ctrl = 2131099795;

    public static int num_ctrl_row = 2131099796;

    public static int num_cycler = 2131099797;

    public static int num_cycler_text = 2131099804;

    public static int num_cycler_mark = 2131099803;

    public static int num_cycler_bg = 2131099802;

    public static int num_cycler2 = 2131099798;

    public static int num_cycler2_text = 2131099801;

    public static int num_cycler2_mark = 2131099800;

    public static int num_cycler2_bg = 2131099799;

    public static int num_reading = 2131099813;

    public static int num_leftcap = 2131099809;

    public static int num_fig = 2131099806;

    public static int num_mark = 2131099811;

    public static int num_fig_below = 2131099807;

    public static int num_col = 2131099794;

    public static int num_subrow = 2131099820;

    public static int num_pill = 2131099812;

    public static int num_dot = 2131099805;

    public static int pct_caption = 2131099867;

    public static int ring = 2131099873;

    public static int ring_corner_dot = 2131099878;

    public static int ring_label = 2131099885;

    public static int ring_lines_h = 2131099890;

    public static int ring_dot = 2131099879;

    public static int ring_h = 2131099883;

    public static int ring_wk = 2131099899;

    public static int ring_label_h = 2131099886;

    public static int ring_stamp_h = 2131099897;

    public static int ring_row = 2131099895;

    public static int ring_mark = 2131099891;

    public static int ring_stamp = 2131099896;

    public static int ring_lines = 2131099889;

    public static int ring_wk_word = 2131099905;

    public static int ring_wk_fig_h = 2131099903;

    public static int ring_wk_bar_h = 2131099901;

    public static int ring_mark_h = 2131099892;

    public static int ring_wk_bar = 2131099900;

    public static int ring_label_row = 2131099887;

    public static int ring_wk_fig = 2131099902;

    public static int ring_time = 2131099898;

    public static int ring_col = 2131099876;

    public static int ring_fig_h = 2131099882;

    public static int ring_reset_h = 2131099894;

    public static int ring_reset = 2131099893;

    public static int ring_label_row_h = 2131099888;

    public static int ring_fig = 2131099881;

    public static int ring_wk_h = 2131099904;

    public static int ring_dot_h = 2131099880;

    public static int ring_wk_word_h = 2131099906;

    public static int strip_row = 2131099943;

    public static int strip_cell0 = 2131099908;

    public static int strip_cell1 = 2131099909;

    public static int strip_cell2 = 2131099910;

    public static int strip_plus = 2131099934;

    public static int strip_cell3 = 2131099911;

    public static int duet_half_first = 2131099748;

    public static int provider_mark = 2131099869;

    public static int duet_word_first = 2131099769;

    public static int duet_dot_first = 2131099746;

    public static int duet_line_first = 2131099752;

    public static int strip_stamp = 2131099944;

    public static int duet_caption_first = 2131099744;

    public static int duet_ring_fig_first = 2131099760;

    public static int duet_ring_first = 2131099762;

    public static int duet_sub_first = 2131099766;

    public static int duet_pct_first = 2131099756;

    public static int cd_label = 2131099722;

    public static int cd_countrow = 2131099711;

    public static int cd_gap1 = 2131099717;

    public static int cd_est = 2131099713;

    public static int strip_fig0 = 2131099917;

    public static int cd_ring = 2131099727;

    public static int strip_mark0 = 2131099930;

    public static int strip_xtag0 = 2131099961;

    public static int cd_dot = 2131099712;

    public static int cd_abs = 2131099703;

    public static int cd_stamp = 2131099735;

    public static int strip_wkfig0 = 2131099957;

    public static int cd_bar = 2131099706;

    public static int strip_wk0 = 2131099949;

    public static int strip_wkbar0 = 2131099953;

    public static int cd_msg = 2131099726;

    public static int strip_label0 = 2131099926;

    public static int strip_tag0 = 2131099945;

    public static int strip_dot0 = 2131099913;

    public static int strip_reset0 = 2131099935;

    public static int duet_bar_first = 2131099742;

    public static int strip_ring0 = 2131099939;

    public static int strip_wkfig1 = 2131099958;

    public static int cd_leftcap = 2131099723;

    public static int strip_wkbar1 = 2131099954;

    public static int strip_wk1 = 2131099950;

    public static int cd_fig = 2131099715;

    public static int strip_mark1 = 2131099931;

    public static int strip_mark2 = 2131099932;

    public static int strip_xtag1 = 2131099962;

    public static int strip_free1 = 2131099922;

    public static int cd_chrono = 2131099709;

    public static int strip_dot1 = 2131099914;

    public static int strip_reset1 = 2131099936;

    public static int cd_caption = 2131099708;

    public static int strip_ring1 = 2131099940;

    public static int cd_bottom = 2131099707;

    public static int strip_label1 = 2131099927;

    public static int strip_fig1 = 2131099918;

    public static int strip_tag1 = 2131099946;

    public static int strip_fig2 = 2131099919;

    public static int cd_mark = 2131099725;

    public static int strip_xtag2 = 2131099963;

    public static int strip_free2 = 2131099923;

    public static int strip_wkfig3 = 2131099960;

    public static int strip_wk3 = 2131099952;

    public static int strip_wkbar3 = 2131099956;

    public static int strip_wkfig2 = 2131099959;

    public static int strip_free3 = 2131099924;

    public static int strip_wk2 = 2131099951;

    public static int strip_label2 = 2131099928;

    public static int strip_wkbar2 = 2131099955;

    public static int strip_reset3 = 2131099938;

    public static int strip_fig3 = 2131099920;

    public static int strip_dot2 = 2131099915;

    public static int strip_ring2 = 2131099941;

    public static int strip_mark3 = 2131099933;

    public static int strip_label3 = 2131099929;

    public static int strip_group = 2131099925;

    public static int strip_xtag3 = 2131099964;

    public static int strip_tag2 = 2131099947;

    public static int strip_reset2 = 2131099937;

    public static int strip_ring3 = 2131099942;

    public static int strip_dot3 = 2131099916;

    public static int strip_tag3 = 2131099948;

    public static int strip_col = 2131099912;

    public static int duet_dot_second = 2131099747;

    public static int duet_line_second = 2131099753;

    public static int duet_half_second = 2131099749;

    public static int duet_word_second = 2131099770;

    public static int duet_ring_fig_second = 2131099761;

    public static int duet_caption_second = 2131099745;

    public static int duet_ring_second = 2131099763;

    public static int duet_sub_second = 2131099767;

    public static int duet_pct_second = 2131099757;

    public static int duet_bar_second = 2131099743;

    public static int duet_synth_dot = 2131099768;

    public static int duet_ring_box_first = 2131099758;

    public static int duet_mark_first = 2131099754;

    public static int duet_ring_box_second = 2131099759;

    public static int duet_mark_second = 2131099755;

    public static int duet_label_first = 2131099750;

    public static int duet_ring_time_first = 2131099764;

    public static int duet_label_second = 2131099751;

    public static int duet_ring_time_second = 2131099765;

    public static int synth_dot = 2131099967;

    public static int w_ribbon = 2131100000;

    public static int w_pad = 2131099999;

    public static int w_root = 2131100001;

    public static int w_bg = 2131099996;

    public static int w_msg = 2131099998;

    public static int w_wash = 2131100003;

    public static int w_fresh = 2131099997;

    public static int w_synth_dot = 2131100002;

    public static int panel_root = 2131099823;

    public static int panel_row_1 = 2131099824;

    public static int panel_row_label_1 = 2131099836;

    public static int panel_row_value_1 = 2131099844;

    public static int panel_row_sub_1 = 2131099840;

    public static int panel_row_bar_1 = 2131099828;

    public static int panel_row_2 = 2131099825;

    public static int panel_row_label_2 = 2131099837;

    public static int panel_row_bar_2 = 2131099829;

    public static int panel_row_value_2 = 2131099845;

    public static int panel_row_sub_2 = 2131099841;

    public static int panel_row_3 = 2131099826;

    public static int panel_row_label_3 = 2131099838;

    public static int panel_row_bar_3 = 2131099830;

    public static int panel_row_value_3 = 2131099846;

    public static int panel_row_sub_3 = 2131099842;

    public static int panel_row_4 = 2131099827;

    public static int panel_row_label_4 = 2131099839;

    public static int panel_row_bar_4 = 2131099831;

    public static int panel_row_value_4 = 2131099847;

    public static int panel_row_sub_4 = 2131099843;

    public static int panel_more = 2131099822;

    public static int strip_free0 = 2131099921;

    public static int panel_strip_bg_1 = 2131099851;

    public static int panel_strip_title_1 = 2131099863;

    public static int panel_strip_1 = 2131099848;

    public static int panel_strip_dot_1 = 2131099857;

    public static int panel_strip_detail_1 = 2131099854;

    public static int panel_strip_more_1 = 2131099860;

    public static int panel_strip_bg_2 = 2131099852;

    public static int panel_strip_title_2 = 2131099864;

    public static int panel_strip_2 = 2131099849;

    public static int panel_strip_dot_2 = 2131099858;

    public static int panel_strip_detail_2 = 2131099855;

    public static int panel_strip_more_2 = 2131099861;

    public static int panel_strip_bg_3 = 2131099853;

    public static int panel_strip_title_3 = 2131099865;

    public static int panel_strip_3 = 2131099850;

    public static int panel_strip_dot_3 = 2131099859;

    public static int panel_strip_detail_3 = 2131099856;

    public static int panel_strip_more_3 = 2131099862;

    public static int panel_row_below_1 = 2131099832;

    public static int panel_row_below_2 = 2131099833;

    public static int panel_row_below_3 = 2131099834;

    public static int panel_row_below_4 = 2131099835;

    public static int cd_at_below = 2131099704;

    public static int cd_at_inline = 2131099705;

    public static int cd_col = 2131099710;

    public static int cd_est_below = 2131099714;

    public static int cd_figrow = 2131099716;

    public static int cd_gap2 = 2131099718;

    public static int cd_hero = 2131099719;

    public static int cd_hero_box = 2131099720;

    public static int cd_hero_fig = 2131099721;

    public static int cd_main = 2131099724;

    public static int cd_ring_box = 2131099728;

    public static int cd_ring_fig = 2131099729;

    public static int cd_side = 2131099730;

    public static int cd_side_bar = 2131099731;

    public static int cd_side_fig = 2131099732;

    public static int cd_side_gap = 2131099733;

    public static int cd_side_left = 2131099734;

    public static int title = 2131099988;
  }

  public static final class xml {
    private xml() {}

    public static int countdown_widget_info = 2131558401;

    public static int number_widget_info = 2131558403;

    public static int share_paths = 2131558405;

    public static int ring_widget_info = 2131558404;

    public static int strip_widget_info = 2131558406;

    public static int backup_rules = 2131558400;
  }

  public static final class style {
    private style() {}

    public static int WFace = 2131427338;

    public static int WFace_ShadowDark = 2131427339;

    public static int WFace_ShadowLight = 2131427340;

    public static int Theme_ClaudeUsage = 2131427337;
  }
}
