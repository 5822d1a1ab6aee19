package com.sysanex.manager;

public final class R {
    
    public static final class anim {
        public static final int fade_in = 0x7f040000;
        public static final int fade_out = 0x7f040001;
        public static final int slide_down = 0x7f040002;
        public static final int slide_up = 0x7f040003;
    }

    
    public static final class array {
        public static final int advertisement_time_interval = 0x7f080000;
        public static final int advertisement_time_interval_for_nordic_based = 0x7f080001;
        public static final int txpower = 0x7f080002;
        public static final int txpower_for_nordic_based = 0x7f080003;
    }

    
    public static final class attr {
    }

    
    public static final class color {
        public static final int activity_connect_group_delimiter = 0x7f050001;
        public static final int activity_connect_item_row_delimiter = 0x7f050000;
    }

    
    public static final class dimen {
        public static final int activity_connect_group_delimiter_height = 0x7f060003;
        public static final int activity_connect_item_row_margin = 0x7f060002;
        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
    }

    
    public static final class drawable {
        public static final int ab_background_textured_wizturnmanager = 0x7f020000;
        public static final int ab_bottom_solid_wizturnmanager = 0x7f020001;
        public static final int ab_solid_wizturnmanager = 0x7f020002;
        public static final int ab_stacked_solid_wizturnmanager = 0x7f020003;
        public static final int ab_texture_tile_wizturnmanager = 0x7f020004;
        public static final int ab_transparent_wizturnmanager = 0x7f020005;
        public static final int arrow = 0x7f020006;
        public static final int btn_cab_done_default_wizturnmanager = 0x7f020007;
        public static final int btn_cab_done_focused_wizturnmanager = 0x7f020008;
        public static final int btn_cab_done_pressed_wizturnmanager = 0x7f020009;
        public static final int btn_cab_done_wizturnmanager = 0x7f02000a;
        public static final int bullet_deny = 0x7f02000b;
        public static final int bullet_error = 0x7f02000c;
        public static final int cab_background_bottom_wizturnmanager = 0x7f02000d;
        public static final int cab_background_top_wizturnmanager = 0x7f02000e;
        public static final int close = 0x7f02000f;
        public static final int connect = 0x7f020010;
        public static final int connect_activity_row_background = 0x7f020011;
        public static final int dropdown_down = 0x7f020012;
        public static final int dropdown_up = 0x7f020013;
        public static final int edittext_filter_background = 0x7f020014;
        public static final int ibeacon_icon = 0x7f020015;
        public static final int ic_launcher = 0x7f020016;
        public static final int list_focused_wizturnmanager = 0x7f020017;
        public static final int list_pressed_wizturnmanager = 0x7f020018;
        public static final int lock_locked = 0x7f020019;
        public static final int main = 0x7f02001a;
        public static final int menu_dropdown_panel_wizturnmanager = 0x7f02001b;
        public static final int progress_bg_wizturnmanager = 0x7f02001c;
        public static final int progress_horizontal_wizturnmanager = 0x7f02001d;
        public static final int progress_primary_wizturnmanager = 0x7f02001e;
        public static final int progress_secondary_wizturnmanager = 0x7f02001f;
        public static final int rounded_rectangle_gray_back_gray_border = 0x7f020020;
        public static final int rounded_rectangle_white_back_gray_border = 0x7f020021;
        public static final int search = 0x7f020022;
        public static final int search_background = 0x7f020023;
        public static final int search_background_normal = 0x7f020024;
        public static final int selectable_background_wizturnmanager = 0x7f020025;
        public static final int spinner_ab_default_wizturnmanager = 0x7f020026;
        public static final int spinner_ab_disabled_wizturnmanager = 0x7f020027;
        public static final int spinner_ab_focused_wizturnmanager = 0x7f020028;
        public static final int spinner_ab_pressed_wizturnmanager = 0x7f020029;
        public static final int spinner_background_ab_wizturnmanager = 0x7f02002a;
        public static final int tab_indicator_ab_wizturnmanager = 0x7f02002b;
        public static final int tab_selected_focused_wizturnmanager = 0x7f02002c;
        public static final int tab_selected_pressed_wizturnmanager = 0x7f02002d;
        public static final int tab_selected_wizturnmanager = 0x7f02002e;
        public static final int tab_unselected_focused_wizturnmanager = 0x7f02002f;
        public static final int tab_unselected_pressed_wizturnmanager = 0x7f020030;
        public static final int tab_unselected_wizturnmanager = 0x7f020031;
    }

    
    public static final class id {
        public static final int blank_view = 0x7f0b004b;
        public static final int button_connect = 0x7f0b0052;
        public static final int clear = 0x7f0b0057;
        public static final int close_button_bdaddress = 0x7f0b0045;
        public static final int close_button_major = 0x7f0b0047;
        public static final int close_button_minor = 0x7f0b0049;
        public static final int close_button_uuid = 0x7f0b0043;
        public static final int connect = 0x7f0b0055;
        public static final int container = 0x7f0b0036;
        public static final int delimeter_line1 = 0x7f0b0019;
        public static final int delimeter_line2 = 0x7f0b001d;
        public static final int delimeter_line3 = 0x7f0b0029;
        public static final int delimeter_line4 = 0x7f0b002c;
        public static final int delimeter_line5 = 0x7f0b0021;
        public static final int edittext = 0x7f0b0033;
        public static final int edittext_bdaddress = 0x7f0b0046;
        public static final int edittext_major = 0x7f0b0048;
        public static final int edittext_minor = 0x7f0b004a;
        public static final int edittext_uuid = 0x7f0b0044;
        public static final int edittext_uuid1 = 0x7f0b003a;
        public static final int edittext_uuid2 = 0x7f0b003b;
        public static final int edittext_uuid3 = 0x7f0b003c;
        public static final int edittext_uuid4 = 0x7f0b003d;
        public static final int edittext_uuid5 = 0x7f0b003e;
        public static final int exclamation_mark = 0x7f0b003f;
        public static final int filter_layout = 0x7f0b0042;
        public static final int header_layout = 0x7f0b0040;
        public static final int image_ibeacon = 0x7f0b0053;
        public static final int image_next1 = 0x7f0b0001;
        public static final int image_next10 = 0x7f0b0004;
        public static final int image_next2 = 0x7f0b0008;
        public static final int image_next3 = 0x7f0b000b;
        public static final int image_next4 = 0x7f0b0012;
        public static final int image_next5 = 0x7f0b0015;
        public static final int image_next6 = 0x7f0b001b;
        public static final int image_next7 = 0x7f0b001f;
        public static final int image_next8 = 0x7f0b0023;
        public static final int imageview_dropdown = 0x7f0b0041;
        public static final int layout_advertisement_time_interval = 0x7f0b0014;
        public static final int layout_battery_level = 0x7f0b0017;
        public static final int layout_bdname = 0x7f0b0003;
        public static final int layout_current_time = 0x7f0b001a;
        public static final int layout_led_mode = 0x7f0b0022;
        public static final int layout_major = 0x7f0b0007;
        public static final int layout_manufacturer_name = 0x7f0b002a;
        public static final int layout_minor = 0x7f0b000a;
        public static final int layout_model_number = 0x7f0b0027;
        public static final int layout_password = 0x7f0b002d;
        public static final int layout_sleep_time = 0x7f0b001e;
        public static final int layout_txpower = 0x7f0b0011;
        public static final int layout_uuid = 0x7f0b0000;
        public static final int listview = 0x7f0b0030;
        public static final int listview_empty = 0x7f0b0031;
        public static final int number_picker = 0x7f0b0034;
        public static final int password = 0x7f0b0032;
        public static final int scan = 0x7f0b0056;
        public static final int swipe_refresh_layout = 0x7f0b002f;
        public static final int text_battery_level_value = 0x7f0b0018;
        public static final int text_bd_address = 0x7f0b004e;
        public static final int text_bd_name = 0x7f0b004d;
        public static final int text_bdaddress_value = 0x7f0b0006;
        public static final int text_bdname_value = 0x7f0b0005;
        public static final int text_current_time_value = 0x7f0b001c;
        public static final int text_distance_value = 0x7f0b000f;
        public static final int text_firmware_version_value = 0x7f0b0026;
        public static final int text_hardware_version_value = 0x7f0b0025;
        public static final int text_interval_value = 0x7f0b0016;
        public static final int text_led_mode_value = 0x7f0b0024;
        public static final int text_major = 0x7f0b004f;
        public static final int text_major_value = 0x7f0b0009;
        public static final int text_manufacturer_name_value = 0x7f0b002b;
        public static final int text_measured_power_value = 0x7f0b000e;
        public static final int text_minor = 0x7f0b0050;
        public static final int text_minor_value = 0x7f0b000c;
        public static final int text_model_number_value = 0x7f0b0028;
        public static final int text_proximity_value = 0x7f0b0010;
        public static final int text_rssi = 0x7f0b0051;
        public static final int text_rssi_value = 0x7f0b000d;
        public static final int text_sleep_time_value = 0x7f0b0020;
        public static final int text_txpower_value = 0x7f0b0013;
        public static final int text_uuid = 0x7f0b004c;
        public static final int text_uuid_value = 0x7f0b0002;
        public static final int text_version_name = 0x7f0b002e;
        public static final int textview_empty = 0x7f0b0054;
        public static final int timer_picker = 0x7f0b0035;
        public static final int timer_picker_endtime = 0x7f0b0039;
        public static final int timer_picker_starttime = 0x7f0b0038;
        public static final int toggle_button = 0x7f0b0037;
    }

    
    public static final class layout {
        public static final int activity_connect = 0x7f030000;
        public static final int activity_intro = 0x7f030001;
        public static final int activity_main = 0x7f030002;
        public static final int dialog_authentication = 0x7f030003;
        public static final int dialog_one_edittext = 0x7f030004;
        public static final int dialog_one_numberpicker = 0x7f030005;
        public static final int dialog_one_timepicker = 0x7f030006;
        public static final int dialog_radio_buttons = 0x7f030007;
        public static final int dialog_setting_sleeptime = 0x7f030008;
        public static final int dialog_setting_uuid = 0x7f030009;
        public static final int peripheral_list_empty = 0x7f03000a;
        public static final int peripheral_list_header = 0x7f03000b;
        public static final int peripheral_list_row = 0x7f03000c;
    }

    
    public static final class menu {
        public static final int connect_activity_actionbar = 0x7f0a0000;
        public static final int main_activity_actionbar = 0x7f0a0001;
    }

    
    public static final class string {
        public static final int actionbar_clear = 0x7f070036;
        public static final int actionbar_connected = 0x7f070037;
        public static final int actionbar_connecting = 0x7f070039;
        public static final int actionbar_disconnected = 0x7f070038;
        public static final int actionbar_scan = 0x7f070034;
        public static final int actionbar_stop = 0x7f070035;
        public static final int app_name = 0x7f070000;
        public static final int authentication = 0x7f070006;
        public static final int back_exit = 0x7f070007;
        public static final int battery_level = 0x7f070016;
        public static final int bd_address = 0x7f07000a;
        public static final int bd_name = 0x7f070009;
        public static final int cancel = 0x7f070005;
        public static final int connect = 0x7f07000e;
        public static final int connected = 0x7f070013;
        public static final int copyright = 0x7f070001;
        public static final int current_time = 0x7f070017;
        public static final int disabled = 0x7f070026;
        public static final int distance = 0x7f070010;
        public static final int enabled = 0x7f070025;
        public static final int end_time = 0x7f070028;
        public static final int error_ble_not_support = 0x7f07002a;
        public static final int error_connection_wrong = 0x7f07002c;
        public static final int error_disconneted = 0x7f07002b;
        public static final int error_is_not_connected = 0x7f07002d;
        public static final int error_null_peripheral = 0x7f070029;
        public static final int firmware_version = 0x7f07001b;
        public static final int hardware_version = 0x7f07001a;
        public static final int hint_bd_address = 0x7f070031;
        public static final int hint_major = 0x7f070032;
        public static final int hint_minor = 0x7f070033;
        public static final int hint_uuid = 0x7f070030;
        public static final int interval = 0x7f070015;
        public static final int led_mode = 0x7f070019;
        public static final int major = 0x7f07000b;
        public static final int manufacturer_name = 0x7f07001d;
        public static final int measured_power = 0x7f07000f;
        public static final int minor = 0x7f07000c;
        public static final int model_number = 0x7f07001c;
        public static final int no_maching_peripheral = 0x7f07002f;
        public static final int no_scanned_peripheral = 0x7f07002e;
        public static final int ok = 0x7f070004;
        public static final int password = 0x7f070012;
        public static final int password_guide = 0x7f070003;
        public static final int proximity = 0x7f070011;
        public static final int rssi = 0x7f07000d;
        public static final int sleep_time = 0x7f070018;
        public static final int start_time = 0x7f070027;
        public static final int toast_authorization_failure = 0x7f070022;
        public static final int toast_authorization_success = 0x7f070021;
        public static final int toast_connected = 0x7f070020;
        public static final int toast_password_change_failure = 0x7f070024;
        public static final int toast_password_change_success = 0x7f070023;
        public static final int tx_power = 0x7f070014;
        public static final int unit_dbm = 0x7f07001e;
        public static final int unit_distance = 0x7f07001f;
        public static final int unknown = 0x7f070002;
        public static final int uuid = 0x7f070008;
    }

    
    public static final class style {
        public static final int ActionBarTabStyle_Wizturnmanager = 0x7f090007;
        public static final int ActionBar_Solid_Wizturnmanager = 0x7f090003;
        public static final int ActionBar_Transparent_Wizturnmanager = 0x7f090004;
        public static final int ActionButton_CloseMode_Wizturnmanager = 0x7f09000a;
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
        public static final int DropDownListView_Wizturnmanager = 0x7f090006;
        public static final int DropDownNav_Wizturnmanager = 0x7f090008;
        public static final int PopupMenu_Wizturnmanager = 0x7f090005;
        public static final int ProgressBar_Wizturnmanager = 0x7f090009;
        public static final int Theme_Wizturnmanager = 0x7f090002;
        public static final int Theme_Wizturnmanager_Widget = 0x7f09000b;
    }
}
