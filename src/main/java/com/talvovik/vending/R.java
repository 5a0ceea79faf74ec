package com.talvovik.vending;

public final class R {
  private R() {}

  public static final class color {
    public static int buy_action = 0x7f010000;
    public static int buy_action_pressed = 0x7f010001;
    public static int buy_bg = 0x7f010002;
    public static int buy_brand = 0x7f010003;
    public static int buy_fail = 0x7f010004;
    public static int buy_ok = 0x7f010005;
    public static int buy_on_action = 0x7f010006;
    public static int buy_soldout_bg = 0x7f010007;
    public static int buy_stroke = 0x7f010008;
    public static int buy_surface = 0x7f010009;
    public static int buy_surface_pressed = 0x7f01000a;
    public static int buy_text = 0x7f01000b;
    public static int buy_text_disabled = 0x7f01000c;
    public static int buy_text_muted = 0x7f01000d;
    public static int buy_warn = 0x7f01000e;
    public static int vem_accent = 0x7f01000f;
    public static int vem_bg = 0x7f010010;
    public static int vem_card_bg = 0x7f010011;
    public static int vem_card_pressed = 0x7f010012;
    public static int vem_cell_fault_bg = 0x7f010013;
    public static int vem_cell_fault_text = 0x7f010014;
    public static int vem_cell_low_bg = 0x7f010015;
    public static int vem_cell_low_text = 0x7f010016;
    public static int vem_cell_normal_bg = 0x7f010017;
    public static int vem_cell_normal_text = 0x7f010018;
    public static int vem_cell_out_bg = 0x7f010019;
    public static int vem_cell_out_text = 0x7f01001a;
    public static int vem_cell_suspended_bg = 0x7f01001b;
    public static int vem_cell_suspended_text = 0x7f01001c;
    public static int vem_cell_unavailable_bg = 0x7f01001d;
    public static int vem_cell_unavailable_text = 0x7f01001e;
    public static int vem_danger = 0x7f01001f;
    public static int vem_error = 0x7f010020;
    public static int vem_idle = 0x7f010021;
    public static int vem_log_bg = 0x7f010022;
    public static int vem_log_text = 0x7f010023;
    public static int vem_ok = 0x7f010024;
    public static int vem_on_primary = 0x7f010025;
    public static int vem_primary = 0x7f010026;
    public static int vem_primary_pressed = 0x7f010027;
    public static int vem_stroke = 0x7f010028;
    public static int vem_stroke_soft = 0x7f010029;
    public static int vem_surface = 0x7f01002a;
    public static int vem_surface_alt = 0x7f01002b;
    public static int vem_text = 0x7f01002c;
    public static int vem_text_disabled = 0x7f01002d;
    public static int vem_text_muted = 0x7f01002e;
    public static int vem_warn = 0x7f01002f;

    private color() {}
  }

  public static final class dimen {
    public static int buy_elevation_card = 0x7f020000;
    public static int buy_text_name = 0x7f020001;
    public static int buy_text_price = 0x7f020002;
    public static int vem_button_height = 0x7f020003;
    public static int vem_cell_min_height = 0x7f020004;
    public static int vem_divider_height = 0x7f020005;
    public static int vem_elevation_m = 0x7f020006;
    public static int vem_elevation_s = 0x7f020007;
    public static int vem_radius_l = 0x7f020008;
    public static int vem_radius_m = 0x7f020009;
    public static int vem_radius_s = 0x7f02000a;
    public static int vem_space_l = 0x7f02000b;
    public static int vem_space_m = 0x7f02000c;
    public static int vem_space_s = 0x7f02000d;
    public static int vem_space_xl = 0x7f02000e;
    public static int vem_space_xs = 0x7f02000f;
    public static int vem_space_xxl = 0x7f020010;
    public static int vem_tab_height = 0x7f020011;
    public static int vem_text_body = 0x7f020012;
    public static int vem_text_button = 0x7f020013;
    public static int vem_text_grid_no = 0x7f020014;
    public static int vem_text_price = 0x7f020015;
    public static int vem_text_section = 0x7f020016;
    public static int vem_text_tab = 0x7f020017;
    public static int vem_text_title = 0x7f020018;
    public static int vem_touch_min = 0x7f020019;

    private dimen() {}
  }

  public static final class drawable {
    public static int bg_button_outline_buy = 0x7f030000;
    public static int bg_button_primary_buy = 0x7f030001;
    public static int bg_dialog = 0x7f030002;
    public static int bg_dialog_buy = 0x7f030003;
    public static int bg_input = 0x7f030004;
    public static int bg_input_buy = 0x7f030005;
    public static int bg_log = 0x7f030006;
    public static int bg_product = 0x7f030007;
    public static int bg_product_buy = 0x7f030008;
    public static int bg_product_soldout = 0x7f030009;

    private drawable() {}
  }

