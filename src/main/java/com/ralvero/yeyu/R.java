package com.ralvero.yeyu;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050036;

        private color() {}
    }

    public static final class drawable {
        public static int auth_header_login = 0x7f070056;
        public static int auth_header_sms = 0x7f070057;
        public static int empty_drama = 0x7f070060;
        public static int empty_live = 0x7f070061;
        public static int ic_access_time_filled = 0x7f070064;
        public static int ic_account_balance_wallet = 0x7f070065;
        public static int ic_account_circle = 0x7f070066;
        public static int ic_add_filled = 0x7f070067;
        public static int ic_arrow_back_filled = 0x7f070068;
        public static int ic_badge = 0x7f070069;
        public static int ic_business = 0x7f07006a;
        public static int ic_cake = 0x7f07006b;
        public static int ic_chat_bubble_filled = 0x7f070072;
        public static int ic_chat_bubble_outline = 0x7f070073;
        public static int ic_chat_bubble_outline_filled = 0x7f070074;
        public static int ic_cloud = 0x7f070075;
        public static int ic_dark_mode = 0x7f070076;
        public static int ic_delete_outline = 0x7f070077;
        public static int ic_description = 0x7f070078;
        public static int ic_devices = 0x7f070079;
        public static int ic_dns = 0x7f07007a;
        public static int ic_edit = 0x7f07007b;
        public static int ic_email = 0x7f07007c;
        public static int ic_error_outline = 0x7f07007d;
        public static int ic_feedback = 0x7f07007e;
        public static int ic_flag = 0x7f07007f;
        public static int ic_folder = 0x7f070080;
        public static int ic_group = 0x7f070081;
        public static int ic_headset_mic = 0x7f070082;
        public static int ic_help_outline = 0x7f070083;
        public static int ic_info = 0x7f070084;
        public static int ic_keyboard_arrow_right_filled = 0x7f070085;
        public static int ic_label = 0x7f070086;
        public static int ic_language = 0x7f070087;
        public static int ic_live_tv_filled = 0x7f070088;
        public static int ic_lock = 0x7f070089;
        public static int ic_logout = 0x7f07008a;
        public static int ic_more_horiz_filled = 0x7f07008b;
        public static int ic_notifications = 0x7f07008c;
        public static int ic_palette = 0x7f07008d;
        public static int ic_people_filled = 0x7f07008e;
        public static int ic_person = 0x7f07008f;
        public static int ic_person_add = 0x7f070090;
        public static int ic_person_filled = 0x7f070091;
        public static int ic_person_outline = 0x7f070092;
        public static int ic_phone = 0x7f070093;
        public static int ic_photo_library = 0x7f070094;
        public static int ic_privacy_tip = 0x7f070095;
        public static int ic_public = 0x7f070096;
        public static int ic_public_filled = 0x7f070097;
        public static int ic_qr_code = 0x7f070098;
        public static int ic_refresh = 0x7f070099;
        public static int ic_refresh_filled = 0x7f07009a;
        public static int ic_school = 0x7f07009b;
        public static int ic_search = 0x7f07009c;
        public static int ic_search_filled = 0x7f07009d;
        public static int ic_settings = 0x7f07009e;
        public static int ic_settings_applications = 0x7f07009f;
        public static int ic_shield = 0x7f0700a0;
        public static int ic_star_border = 0x7f0700a1;
        public static int ic_support_agent = 0x7f0700a2;
        public static int ic_swap_horiz = 0x7f0700a3;
        public static int ic_text_fields = 0x7f0700a4;
        public static int ic_translate = 0x7f0700a5;
        public static int ic_video_call_filled = 0x7f0700a6;
        public static int ic_video_label_filled = 0x7f0700a7;
        public static int ic_visibility = 0x7f0700a8;
        public static int ic_visibility_off = 0x7f0700a9;
        public static int ic_volume_off = 0x7f0700aa;
        public static int ic_vpn_key = 0x7f0700ab;
        public static int planet_banner = 0x7f0700b9;
        public static int planet_header_bg = 0x7f0700ba;
        public static int planet_mod_circle = 0x7f0700bb;
        public static int planet_mod_contact = 0x7f0700bc;
        public static int planet_mod_drama = 0x7f0700bd;
        public static int planet_mod_life = 0x7f0700be;
        public static int planet_mod_live = 0x7f0700bf;
        public static int planet_mod_time = 0x7f0700c0;
        public static int splash_logo = 0x7f0700c1;

        private drawable() {}
    }

    public static final class mipmap {
        public static int logo = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_TalkTool = 0x7f0e010f;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;

        private xml() {}
    }
}
