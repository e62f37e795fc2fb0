package com.pelrevio.finanzasvip;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int colorAccent = 2131034155;
        public static int ic_launcher_background = 2131034168;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558498;
        public static int package_name = 2131558482;
        public static int custom_url_scheme = 2131558468;
        public static int bubble_channel_name = 2131558443;
        public static int bubble_channel_desc = 2131558442;
        public static int bubble_notification_title = 2131558452;
        public static int bubble_notification_text = 2131558451;
        public static int bubble_notification_listening = 2131558450;
        public static int bubble_notif_reset = 2131558449;
        public static int bubble_notif_hide = 2131558448;
        public static int fan_settings = 2131558470;
        public static int fan_add_shortcut = 2131558469;
        public static int shortcut_settings_title = 2131558496;
        public static int shortcut_settings_hint = 2131558495;
        public static int shortcut_save = 2131558493;
        public static int voice_settings_title = 2131558534;
        public static int shortcut_restore_defaults = 2131558492;
        public static int shortcut_saved = 2131558494;
        public static int shortcut_need_one = 2131558490;
        public static int shortcut_open_from_voice = 2131558491;
        public static int shortcut_defaults_restored = 2131558489;
        public static int volume_shortcut_label = 2131558547;
        public static int volume_shortcut_hint = 2131558546;
        public static int volume_shortcut_on = 2131558549;
        public static int volume_shortcut_off = 2131558548;
        public static int volume_shortcut_fired_assistant = 2131558544;
        public static int volume_shortcut_fired_listen = 2131558545;
        public static int voice_listen_on = 2131558505;
        public static int voice_listen_off = 2131558504;
        public static int voice_fan_listen_on = 2131558501;
        public static int voice_fan_listen_off = 2131558500;
        public static int voice_notif_listen_on = 2131558526;
        public static int voice_notif_listen_off = 2131558525;
        public static int voice_need_mic = 2131558506;
        public static int voice_unavailable = 2131558535;
        public static int voice_unavailable_help = 2131558536;
        public static int voice_listen_label = 2131558503;
        public static int voice_phrases_hint = 2131558528;
        public static int voice_phrases_section = 2131558529;
        public static int voice_save = 2131558531;
        public static int voice_restore_defaults = 2131558530;
        public static int voice_saved = 2131558532;
        public static int voice_defaults_restored = 2131558499;
        public static int voice_settings_hint = 2131558533;
        public static int voice_fan_phrases = 2131558502;
        public static int voice_notif_phrases = 2131558527;
        public static int bubble_action_camera = 2131558434;
        public static int bubble_action_chat = 2131558435;
        public static int bubble_action_gallery = 2131558437;
        public static int bubble_action_money = 2131558439;
        public static int bubble_action_debts = 2131558436;
        public static int bubble_action_home = 2131558438;
        public static int bubble_action_voice = 2131558441;
        public static int bubble_action_assistant = 2131558433;
        public static int bubble_action_more = 2131558440;
        public static int battery_title = 2131558432;
        public static int battery_message = 2131558429;
        public static int battery_open_settings = 2131558430;
        public static int battery_settings_fail = 2131558431;
        public static int notif_permission_title = 2131558475;
        public static int notif_permission_message = 2131558474;
        public static int notif_permission_allow = 2131558472;
        public static int notif_permission_denied = 2131558473;
        public static int overlay_permission_title = 2131558481;
        public static int overlay_permission_message = 2131558479;
        public static int overlay_permission_open_settings = 2131558480;
        public static int overlay_permission_later = 2131558478;
        public static int overlay_permission_denied = 2131558476;
        public static int overlay_permission_granted = 2131558477;
        public static int bubble_position_reset = 2131558453;
        public static int voice_note_title = 2131558524;
        public static int voice_note_hint = 2131558509;
        public static int voice_note_hold = 2131558511;
        public static int voice_note_slide_lock = 2131558521;
        public static int voice_note_cancel = 2131558507;
        public static int voice_note_mic = 2131558515;
        public static int voice_note_listening = 2131558512;
        public static int voice_note_empty = 2131558508;
        public static int voice_note_retry = 2131558519;
        public static int voice_note_send = 2131558520;
        public static int voice_note_recording = 2131558518;
        public static int voice_note_locked = 2131558513;
        public static int voice_note_locked_hint = 2131558514;
        public static int voice_wa_hint = 2131558537;
        public static int voice_wa_hold = 2131558538;
        public static int voice_wa_slide = 2131558543;
        public static int voice_wa_locked = 2131558540;
        public static int voice_wa_listening_hint = 2131558539;
        public static int voice_wa_locked_hint = 2131558541;
        public static int voice_wa_locked_slide = 2131558542;
        public static int voice_note_prompt = 2131558517;
        public static int voice_note_open_fail = 2131558516;
        public static int voice_note_tap_mic = 2131558522;
        public static int voice_note_hint_system = 2131558510;
        public static int voice_note_tap_system = 2131558523;
        public static int bubble_lock_badge = 2131558445;
        public static int bubble_lock_on = 2131558447;
        public static int bubble_lock_off = 2131558446;
        public static int bubble_status_locked = 2131558454;
        public static int bubble_status_unlocked = 2131558455;
        public static int bubble_disabled_toast = 2131558444;
        public static int capture_need_camera = 2131558464;
        public static int capture_camera_fail = 2131558463;
        public static int capture_pick_photo = 2131558465;
        public static int capture_read_fail = 2131558466;
        public static int capture_title = 2131558467;
        public static int review_body = 2131558484;
        public static int review_action = 2131558483;
        public static int review_channel_desc = 2131558485;
        public static int review_channel_name = 2131558486;
        public static int review_title = 2131558487;
        private string() {}
    }

    public static final class drawable {
        public static int bubble_main_bg = 2131165272;
        public static int bubble_menu_item_bg = 2131165273;
        public static int fv_bubble_action = 2131165276;
        public static int fv_bubble_core = 2131165277;
        public static int ic_bubble_notification = 2131165280;
        public static int ic_fv_plus = 2131165287;
        public static int ic_fv_settings = 2131165288;
        public static int ic_launcher_background = 2131165289;
        public static int ic_launcher_foreground = 2131165290;
        public static int fv_voice_mic_round = 2131165278;
        public static int fv_voice_mic_round_locked = 2131165279;
        public static int splash = 2131165305;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_shortcut_settings = 2131427357;
        public static int activity_voice_settings = 2131427358;
        private layout() {}
    }

    public static final class id {
        public static int shortcut_hint = 2131230875;
        public static int shortcut_list = 2131230876;
        public static int btn_save_shortcuts = 2131230791;
        public static int btn_default_shortcuts = 2131230787;
        public static int edit_camera = 2131230812;
        public static int edit_gallery = 2131230813;
        public static int edit_voice = 2131230816;
        public static int edit_assistant = 2131230811;
        public static int switch_listen = 2131230890;
        public static int switch_volume = 2131230891;
        public static int btn_shortcuts = 2131230792;
        public static int btn_battery = 2131230786;
        public static int btn_save = 2131230790;
        public static int btn_defaults = 2131230788;
        public static int btn_reset_bubble = 2131230789;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int AppTheme_Translucent = 2131623944;
        private style() {}
    }
}