  public static final class id {
    public static int btnClose = 0x7f040000;
    public static int btnReadCancel = 0x7f040001;
    public static int btnReadRetry = 0x7f040002;
    public static int btnRefresh = 0x7f040003;
    public static int cabinetBar = 0x7f040004;
    public static int container = 0x7f040005;
    public static int pbRead = 0x7f040006;
    public static int productGrid = 0x7f040007;
    public static int productScroll = 0x7f040008;
    public static int readingOverlay = 0x7f040009;
    public static int resultRoot = 0x7f04000a;
    public static int svReadCard = 0x7f04000b;
    public static int svResultCard = 0x7f04000c;
    public static int tabDebug = 0x7f04000d;
    public static int tabRestock = 0x7f04000e;
    public static int tvAmount = 0x7f04000f;
    public static int tvCard = 0x7f040010;
    public static int tvContact = 0x7f040011;
    public static int tvDetail = 0x7f040012;
    public static int tvEmpty = 0x7f040013;
    public static int tvHardware = 0x7f040014;
    public static int tvHeadline = 0x7f040015;
    public static int tvHint = 0x7f040016;
    public static int tvMark = 0x7f040017;
    public static int tvName = 0x7f040018;
    public static int tvOrder = 0x7f040019;
    public static int tvPrice = 0x7f04001a;
    public static int tvReadAmount = 0x7f04001b;
    public static int tvReadCard = 0x7f04001c;
    public static int tvReadCardWarn = 0x7f04001d;
    public static int tvReadSlot = 0x7f04001e;
    public static int tvReadStatus = 0x7f04001f;
    public static int tvReadTitle = 0x7f040020;
    public static int tvSlotLabel = 0x7f040021;
    public static int tvStatus = 0x7f040022;
    public static int tvStock = 0x7f040023;
    public static int tvSubtitle = 0x7f040024;
    public static int tvTemperature = 0x7f040025;
    public static int tvTitle = 0x7f040026;
    public static int tvVersion = 0x7f040027;

    private id() {}
  }

  public static final class layout {
    public static int activity_debug = 0x7f050000;
    public static int activity_restock = 0x7f050001;
    public static int activity_sale_result = 0x7f050002;
    public static int activity_standby = 0x7f050003;
    public static int item_product = 0x7f050004;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f060000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f070000;
    public static int channel_core_desc = 0x7f070001;
    public static int channel_core_name = 0x7f070002;
    public static int maintenance_back = 0x7f070003;
    public static int maintenance_hardware = 0x7f070004;
    public static int maintenance_refresh = 0x7f070005;
    public static int maintenance_title = 0x7f070006;
    public static int sale_badge_fault = 0x7f070007;
    public static int sale_cabinet_empty = 0x7f070008;
    public static int sale_cancel = 0x7f070009;
    public static int sale_contact_format = 0x7f07000a;
    public static int sale_contact_no_dialer = 0x7f07000b;
    public static int sale_device_checking = 0x7f07000c;
    public static int sale_device_fault = 0x7f07000d;
    public static int sale_device_fault_hint = 0x7f07000e;
    public static int sale_device_ready = 0x7f07000f;
    public static int sale_dispensing = 0x7f070010;
    public static int sale_empty = 0x7f070011;
    public static int sale_floor_empty = 0x7f070012;
    public static int sale_not_purchasable = 0x7f070013;
    public static int sale_ordering = 0x7f070014;
    public static int sale_price_format = 0x7f070015;
    public static int sale_price_unset = 0x7f070016;
    public static int sale_processing_restore = 0x7f070017;
    public static int sale_read_card = 0x7f070018;
    public static int sale_read_card_hidden = 0x7f070019;
    public static int sale_read_card_warn = 0x7f07001a;
    public static int sale_read_charging = 0x7f07001b;
    public static int sale_read_detected = 0x7f07001c;
    public static int sale_read_failed = 0x7f07001d;
    public static int sale_read_retry = 0x7f07001e;
    public static int sale_read_timeout_back = 0x7f07001f;
    public static int sale_read_title = 0x7f070020;
    public static int sale_read_waiting = 0x7f070021;
    public static int sale_result_back_hint = 0x7f070022;
    public static int sale_result_card = 0x7f070023;
    public static int sale_result_failed = 0x7f070024;
    public static int sale_result_order = 0x7f070025;
    public static int sale_result_success = 0x7f070026;
    public static int sale_sold_out = 0x7f070027;
    public static int sale_status_fault = 0x7f070028;
    public static int sale_status_out_of_stock = 0x7f070029;
    public static int sale_status_suspended = 0x7f07002a;
    public static int sale_stock_left = 0x7f07002b;
    public static int sale_temperature_format = 0x7f07002c;
    public static int sale_temperature_unknown = 0x7f07002d;
    public static int selfcheck_backup_orders = 0x7f07002e;
    public static int selfcheck_copy = 0x7f07002f;
    public static int selfcheck_export = 0x7f070030;
    public static int selfcheck_rerun = 0x7f070031;
    public static int selfcheck_running = 0x7f070032;
    public static int selfcheck_title = 0x7f070033;
    public static int service_running = 0x7f070034;
    public static int service_running_desc = 0x7f070035;
    public static int standby_hint = 0x7f070036;
    public static int standby_title = 0x7f070037;
    public static int version_format = 0x7f070038;

    private string() {}
  }

  public static final class style {
    public static int BuyDialog = 0x7f080000;
    public static int Theme_Vem = 0x7f080001;
    public static int Theme_Vem_Buy = 0x7f080002;
    public static int Theme_Vem_Kiosk = 0x7f080003;
    public static int VemButton = 0x7f080004;
    public static int VemButton_Danger = 0x7f080005;
    public static int VemButton_Primary = 0x7f080006;
    public static int VemButton_Secondary = 0x7f080007;
    public static int VemDialog = 0x7f080008;
    public static int VemTab = 0x7f080009;

    private style() {}
  }

  public static final class xml {
    public static int device_filter = 0x7f090000;
    public static int network_security_config = 0x7f090001;
    public static int update_file_paths = 0x7f090002;

    private xml() {}
  }
}
