package com.welrovan.smart.android.beta.widget;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int ca = 2130771994;
        public static int cb = 2130771995;

        private anim() {
        }
    }

    public static final class array {
        public static int action_gestures = 2130903040;
        public static int action_gestures_v21 = 2130903041;
        public static int applock_type = 2130903042;
        public static int languages = 2130903053;
        public static int languages_locale = 2130903054;
        public static int lock_type = 2130903055;
        public static int search_engines = 2130903057;
        public static int search_providers = 2130903058;
        public static int transition_effect_drawables = 2130903059;
        public static int transition_effect_values = 2130903060;

        private array() {
        }
    }

    public static final class attr {
        public static int anim_in = 2130968669;
        public static int anim_out = 2130968670;
        public static int bsb_always_show_bubble = 2130968724;
        public static int bsb_always_show_bubble_delay = 2130968725;
        public static int bsb_anim_duration = 2130968726;
        public static int bsb_auto_adjust_section_mark = 2130968727;
        public static int bsb_bubble_color = 2130968728;
        public static int bsb_bubble_text_color = 2130968729;
        public static int bsb_bubble_text_size = 2130968730;
        public static int bsb_hide_bubble = 2130968731;
        public static int bsb_is_float_type = 2130968732;
        public static int bsb_max = 2130968733;
        public static int bsb_min = 2130968734;
        public static int bsb_progress = 2130968735;
        public static int bsb_rtl = 2130968736;
        public static int bsb_second_track_color = 2130968737;
        public static int bsb_second_track_size = 2130968738;
        public static int bsb_section_count = 2130968739;
        public static int bsb_section_text_color = 2130968740;
        public static int bsb_section_text_interval = 2130968741;
        public static int bsb_section_text_position = 2130968742;
        public static int bsb_section_text_size = 2130968743;
        public static int bsb_seek_by_section = 2130968744;
        public static int bsb_seek_step_section = 2130968745;
        public static int bsb_show_progress_in_float = 2130968746;
        public static int bsb_show_section_mark = 2130968747;
        public static int bsb_show_section_text = 2130968748;
        public static int bsb_show_thumb_text = 2130968749;
        public static int bsb_thumb_color = 2130968750;
        public static int bsb_thumb_radius = 2130968751;
        public static int bsb_thumb_radius_on_dragging = 2130968752;
        public static int bsb_thumb_text_color = 2130968753;
        public static int bsb_thumb_text_size = 2130968754;
        public static int bsb_touch_to_seek = 2130968755;
        public static int bsb_track_color = 2130968756;
        public static int bsb_track_size = 2130968757;
        public static int digital_layout = 2130968886;
        public static int digital_shadow_dx = 2130968887;
        public static int digital_shadow_dy = 2130968888;
        public static int digital_shadow_radius = 2130968889;
        public static int digital_size = 2130968890;
        public static int dragView = 2130968902;
        public static int fadeColor = 2130968938;
        public static int flingVelocity = 2130968949;
        public static int is_widget = 2130969073;
        public static int overlay = 2130969310;
        public static int panelHeight = 2130969319;
        public static int paralaxOffset = 2130969322;
        public static int shadowHeight = 2130969437;

        private attr() {
        }
    }

    public static final class bool {
        public static int enable_accessibility = 2131034119;
        public static int enable_device_admin = 2131034120;
        public static int enable_install_shortcut_api = 2131034121;
        public static int notification_badging_enabled = 2131034128;

        private bool() {
        }
    }

    public static final class color {
        public static int applying_seekbar_background = 2131099697;
        public static int apps_customize_icon_text_color = 2131099698;
        public static int appwidget_error_color = 2131099699;
        public static int button_intro = 2131099724;
        public static int button_neg_sel = 2131099727;
        public static int button_pos_sel = 2131099728;
        public static int button_pos_sel2 = 2131099729;
        public static int color_passcode_dot_normal = 2131099750;
        public static int color_passcode_dot_selected = 2131099751;
        public static int delete_target_hover_tint = 2131099781;
        public static int folder_items_glow_color = 2131099802;
        public static int folder_items_text_color = 2131099803;
        public static int gnt_ad_green = 2131099812;
        public static int gnt_black = 2131099813;
        public static int gnt_blue = 2131099814;
        public static int gnt_body = 2131099815;
        public static int gnt_gray = 2131099816;
        public static int gnt_green = 2131099817;
        public static int gnt_outline = 2131099818;
        public static int gnt_red = 2131099819;
        public static int gnt_test_background_color = 2131099820;
        public static int gnt_test_background_color_2 = 2131099821;
        public static int gnt_white = 2131099822;
        public static int hide_target_hover_tint = 2131099823;
        public static int info_target_hover_tint = 2131099845;
        public static int jv = 2131099846;
        public static int outline_color = 2131099926;
        public static int workspace_all_apps_and_delete_zone_text_color = 2131100081;
        public static int workspace_all_apps_and_delete_zone_text_shadow_color = 2131100082;

        private color() {
        }
    }

    public static final class dimen {
        public static int applock_top_image_size = 2131165311;
        public static int control_switch_height = 2131165348;
        public static int date_text_size = 2131165352;
        public static int day_text_size = 2131165353;
        public static int dialogPreferredPadding = 2131165365;
        public static int fab_margin = 2131165401;
        public static int gdpr_small_padding = 2131165432;
        public static int gnt_ad_indicator_bar_height = 2131165433;
        public static int gnt_ad_indicator_bottom_margin = 2131165434;
        public static int gnt_ad_indicator_height = 2131165435;
        public static int gnt_ad_indicator_text_size = 2131165436;
        public static int gnt_ad_indicator_top_margin = 2131165437;
        public static int gnt_ad_indicator_width = 2131165438;
        public static int gnt_default_margin = 2131165439;
        public static int gnt_media_view_weight = 2131165440;
        public static int gnt_medium_cta_button_height = 2131165441;
        public static int gnt_medium_template_bottom_weight = 2131165442;
        public static int gnt_medium_template_top_weight = 2131165443;
        public static int gnt_no_margin = 2131165444;
        public static int gnt_no_size = 2131165445;
        public static int gnt_small_cta_button_height = 2131165446;
        public static int gnt_small_margin = 2131165447;
        public static int gnt_text_row_weight = 2131165448;
        public static int gnt_text_size_large = 2131165449;
        public static int gnt_text_size_small = 2131165450;
        public static int lock_battery_size = 2131165489;
        public static int lock_title_size = 2131165490;
        public static int lock_top_image_size = 2131165491;
        public static int max_notification_height = 2131165493;
        public static int ob_spacing = 2131165532;
        public static int overview_mode_page_offset = 2131165541;
        public static int overview_panel_bottom_padding = 2131165543;
        public static int overview_panel_button_spacing = 2131165544;
        public static int overview_panel_top_padding = 2131165545;
        public static int overview_scaling_padding = 2131165546;
        public static int pad_dot_margin_horiz = 2131165548;
        public static int pad_dot_margin_ver = 2131165549;
        public static int pad_dot_oval_padding = 2131165550;
        public static int pad_dot_size = 2131165551;
        public static int padlayout_height = 2131165554;
        public static int padlayout_width = 2131165555;
        public static int sliding_panel_padding = 2131165605;
        public static int time_text_size = 2131165681;
        public static int unlock_bar_height = 2131165696;
        public static int unlock_bar_margin_bottom = 2131165697;
        public static int unlock_bar_margin_horiz = 2131165698;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int above_shadow = 2131230832;
        public static int ad = 2131230834;
        public static int all_apps_button_icon = 2131230840;
        public static int all_apps_system = 2131230843;
        public static int app_gamezop_icon = 2131230937;
        public static int applying_prgress_bar_drawable = 2131230989;
        public static int arrow_down = 2131230990;
        public static int arrow_up = 2131230992;
        public static int avatar_background = 2131230993;
        public static int avatar_background_settings = 2131230994;
        public static int banner_full_star = 2131230995;
        public static int below_shadow = 2131230999;
        public static int bg_applock = 2131231003;
        public static int bg_button_permission = 2131231005;
        public static int bg_button_permission_other = 2131231006;
        public static int bg_dialog_lock = 2131231011;
        public static int bg_fb = 2131231012;
        public static int bg_insta = 2131231013;
        public static int bg_intro_wallpaper = 2131231014;
        public static int bg_intro_wallpaper_selected = 2131231015;
        public static int bg_permission_round = 2131231023;
        public static int bg_round_search_section_alpha = 2131231024;
        public static int bg_sh = 2131231027;
        public static int bg_wa = 2131231033;
        public static int bg_yt = 2131231042;
        public static int bottom_layer2 = 2131231045;
        public static int btn_positive = 2131231054;
        public static int call = 2131231063;
        public static int check_tick = 2131231069;
        public static int checkbox = 2131231071;
        public static int cirlce_color = 2131231072;
        public static int clear_dark = 2131231073;
        public static int control_btn_bluetooth = 2131231097;
        public static int control_btn_bright_auto = 2131231098;
        public static int control_btn_rotate = 2131231099;
        public static int control_btn_torch = 2131231100;
        public static int control_btn_torch_bg = 2131231101;
        public static int control_btn_wifi = 2131231102;
        public static int control_check_torch = 2131231103;
        public static int cp_bluetooth_off = 2131231104;
        public static int cp_bluetooth_on = 2131231105;
        public static int cp_boost = 2131231106;
        public static int cp_brightness_min = 2131231107;
        public static int cp_brightness_off = 2131231108;
        public static int cp_brightness_on = 2131231109;
        public static int cp_calculator = 2131231110;
        public static int cp_clock = 2131231111;
        public static int cp_flash_light_off = 2131231112;
        public static int cp_flash_light_on = 2131231113;
        public static int cp_rotate = 2131231114;
        public static int cp_rotate_on = 2131231115;
        public static int cp_sound_off = 2131231116;
        public static int cp_sound_on = 2131231117;
        public static int cp_torch_off = 2131231118;
        public static int cp_torch_on = 2131231119;
        public static int cp_vibrate = 2131231120;
        public static int cp_wifi = 2131231121;
        public static int cp_wifi_off = 2131231122;
        public static int custom_widget_preview_search_only = 2131231127;
        public static int custom_widget_preview_weather_only = 2131231128;
        public static int custom_widget_preview_weather_search = 2131231129;
        public static int dialog_notification_bg = 2131231132;
        public static int dialog_rate_star = 2131231133;
        public static int ef_acordian = 2131231157;
        public static int ef_carousel = 2131231158;
        public static int ef_croos = 2131231159;
        public static int ef_cubein = 2131231160;
        public static int ef_cubeout = 2131231161;
        public static int ef_cylinderin = 2131231162;
        public static int ef_cylinderout = 2131231163;
        public static int ef_flip = 2131231164;
        public static int ef_none = 2131231165;
        public static int ef_overview = 2131231166;
        public static int ef_rotatedown = 2131231167;
        public static int ef_rotateup = 2131231168;
        public static int ef_stack = 2131231169;
        public static int ef_zoomin = 2131231170;
        public static int ef_zoomout = 2131231171;
        public static int game_controller = 2131231183;
        public static int game_score_bg = 2131231184;
        public static int home_menu_cmm_settings = 2131231193;
        public static int home_menu_edithome = 2131231194;
        public static int home_menu_effect = 2131231195;
        public static int home_menu_hide_apps = 2131231196;
        public static int home_menu_manage_apps = 2131231197;
        public static int home_menu_system_settings = 2131231198;
        public static int home_menu_theme = 2131231199;
        public static int home_menu_wallpaper = 2131231200;
        public static int home_menu_widgets = 2131231201;
        public static int ic_accessibility = 2131231205;
        public static int ic_accessibility_new = 2131231206;
        public static int ic_arrow_down_settings = 2131231215;
        public static int ic_arrow_next = 2131231216;
        public static int ic_arrow_next_setting = 2131231217;
        public static int ic_call_black_24dp = 2131231226;
        public static int ic_camera_alt_black_24dp = 2131231229;
        public static int ic_cleaner_done = 2131231234;
        public static int ic_clear_all_notify = 2131231235;
        public static int ic_close_setting = 2131231240;
        public static int ic_contact = 2131231241;
        public static int ic_contacts_black_24dp = 2131231242;
        public static int ic_control_arrow = 2131231243;
        public static int ic_control_seek_thumb = 2131231244;
        public static int ic_delete_no_shadow = 2131231249;
        public static int ic_edit_no_shadow = 2131231263;
        public static int ic_folder_black_24dp = 2131231269;
        public static int ic_hide_app = 2131231272;
        public static int ic_info_link = 2131231275;
        public static int ic_info_setting = 2131231277;
        public static int ic_launcher_home = 2131231283;
        public static int ic_layers_black_24dp = 2131231284;
        public static int ic_lock_reset = 2131231287;
        public static int ic_menu_lock = 2131231288;
        public static int ic_message = 2131231289;
        public static int ic_notifications_active = 2131231303;
        public static int ic_pageindicator_current = 2131231304;
        public static int ic_pageindicator_default = 2131231305;
        public static int ic_phone = 2131231308;
        public static int ic_place_black_24dp = 2131231310;
        public static int ic_play = 2131231311;
        public static int ic_public = 2131231313;
        public static int ic_search_bing = 2131231319;
        public static int ic_search_bing2 = 2131231320;
        public static int ic_search_ddg2 = 2131231321;
        public static int ic_search_no_shadow = 2131231323;
        public static int ic_search_playstore = 2131231324;
        public static int ic_search_qwant = 2131231325;
        public static int ic_search_settings_vec = 2131231326;
        public static int ic_search_stpg = 2131231327;
        public static int ic_search_visit = 2131231329;
        public static int ic_search_web = 2131231330;
        public static int ic_search_wiki = 2131231332;
        public static int ic_search_yh = 2131231333;
        public static int ic_setting_time24h = 2131231336;
        public static int ic_settings_about_us = 2131231337;
        public static int ic_settings_allowe = 2131231338;
        public static int ic_settings_allowed = 2131231339;
        public static int ic_settings_app_drawer = 2131231340;
        public static int ic_settings_applications_black_24dp = 2131231341;
        public static int ic_settings_applock = 2131231342;
        public static int ic_settings_badge = 2131231343;
        public static int ic_settings_counter_noty = 2131231344;
        public static int ic_settings_default_home = 2131231345;
        public static int ic_settings_default_home_ = 2131231346;
        public static int ic_settings_denied_close = 2131231347;
        public static int ic_settings_desktop = 2131231348;
        public static int ic_settings_desktop_booster = 2131231349;
        public static int ic_settings_desktop_lock = 2131231350;
        public static int ic_settings_display = 2131231351;
        public static int ic_settings_display_festival = 2131231352;
        public static int ic_settings_faq = 2131231353;
        public static int ic_settings_gesture = 2131231354;
        public static int ic_settings_gesture_doubletap = 2131231355;
        public static int ic_settings_gesture_pinch = 2131231356;
        public static int ic_settings_gesture_swipedown = 2131231357;
        public static int ic_settings_gesture_swipedown2 = 2131231358;
        public static int ic_settings_gesture_swipeup = 2131231359;
        public static int ic_settings_gesture_swipeup2 = 2131231360;
        public static int ic_settings_gesture_unpinch = 2131231361;
        public static int ic_settings_grid = 2131231362;
        public static int ic_settings_hideapps = 2131231363;
        public static int ic_settings_icon_size = 2131231364;
        public static int ic_settings_lable_shadow = 2131231365;
        public static int ic_settings_lable_text = 2131231366;
        public static int ic_settings_misc = 2131231367;
        public static int ic_settings_nokill = 2131231368;
        public static int ic_settings_permission = 2131231369;
        public static int ic_settings_pro = 2131231370;
        public static int ic_settings_rate = 2131231371;
        public static int ic_settings_remeberpage = 2131231372;
        public static int ic_settings_restart = 2131231373;
        public static int ic_settings_screen_lock = 2131231374;
        public static int ic_settings_search = 2131231375;
        public static int ic_settings_snake = 2131231376;
        public static int ic_settings_socials = 2131231377;
        public static int ic_settings_theme = 2131231378;
        public static int ic_settings_weather = 2131231379;
        public static int ic_settings_widget_time = 2131231380;
        public static int ic_sr_contact = 2131231384;
        public static int ic_super_g_color = 2131231385;
        public static int ic_view_as_grid = 2131231406;
        public static int ic_view_as_list = 2131231407;
        public static int ic_whatsapp_action = 2131231413;
        public static int icon_battery_optimal = 2131231422;
        public static int icon_fb = 2131231423;
        public static int icon_game_pause = 2131231424;
        public static int icon_game_play = 2131231425;
        public static int icon_game_restart = 2131231427;
        public static int icon_insta = 2131231428;
        public static int icon_share = 2131231430;
        public static int icon_wa = 2131231432;
        public static int icon_yt = 2131231433;
        public static int ir = 2131231443;
        public static int is = 2131231444;
        public static int launcher_about = 2131231445;
        public static int lock_above_shadow = 2131231454;
        public static int more_game_icon = 2131231485;
        public static int notification_background = 2131231488;
        public static int notification_dot = 2131231496;
        public static int pad_dot_selector = 2131231514;
        public static int rate_image_bg = 2131231523;
        public static int red_dot = 2131231524;
        public static int red_round = 2131231525;
        public static int screenpanel = 2131231542;
        public static int screenpanel_hover = 2131231543;
        public static int search = 2131231544;
        public static int search_bar_bg_drawable = 2131231546;
        public static int seekbar = 2131231550;
        public static int setting_accessibility = 2131231551;
        public static int setting_airplane = 2131231552;
        public static int setting_apps = 2131231553;
        public static int setting_battery = 2131231554;
        public static int setting_dev = 2131231555;
        public static int setting_info = 2131231556;
        public static int setting_nfc = 2131231557;
        public static int setting_storage = 2131231558;
        public static int setting_tethering = 2131231559;
        public static int small_wallpaper = 2131231566;
        public static int splash_bg1 = 2131231568;
        public static int system_folder = 2131231603;
        public static int toggle_bluetooth = 2131231613;
        public static int toggle_data = 2131231614;
        public static int toggle_rotation = 2131231615;
        public static int toggle_silent = 2131231616;
        public static int toggle_sync = 2131231617;
        public static int toggle_torch = 2131231618;
        public static int toggle_wifi = 2131231619;
        public static int uncheck = 2131231723;
        public static int user_foler_bg_dark = 2131231725;
        public static int user_foler_bg_light = 2131231726;
        public static int white_off_lock_round = 2131231743;
        public static int workspace_bg = 2131231756;
        public static int zerostate_search = 2131231757;

        private drawable() {
        }
    }

    public static final class id {
        public static int CBappSelect = 2131296257;
        public static int IVappIcon = 2131296260;
        public static int TVappName = 2131296268;
        public static int about_header = 2131296269;
        public static int adContent = 2131296354;
        public static int adMedia = 2131296355;
        public static int ad_choice = 2131296356;
        public static int ad_notification_view = 2131296357;
        public static int ad_parent = 2131296358;
        public static int album_art = 2131296368;
        public static int am_view = 2131296380;
        public static int app_icon = 2131296399;
        public static int appdrawer_bg = 2131296408;
        public static int arrow = 2131296418;
        public static int artist_name = 2131296420;
        public static int background = 2131296431;
        public static int below_section_mark = 2131296440;
        public static int blurView = 2131296443;
        public static int body = 2131296445;
        public static int boost_result = 2131296446;
        public static int booster_control_cleaner = 2131296448;
        public static int booster_result = 2131296449;
        public static int booster_result_cancel = 2131296450;
        public static int booster_result_container = 2131296451;
        public static int booster_result_extra = 2131296452;
        public static int bottom = 2131296453;
        public static int bottom_sides = 2131296460;
        public static int btn_boost_rate = 2131296475;
        public static int btn_boost_rate_later = 2131296476;
        public static int btn_control_calc = 2131296479;
        public static int btn_control_cleaner = 2131296480;
        public static int btn_control_clock = 2131296481;
        public static int btn_control_torch = 2131296482;
        public static int btn_forgot = 2131296487;
        public static int btn_forgot_pattern = 2131296489;
        public static int btn_launch = 2131296491;
        public static int btn_no = 2131296494;
        public static int btn_pause = 2131296496;
        public static int btn_permission_read = 2131296497;
        public static int btn_play_more = 2131296498;
        public static int btn_restart = 2131296502;
        public static int btn_side_more = 2131296507;
        public static int btn_skip = 2131296508;
        public static int btn_yes = 2131296513;
        public static int cb__analytics = 2131296526;
        public static int cb__applock_access = 2131296527;
        public static int cb__applock_enable = 2131296528;
        public static int cb__applock_fp = 2131296529;
        public static int cb__applock_notification = 2131296530;
        public static int cb__applock_passcode_random = 2131296531;
        public static int cb__applock_pattern_hide = 2131296532;
        public static int cb__applock_vibration = 2131296533;
        public static int cb__hiddenlock_enable = 2131296534;
        public static int cb__icon = 2131296535;
        public static int cb__lock_amoled = 2131296536;
        public static int cb__lock_enable = 2131296537;
        public static int cb__lock_notification = 2131296538;
        public static int cb__lock_notification_hide = 2131296539;
        public static int cb__lock_notification_music = 2131296540;
        public static int cb__lock_passcode_random = 2131296541;
        public static int cb__lock_pattern_hide = 2131296542;
        public static int cb__lock_vibration = 2131296543;
        public static int cb__send_report = 2131296544;
        public static int cb_agr = 2131296545;
        public static int cb_drawer__rememberpos = 2131296553;
        public static int cb_drawer__shadow = 2131296554;
        public static int cb_drawer__show_label = 2131296555;
        public static int cb_drawer__suggested_apps = 2131296556;
        public static int cb_drawer__two_line_label = 2131296557;
        public static int cb_lock_screen = 2131296565;
        public static int cb_search_keyboard = 2131296566;
        public static int cb_search_keyboardfix = 2131296567;
        public static int cb_search_merger_hide = 2131296568;
        public static int cb_search_whatsapp = 2131296569;
        public static int center = 2131296571;
        public static int check_control_auto_bright = 2131296580;
        public static int check_control_bluetooth = 2131296581;
        public static int check_control_ring = 2131296582;
        public static int check_control_rotate = 2131296583;
        public static int check_control_torch = 2131296584;
        public static int check_control_wifi = 2131296585;
        public static int check_yes = 2131296586;
        public static int clock_container = 2131296596;
        public static int collapse = 2131296602;
        public static int content = 2131296610;
        public static int content_settings = 2131296613;
        public static int control_panel = 2131296616;
        public static int control_panel_handler_open = 2131296617;
        public static int control_seek_brightness = 2131296618;
        public static int control_seek_icon = 2131296619;
        public static int cta = 2131296623;
        public static int custom_columns = 2131296628;
        public static int custom_rows = 2131296629;
        public static int date_view = 2131296634;
        public static int desk_bg = 2131296647;
        public static int devider_booster = 2131296648;
        public static int devider_toast = 2131296649;
        public static int dialog_cancel = 2131296651;
        public static int dialog_divider = 2131296653;
        public static int dialog_download = 2131296654;
        public static int dialog_image = 2131296655;
        public static int dialog_message = 2131296656;
        public static int dialog_negative = 2131296657;
        public static int dialog_ok = 2131296658;
        public static int dialog_positive = 2131296659;
        public static int dialog_rate = 2131296660;
        public static int dialog_subtitle = 2131296661;
        public static int dialog_theme_name = 2131296662;
        public static int dialog_theme_title = 2131296663;
        public static int dialog_title = 2131296664;
        public static int digitalClockView = 2131296665;
        public static int digital_dot = 2131296666;
        public static int digital_hour1 = 2131296667;
        public static int digital_hour2 = 2131296668;
        public static int digital_min1 = 2131296669;
        public static int digital_min2 = 2131296670;
        public static int div_applock_access = 2131296677;
        public static int div_applock_fp = 2131296678;
        public static int div_lock_amoled = 2131296680;
        public static int div_lock_notification_music = 2131296681;
        public static int div_search_merger_hide = 2131296683;
        public static int div_search_search_name = 2131296684;
        public static int div_search_whatsapp = 2131296685;
        public static int divider = 2131296686;
        public static int el = 2131296725;
        public static int expanded = 2131296740;
        public static int fab_to_news = 2131296748;
        public static int flow_tag_layout = 2131296761;
        public static int fr_control_boost = 2131296773;
        public static int frame_booster = 2131296775;
        public static int gamaezop_banner = 2131296780;
        public static int game_contol_layout = 2131296781;
        public static int game_layout = 2131296782;
        public static int game_parent = 2131296783;
        public static int game_view = 2131296784;
        public static int gesture_overlay = 2131296785;
        public static int grid_number_pickers = 2131296790;
        public static int gridsizeView = 2131296791;
        public static int headline = 2131296806;
        public static int ib_reset_iconsize = 2131296834;
        public static int ib_reset_icontextsize = 2131296835;
        public static int icon = 2131296838;
        public static int icon1 = 2131296839;
        public static int icon2 = 2131296840;
        public static int icon3 = 2131296841;
        public static int icon4 = 2131296842;
        public static int icon5 = 2131296843;
        public static int icon6 = 2131296844;
        public static int icon_toast = 2131296858;
        public static int im_avatar = 2131296868;
        public static int im_clear_all_notification = 2131296870;
        public static int im_drawer__rememberpos = 2131296881;
        public static int im_drawer__shadow = 2131296882;
        public static int im_drawer__show_label = 2131296883;
        public static int im_drawer__suggested_apps = 2131296884;
        public static int im_drawer__two_line_label = 2131296885;
        public static int im_drawer_gridsize = 2131296886;
        public static int im_fblike = 2131296887;
        public static int im_gamaezop_banner = 2131296888;
        public static int im_gesture_double_tap = 2131296892;
        public static int im_gesture_down = 2131296893;
        public static int im_gesture_down2 = 2131296894;
        public static int im_gesture_pinch = 2131296895;
        public static int im_gesture_unpinch = 2131296896;
        public static int im_gesture_up = 2131296897;
        public static int im_gesture_up2 = 2131296898;
        public static int im_insta = 2131296905;
        public static int im_lock_notification = 2131296907;
        public static int im_search = 2131296912;
        public static int im_share = 2131296916;
        public static int im_theme_icon = 2131296919;
        public static int im_theme_thumb = 2131296921;
        public static int im_wa = 2131296925;
        public static int image2 = 2131296929;
        public static int image_avatar = 2131296931;
        public static int image_avatar1 = 2131296932;
        public static int image_battery_indicator = 2131296933;
        public static int image_camera = 2131296935;
        public static int image_check = 2131296936;
        public static int image_cloud = 2131296937;
        public static int image_controller = 2131296938;
        public static int image_icon = 2131296940;
        public static int image_lock_background = 2131296941;
        public static int image_promo = 2131296942;
        public static int joystick = 2131296975;
        public static int layer1 = 2131296983;
        public static int layer2 = 2131296984;
        public static int layer3 = 2131296985;
        public static int layout_clock = 2131296991;
        public static int layout_dynamic_content = 2131296992;
        public static int layout_themes = 2131296993;
        public static int left = 2131296996;
        public static int lin_actions = 2131297002;
        public static int lin_analytics = 2131297003;
        public static int lin_applist = 2131297005;
        public static int lin_applock_access = 2131297007;
        public static int lin_applock_card = 2131297008;
        public static int lin_applock_enable = 2131297009;
        public static int lin_applock_fp = 2131297010;
        public static int lin_applock_notification = 2131297011;
        public static int lin_applock_passcode = 2131297012;
        public static int lin_applock_passcode_change = 2131297013;
        public static int lin_applock_passcode_length = 2131297014;
        public static int lin_applock_passcode_random = 2131297015;
        public static int lin_applock_pattern = 2131297016;
        public static int lin_applock_pattern_change = 2131297017;
        public static int lin_applock_pattern_hide = 2131297018;
        public static int lin_applock_security_type = 2131297019;
        public static int lin_applock_vibration = 2131297020;
        public static int lin_applocks = 2131297021;
        public static int lin_avatar = 2131297022;
        public static int lin_check_yes = 2131297024;
        public static int lin_click = 2131297025;
        public static int lin_desktop_gridsize = 2131297027;
        public static int lin_desktop_textsize = 2131297034;
        public static int lin_drawer__rememberpos = 2131297038;
        public static int lin_drawer__shadow = 2131297039;
        public static int lin_drawer__show_label = 2131297040;
        public static int lin_drawer__suggested_apps = 2131297041;
        public static int lin_drawer__two_line_label = 2131297042;
        public static int lin_drawer_gridsize = 2131297043;
        public static int lin_faq = 2131297044;
        public static int lin_fblike = 2131297045;
        public static int lin_gesture_dm = 2131297057;
        public static int lin_gesture_double_tap = 2131297058;
        public static int lin_gesture_down = 2131297060;
        public static int lin_gesture_down2 = 2131297061;
        public static int lin_gesture_feedback = 2131297062;
        public static int lin_gesture_items = 2131297064;
        public static int lin_gesture_pinch = 2131297066;
        public static int lin_gesture_unpinch = 2131297068;
        public static int lin_gesture_up = 2131297069;
        public static int lin_gesture_up2 = 2131297070;
        public static int lin_hiddenlock_enable = 2131297072;
        public static int lin_insta = 2131297077;
        public static int lin_lang = 2131297078;
        public static int lin_launch = 2131297079;
        public static int lin_lock_amoled = 2131297080;
        public static int lin_lock_enable = 2131297081;
        public static int lin_lock_notification = 2131297082;
        public static int lin_lock_notification_hide = 2131297083;
        public static int lin_lock_notification_music = 2131297084;
        public static int lin_lock_passcode = 2131297085;
        public static int lin_lock_passcode_change = 2131297086;
        public static int lin_lock_passcode_length = 2131297087;
        public static int lin_lock_passcode_random = 2131297088;
        public static int lin_lock_pattern = 2131297089;
        public static int lin_lock_pattern_change = 2131297090;
        public static int lin_lock_pattern_hide = 2131297091;
        public static int lin_lock_security_type = 2131297092;
        public static int lin_lock_vibration = 2131297093;
        public static int lin_main = 2131297096;
        public static int lin_passcode_parent = 2131297097;
        public static int lin_reset = 2131297101;
        public static int lin_search_merger_hide = 2131297104;
        public static int lin_search_search_name = 2131297105;
        public static int lin_search_search_provider = 2131297106;
        public static int lin_search_show_whatsapp = 2131297107;
        public static int lin_search_showhistory_excludeapps = 2131297108;
        public static int lin_search_showhistory_excludeapps_reset = 2131297109;
        public static int lin_search_showhistory_keyboard = 2131297110;
        public static int lin_search_showhistory_keyboardfix = 2131297111;
        public static int lin_send_report = 2131297112;
        public static int lin_set_avatar = 2131297113;
        public static int lin_share = 2131297115;
        public static int lin_special = 2131297117;
        public static int lin_wa = 2131297126;
        public static int lin_yt = 2131297133;
        public static int list_noti = 2131297142;
        public static int ll_header = 2131297145;
        public static int lock_footer = 2131297153;
        public static int mDragView = 2131297158;
        public static int main_bg = 2131297160;
        public static int media_view = 2131297170;
        public static int message_toast = 2131297179;
        public static int middle = 2131297181;
        public static int music_header = 2131297189;
        public static int na_view = 2131297190;
        public static int native_ad_body = 2131297191;
        public static int native_ad_call_to_action = 2131297192;
        public static int native_ad_icon = 2131297193;
        public static int native_ad_social_context = 2131297194;
        public static int native_ad_title = 2131297195;
        public static int native_ad_unit = 2131297196;
        public static int native_ad_view = 2131297197;
        public static int news_layout = 2131297203;
        public static int next_button = 2131297205;
        public static int noti_appname = 2131297211;
        public static int noti_content = 2131297212;
        public static int noti_content_view = 2131297213;
        public static int noti_icon = 2131297214;
        public static int noti_large_icon = 2131297215;
        public static int noti_subtitle = 2131297216;
        public static int noti_time = 2131297217;
        public static int noti_title = 2131297218;
        public static int notification_container = 2131297221;
        public static int overlay = 2131297231;
        public static int page = 2131297239;
        public static int page0 = 2131297240;
        public static int page1 = 2131297241;
        public static int page2 = 2131297242;
        public static int pager_lock = 2131297246;
        public static int passcode_btn0 = 2131297251;
        public static int passcode_btn1 = 2131297252;
        public static int passcode_btn2 = 2131297253;
        public static int passcode_btn3 = 2131297254;
        public static int passcode_btn4 = 2131297255;
        public static int passcode_btn5 = 2131297256;
        public static int passcode_btn6 = 2131297257;
        public static int passcode_btn7 = 2131297258;
        public static int passcode_btn8 = 2131297259;
        public static int passcode_btn9 = 2131297260;
        public static int passcode_btn_back = 2131297261;
        public static int passcode_btn_clear = 2131297262;
        public static int passcode_dot1 = 2131297263;
        public static int passcode_dot2 = 2131297264;
        public static int passcode_dot3 = 2131297265;
        public static int passcode_dot4 = 2131297266;
        public static int passcode_dot5 = 2131297267;
        public static int passcode_dot6 = 2131297268;
        public static int passcode_dot_parent = 2131297269;
        public static int passcode_handler_open = 2131297270;
        public static int passcode_layout = 2131297271;
        public static int passcode_lock_title = 2131297272;
        public static int passlock_layout = 2131297273;
        public static int pattern_layout = 2131297276;
        public static int pattern_lock_title = 2131297277;
        public static int pattern_view = 2131297278;
        public static int permission_layout = 2131297283;
        public static int play_pause_button = 2131297286;
        public static int prev_button = 2131297294;
        public static int primary = 2131297297;
        public static int progress_applying = 2131297301;
        public static int progress_bar = 2131297302;
        public static int progress_fan = 2131297306;
        public static int progress_loading = 2131297309;
        public static int progressbar = 2131297311;
        public static int rate_subtitle_boost = 2131297318;
        public static int rate_title_boost = 2131297319;
        public static int rating_bar = 2131297320;
        public static int recyclerView = 2131297328;
        public static int reset_lock = 2131297345;
        public static int right = 2131297348;
        public static int row_two = 2131297357;
        public static int scroll_page = 2131297369;
        public static int secondary = 2131297407;
        public static int securiy_container = 2131297410;
        public static int securiy_parent = 2131297411;
        public static int seek_bar = 2131297412;
        public static int seek_icon_size = 2131297413;
        public static int seek_icontext_size = 2131297414;
        public static int sides = 2131297436;
        public static int slide_lock_bg = 2131297439;
        public static int slide_lock_text = 2131297440;
        public static int space_wifi = 2131297446;
        public static int splash_image = 2131297450;
        public static int sponsored_label = 2131297455;
        public static int status_view = 2131297471;
        public static int subtitle_perm = 2131297477;
        public static int sw_gesture_dm = 2131297480;
        public static int sw_gesture_feedback = 2131297481;
        public static int temp_view = 2131297510;
        public static int text_battery_value = 2131297517;
        public static int text_request = 2131297519;
        public static int text_view_permission = 2131297520;
        public static int text_view_permission_desc = 2131297521;
        public static int textview_agreement = 2131297522;
        public static int theme_icon = 2131297523;
        public static int theme_tag = 2131297525;
        public static int time_end = 2131297532;
        public static int time_start = 2131297533;
        public static int title_perm = 2131297541;
        public static int toggle = 2131297543;
        public static int top_spacer = 2131297549;
        public static int track_title = 2131297551;
        public static int tvChild = 2131297556;
        public static int tvParent = 2131297557;
        public static int tvTrendingCaption = 2131297558;
        public static int tv_applock_enable_summery = 2131297560;
        public static int tv_applock_fp_summery = 2131297561;
        public static int tv_applock_header = 2131297562;
        public static int tv_applock_info_header = 2131297563;
        public static int tv_applock_note = 2131297564;
        public static int tv_applock_notification_summary = 2131297565;
        public static int tv_applying_theme_msg = 2131297566;
        public static int tv_avatar = 2131297568;
        public static int tv_best_score = 2131297570;
        public static int tv_hiddenlock_enable_summery = 2131297581;
        public static int tv_lock_enable_summery = 2131297584;
        public static int tv_lock_notification_summery = 2131297585;
        public static int tv_lock_notification_summery__music = 2131297586;
        public static int tv_lock_notification_summery_hide = 2131297587;
        public static int tv_score = 2131297607;
        public static int tv_sub_gesture_double_tap = 2131297612;
        public static int tv_sub_gesture_down = 2131297613;
        public static int tv_sub_gesture_down2 = 2131297614;
        public static int tv_sub_gesture_pinch = 2131297615;
        public static int tv_sub_gesture_unpinch = 2131297616;
        public static int tv_sub_gesture_up = 2131297617;
        public static int tv_sub_gesture_up2 = 2131297618;
        public static int tv_sub_gridsize = 2131297619;
        public static int tv_theme_name = 2131297620;
        public static int tvsub_applock_passcode_length = 2131297633;
        public static int tvsub_applock_security_type = 2131297634;
        public static int tvsub_lock_passcode_length = 2131297635;
        public static int tvsub_lock_security_type = 2131297636;
        public static int txt_camera_permission = 2131297640;
        public static int txt_message = 2131297642;
        public static int txt_setting_language = 2131297643;
        public static int txt_title = 2131297647;
        public static int up = 2131297654;
        public static int view_click = 2131297659;
        public static int weatherView = 2131297692;
        public static int webview = 2131297693;
        public static int welcome_cling = 2131297694;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131492893;
        public static int activity_applytheme = 2131492895;
        public static int activity_passcode = 2131492907;
        public static int activity_pattern = 2131492908;
        public static int activity_settings = 2131492909;
        public static int activity_splash = 2131492910;
        public static int activity_web = 2131492913;
        public static int alert_checkbox_message = 2131492948;
        public static int cling_setdefault_layout = 2131492978;
        public static int custom_grid_size_dialog = 2131492980;
        public static int dialog_applock_feature = 2131492985;
        public static int dialog_layout_enable_lock = 2131492989;
        public static int dialog_lockscreen_feature = 2131492990;
        public static int dialog_newtheme_layout = 2131492991;
        public static int dialog_notification_layout = 2131492993;
        public static int dialog_notification_restart = 2131492994;
        public static int dialog_rate_theme_layout = 2131492996;
        public static int dialog_reward_video = 2131492997;
        public static int dialog_setdefault_layout = 2131492998;
        public static int dialog_social_layout = 2131492999;
        public static int dialog_two_button = 2131493000;
        public static int digital_clock_lockscreen = 2131493001;
        public static int digital_clock_widget_ = 2131493002;
        public static int fragment_appdrawer = 2131493017;
        public static int fragment_applock = 2131493018;
        public static int fragment_gesture_settings = 2131493030;
        public static int fragment_help = 2131493031;
        public static int fragment_hiddenlock = 2131493033;
        public static int fragment_iconsize = 2131493035;
        public static int fragment_permissions_check = 2131493036;
        public static int fragment_screenlock = 2131493037;
        public static int fragment_search = 2131493038;
        public static int hide_appitem2 = 2131493041;
        public static int hide_appitem_empty = 2131493042;
        public static int hide_appitem_loading = 2131493043;
        public static int inclide_layout_permission = 2131493059;
        public static int include_layout_search_trending = 2131493062;
        public static int item_theme_side = 2131493070;
        public static int layout_admob_native_ad = 2131493076;
        public static int layout_appnext_ad = 2131493077;
        public static int layout_boost_rate = 2131493078;
        public static int layout_booster_result = 2131493079;
        public static int layout_child_perm = 2131493080;
        public static int layout_control_panel = 2131493082;
        public static int layout_dynamic = 2131493087;
        public static int layout_game = 2131493088;
        public static int layout_game_nofeed = 2131493089;
        public static int layout_inmobi_ad = 2131493090;
        public static int layout_item_permission = 2131493091;
        public static int layout_music = 2131493093;
        public static int layout_music_noty = 2131493094;
        public static int layout_native_admob = 2131493095;
        public static int layout_notification = 2131493099;
        public static int layout_notification_item = 2131493101;
        public static int layout_parent_perm = 2131493102;
        public static int layout_passcodelock = 2131493103;
        public static int layout_patternlock = 2131493104;
        public static int layout_toast = 2131493109;
        public static int layout_weather = 2131493110;
        public static int lock_booster = 2131493118;
        public static int service_lock = 2131493194;
        public static int tools_layout_clock_weather_widget = 2131493213;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_reset_lock = 2131558407;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_more_vert_black_24dp = 2131623945;
        public static int pattern_image_direction_correct_up = 2131623947;
        public static int pattern_image_direction_wrong_up = 2131623948;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gdpr_list_seperator = 2131821067;
        public static int version_name = 2131822036;
        public static int version_name_about = 2131822037;

        private string() {
        }
    }

    public static final class style {
        public static int AlertArrow = 2131886082;
        public static int AlertIcon = 2131886085;
        public static int AlertParent = 2131886086;
        public static int AlertText = 2131886087;
        public static int BoosterResult = 2131886273;
        public static int BoosterResult_Button = 2131886274;
        public static int BoosterResult_Button_Negative = 2131886275;
        public static int BoosterResult_Button_Positive = 2131886276;
        public static int BoosterResult_Desc = 2131886277;
        public static int BoosterResult_Title = 2131886278;
        public static int ControlSeekBarStyle = 2131886286;
        public static int ControlSwitchStyle = 2131886287;
        public static int Home_Menu = 2131886297;
        public static int PadButton = 2131886311;
        public static int UISettings = 2131886479;
        public static int UISettings_Arrow = 2131886480;
        public static int UISettings_Check = 2131886481;
        public static int UISettings_Divider = 2131886482;
        public static int UISettings_DividerShadow = 2131886483;
        public static int UISettings_Divider_Full = 2131886484;
        public static int UISettings_Effect = 2131886485;
        public static int UISettings_EffectImg = 2131886486;
        public static int UISettings_Header = 2131886487;
        public static int UISettings_HideIcon = 2131886488;
        public static int UISettings_Icon = 2131886489;
        public static int UISettings_Parent = 2131886490;
        public static int UISettings_SubParent = 2131886491;
        public static int UISettings_SubTitle = 2131886492;
        public static int UISettings_Tab = 2131886493;
        public static int UISettings_Text = 2131886494;
        public static int UISettings_Title = 2131886495;
        public static int View_Clickable = 2131886496;

        private style() {
        }
    }

    public static final class styleable {
        public static int BubbleSeekBar_bsb_always_show_bubble = 0;
        public static int BubbleSeekBar_bsb_always_show_bubble_delay = 1;
        public static int BubbleSeekBar_bsb_anim_duration = 2;
        public static int BubbleSeekBar_bsb_auto_adjust_section_mark = 3;
        public static int BubbleSeekBar_bsb_bubble_color = 4;
        public static int BubbleSeekBar_bsb_bubble_text_color = 5;
        public static int BubbleSeekBar_bsb_bubble_text_size = 6;
        public static int BubbleSeekBar_bsb_hide_bubble = 7;
        public static int BubbleSeekBar_bsb_is_float_type = 8;
        public static int BubbleSeekBar_bsb_max = 9;
        public static int BubbleSeekBar_bsb_min = 10;
        public static int BubbleSeekBar_bsb_progress = 11;
        public static int BubbleSeekBar_bsb_rtl = 12;
        public static int BubbleSeekBar_bsb_second_track_color = 13;
        public static int BubbleSeekBar_bsb_second_track_size = 14;
        public static int BubbleSeekBar_bsb_section_count = 15;
        public static int BubbleSeekBar_bsb_section_text_color = 16;
        public static int BubbleSeekBar_bsb_section_text_interval = 17;
        public static int BubbleSeekBar_bsb_section_text_position = 18;
        public static int BubbleSeekBar_bsb_section_text_size = 19;
        public static int BubbleSeekBar_bsb_seek_by_section = 20;
        public static int BubbleSeekBar_bsb_seek_step_section = 21;
        public static int BubbleSeekBar_bsb_show_progress_in_float = 22;
        public static int BubbleSeekBar_bsb_show_section_mark = 23;
        public static int BubbleSeekBar_bsb_show_section_text = 24;
        public static int BubbleSeekBar_bsb_show_thumb_text = 25;
        public static int BubbleSeekBar_bsb_thumb_color = 26;
        public static int BubbleSeekBar_bsb_thumb_radius = 27;
        public static int BubbleSeekBar_bsb_thumb_radius_on_dragging = 28;
        public static int BubbleSeekBar_bsb_thumb_text_color = 29;
        public static int BubbleSeekBar_bsb_thumb_text_size = 30;
        public static int BubbleSeekBar_bsb_touch_to_seek = 31;
        public static int BubbleSeekBar_bsb_track_color = 32;
        public static int BubbleSeekBar_bsb_track_size = 33;
        public static int DigitalClockView_anim_in = 0;
        public static int DigitalClockView_anim_out = 1;
        public static int DigitalClockView_digital_layout = 2;
        public static int DigitalSwitcher_digital_shadow_dx = 0;
        public static int DigitalSwitcher_digital_shadow_dy = 1;
        public static int DigitalSwitcher_digital_shadow_radius = 2;
        public static int DigitalSwitcher_digital_size = 3;
        public static int DigitalSwitcher_is_widget = 4;
        public static int SlidingUpPanelLayout_dragView = 0;
        public static int SlidingUpPanelLayout_fadeColor = 1;
        public static int SlidingUpPanelLayout_flingVelocity = 2;
        public static int SlidingUpPanelLayout_overlay = 3;
        public static int SlidingUpPanelLayout_panelHeight = 4;
        public static int SlidingUpPanelLayout_paralaxOffset = 5;
        public static int SlidingUpPanelLayout_shadowHeight = 6;
        public static int[] BubbleSeekBar = {
                R.attr.bsb_always_show_bubble,
                R.attr.bsb_always_show_bubble_delay,
                R.attr.bsb_anim_duration,
                R.attr.bsb_auto_adjust_section_mark,
                R.attr.bsb_bubble_color,
                R.attr.bsb_bubble_text_color,
                R.attr.bsb_bubble_text_size,
                R.attr.bsb_hide_bubble,
                R.attr.bsb_is_float_type,
                R.attr.bsb_max,
                R.attr.bsb_min,
                R.attr.bsb_progress,
                R.attr.bsb_rtl,
                R.attr.bsb_second_track_color,
                R.attr.bsb_second_track_size,
                R.attr.bsb_section_count,
                R.attr.bsb_section_text_color,
                R.attr.bsb_section_text_interval,
                R.attr.bsb_section_text_position,
                R.attr.bsb_section_text_size,
                R.attr.bsb_seek_by_section,
                R.attr.bsb_seek_step_section,
                R.attr.bsb_show_progress_in_float,
                R.attr.bsb_show_section_mark,
                R.attr.bsb_show_section_text,
                R.attr.bsb_show_thumb_text,
                R.attr.bsb_thumb_color,
                R.attr.bsb_thumb_radius,
                R.attr.bsb_thumb_radius_on_dragging,
                R.attr.bsb_thumb_text_color,
                R.attr.bsb_thumb_text_size,
                R.attr.bsb_touch_to_seek,
                R.attr.bsb_track_color,
                R.attr.bsb_track_size
        };
        public static int[] DigitalClockView = {
                R.attr.anim_in,
                R.attr.anim_out,
                R.attr.digital_layout
        };
        public static int[] DigitalSwitcher = {
                R.attr.digital_shadow_dx,
                R.attr.digital_shadow_dy,
                R.attr.digital_shadow_radius,
                R.attr.digital_size,
                R.attr.is_widget
        };
        public static int[] SlidingUpPanelLayout = {
                R.attr.dragView,
                R.attr.fadeColor,
                R.attr.flingVelocity,
                R.attr.overlay,
                R.attr.panelHeight,
                R.attr.paralaxOffset,
                R.attr.shadowHeight
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static int accessibility_config = 2132017152;
        public static int accessibility_service_config = 2132017153;
        public static int music_header_scene = 2132017176;

        private xml() {
        }
    }
}
