package dev.nornedex.client;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
    
        public static int amber_500 = 2131034139;

        public static int coral_500 = 2131034160;

        public static int line = 2131034209;

        public static int line_strong = 2131034210;

        public static int mint_050 = 2131034810;

        public static int mint_100 = 2131034811;

        public static int nav_inactive_blue = 2131034867;

        public static int nav_item = 2131034868;

        public static int purple_600 = 2131034879;

        public static int purple_700 = 2131034880;

        public static int red_500 = 2131034881;

        public static int sand_050 = 2131034884;

        public static int sea_400 = 2131034885;

        public static int sea_500 = 2131034886;

        public static int sea_600 = 2131034887;

        public static int sea_700 = 2131034888;

        public static int sea_800 = 2131034889;

        public static int sea_900 = 2131034890;

        public static int soft_blue_outline = 2131034895;

        public static int surface = 2131034896;

        public static int surface_input = 2131034897;

        public static int surface_selected = 2131034898;

        public static int surface_soft = 2131034899;

        public static int text_on_accent = 2131034906;

        public static int text_primary = 2131034907;

        public static int text_secondary = 2131034908;

        public static int transparent = 2131034911;

        public static int white = 2131034912;
    }

    public static final class drawable {
        private drawable() {}
    
        public static int app_icon = 2131165303;

        public static int bg_app = 2131165306;

        public static int bg_input = 2131165307;

        public static int bg_logo_tile = 2131165308;

        public static int bg_status_orb = 2131165309;

        public static int chip_connected = 2131165318;

        public static int chip_connecting = 2131165319;

        public static int chip_disconnected = 2131165320;

        public static int chip_error = 2131165321;

        public static int ic_delete_24 = 2131165336;

        public static int ic_file_24 = 2131165337;

        public static int ic_history_24 = 2131165338;

        public static int ic_launcher = 2131165340;

        public static int ic_link_24 = 2131165341;

        public static int ic_person_24 = 2131165349;

        public static int ic_plus_24 = 2131165350;

        public static int ic_refresh_24 = 2131165351;

        public static int ic_shield_24 = 2131165353;

        public static int ic_star_24 = 2131165354;

        public static int ic_upload_24 = 2131165355;

        public static int ic_warning_24 = 2131165356;
    }

    public static final class id {
        private id() {}
    
        public static int add_profile_button = 2131230792;

        public static int connect_button = 2131230847;

        public static int connection_hint_label = 2131230848;

        public static int nav_account = 2131231029;

        public static int nav_connect = 2131231030;

        public static int nav_stats = 2131231031;

        public static int nav_subscription = 2131231032;

        public static int profile_details_label = 2131231087;

        public static int profile_title_label = 2131231088;

        public static int root_scroll = 2131231100;

        public static int saved_profiles_card = 2131231105;

        public static int show_saved_profiles_button = 2131231133;

        public static int status_chip = 2131231161;

        public static int status_label = 2131231162;
    }

    public static final class layout {
        private layout() {}
    
        public static int activity_main = 2131427356;
    }

    public static final class menu {
        private menu() {}
    
        public static int bottom_nav = 2131558400;
    }

    public static final class string {
        private string() {}
    
        public static int account_bot_code_fallback = 2131689499;

        public static int account_bot_code_hint = 2131689500;

        public static int account_bot_note = 2131689501;

        public static int account_bot_title = 2131689502;

        public static int account_cancel = 2131689503;

        public static int account_check_updates = 2131689504;

        public static int account_checking = 2131689505;

        public static int account_claim_connect = 2131689506;

        public static int account_claim_hint = 2131689507;

        public static int account_claim_message = 2131689508;

        public static int account_claim_ok = 2131689509;

        public static int account_claim_title = 2131689510;

        public static int account_linking = 2131689511;

        public static int account_linking_await = 2131689512;

        public static int account_linking_fetching = 2131689513;

        public static int account_linking_timeout = 2131689514;

        public static int account_local_failure = 2131689515;

        public static int account_local_failure_hint = 2131689516;

        public static int account_login_telegram = 2131689517;

        public static int account_promo_activate = 2131689518;

        public static int account_promo_activating = 2131689519;

        public static int account_promo_hint = 2131689520;

        public static int account_promo_ok_days = 2131689521;

        public static int account_promo_ok_discount = 2131689522;

        public static int account_promo_ok_replaced = 2131689523;

        public static int account_promo_ok_title = 2131689524;

        public static int account_promo_ok_until = 2131689525;

        public static int account_promo_title = 2131689526;

        public static int account_referral_copied = 2131689527;

        public static int account_referral_copy = 2131689528;

        public static int account_referral_note = 2131689529;

        public static int account_referral_nothing = 2131689530;

        public static int account_referral_revoked = 2131689531;

        public static int account_referral_reward = 2131689532;

        public static int account_referral_share = 2131689533;

        public static int account_referral_share_text = 2131689534;

        public static int account_referral_share_title = 2131689535;

        public static int account_referral_stats = 2131689536;

        public static int account_referral_title = 2131689537;

        public static int account_reset = 2131689538;

        public static int account_reset_confirm = 2131689539;

        public static int account_reset_done = 2131689540;

        public static int account_reset_note = 2131689541;

        public static int account_tg_linked = 2131689542;

        public static int account_tg_linked_named = 2131689543;

        public static int account_tg_linked_note = 2131689544;

        public static int account_tg_unlinked = 2131689545;

        public static int account_tg_unlinked_note = 2131689546;

        public static int account_up_to_date = 2131689547;

        public static int account_update_available = 2131689548;

        public static int account_version = 2131689549;

        public static int action_add_profile = 2131689550;

        public static int action_connect = 2131689551;

        public static int action_disconnect = 2131689552;

        public static int action_import = 2131689553;

        public static int action_saved_profiles = 2131689554;

        public static int action_wait = 2131689555;

        public static int app_name = 2131689557;

        public static int app_tagline = 2131689558;

        public static int apps_bypass_warning_few = 2131689560;

        public static int apps_bypass_warning_many = 2131689561;

        public static int apps_bypass_warning_one = 2131689562;

        public static int apps_defaults_note = 2131689563;

        public static int apps_enable_all = 2131689564;

        public static int apps_forced_row = 2131689565;

        public static int apps_loading = 2131689566;

        public static int apps_locked = 2131689567;

        public static int apps_nothing_found = 2131689568;

        public static int apps_search_hint = 2131689569;

        public static int apps_subtitle = 2131689570;

        public static int apps_summary = 2131689571;

        public static int apps_title = 2131689572;

        public static int bot_username = 2131689573;

        public static int captcha_title = 2131689587;

        public static int connect_location_fallback = 2131689592;

        public static int connect_pick_protocol = 2131689593;

        public static int connect_pick_server = 2131689594;

        public static int connect_protocol_label = 2131689595;

        public static int connect_section_private = 2131689596;

        public static int connect_section_standard = 2131689597;

        public static int connect_section_whitelist = 2131689598;

        public static int connect_server_label = 2131689599;

        public static int connection_hint_busy = 2131689600;

        public static int connection_hint_connected = 2131689601;

        public static int connection_hint_connecting = 2131689602;

        public static int connection_hint_error = 2131689603;

        public static int connection_hint_need_subscription = 2131689604;

        public static int connection_hint_no_profile = 2131689605;

        public static int connection_hint_ready = 2131689606;

        public static int connection_hint_reconnecting = 2131689607;

        public static int connection_hint_trial_over = 2131689608;

        public static int connection_title = 2131689609;

        public static int gate_loading_hint = 2131689615;

        public static int gate_loading_title = 2131689616;

        public static int gate_problem_hint_fallback = 2131689617;

        public static int gate_problem_summary_fallback = 2131689618;

        public static int gate_restricted_note = 2131689619;

        public static int gate_retry = 2131689620;

        public static int nav_account = 2131689724;

        public static int nav_connect = 2131689725;

        public static int nav_stats = 2131689726;

        public static int nav_subscription = 2131689727;

        public static int profile_details_no_port_template = 2131689733;

        public static int profile_details_template = 2131689734;

        public static int profile_empty_details = 2131689735;

        public static int profile_empty_title = 2131689736;

        public static int profile_link_hint = 2131689737;

        public static int profile_section_title = 2131689738;

        public static int saved_profile_active_suffix = 2131689739;

        public static int saved_profiles_empty = 2131689740;

        public static int saved_profiles_subtitle = 2131689741;

        public static int saved_profiles_title = 2131689742;

        public static int stats_footnote = 2131689749;

        public static int stats_in = 2131689750;

        public static int stats_loading = 2131689751;

        public static int stats_month = 2131689752;

        public static int stats_out = 2131689753;

        public static int stats_sessions = 2131689754;

        public static int stats_total = 2131689755;

        public static int status_clipboard_empty = 2131689757;

        public static int status_connected = 2131689758;

        public static int status_connecting = 2131689759;

        public static int status_disconnect_before_delete = 2131689760;

        public static int status_disconnect_before_switch = 2131689761;

        public static int status_disconnected = 2131689762;

        public static int status_disconnecting = 2131689763;

        public static int status_enter_link = 2131689764;

        public static int status_error = 2131689765;

        public static int status_import_error = 2131689766;

        public static int status_invalid_link = 2131689767;

        public static int status_no_profile = 2131689768;

        public static int status_permission_denied = 2131689769;

        public static int status_profile_deleted = 2131689770;

        public static int status_profile_imported = 2131689771;

        public static int status_profile_loaded = 2131689772;

        public static int status_profile_selected = 2131689773;

        public static int status_ready = 2131689774;

        public static int status_reconnecting = 2131689775;

        public static int sub_active = 2131689776;

        public static int sub_awaiting_payment = 2131689777;

        public static int sub_buy = 2131689778;

        public static int sub_creating_invoice = 2131689779;

        public static int sub_discount_note = 2131689780;

        public static int sub_extend = 2131689781;

        public static int sub_extend_hint = 2131689782;

        public static int sub_none = 2131689783;

        public static int sub_not_paid = 2131689784;

        public static int sub_open_link_manually = 2131689785;

        public static int sub_paid = 2131689786;

        public static int sub_pick_plan = 2131689787;

        public static int sub_trial_active = 2131689788;

        public static int sub_trial_note = 2131689789;

        public static int sub_trial_over = 2131689790;

        public static int traffic_title = 2131689791;

        public static int update_cancel = 2131689792;

        public static int update_cancelled = 2131689793;

        public static int update_close = 2131689794;

        public static int update_dialog_download = 2131689795;

        public static int update_dialog_later = 2131689796;

        public static int update_dialog_message = 2131689797;

        public static int update_dialog_title = 2131689798;

        public static int update_downloading = 2131689799;

        public static int update_downloading_percent = 2131689800;

        public static int update_failed = 2131689801;

        public static int update_failed_hint = 2131689802;

        public static int update_install = 2131689803;

        public static int update_install_failed = 2131689804;

        public static int update_no_info = 2131689805;

        public static int update_notification = 2131689806;

        public static int update_open_browser = 2131689807;

        public static int update_ready = 2131689808;
    }

    public static final class style {
        private style() {}
    
        public static int ThemeOverlay_NorneDex_BottomSheetDialog = 2131755751;

        public static int ThemeOverlay_NorneDex_TextInput = 2131755752;

        public static int Theme_NorneDex = 2131755636;

        public static int Widget_NorneDex_BottomSheet = 2131756137;
    }

    public static final class xml {
        private xml() {}
    
        public static int update_paths = 2131886080;
    }
}
