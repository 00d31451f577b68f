package com.belratro.info;

public final class R {
  private R() {
  }

  public static final class color {
    public static final int backgroundDarkGray = 2131034732;

    public static final int black = 2131034145;

    public static final int ic_launcher_background = 2131034215;

    public static final int white = 2131034730;

    private color() {
    }
  }

  public static final class drawable {
    public static final int ic_launcher_foreground = 2131165320;

    private drawable() {
    }
  }

  public static final class id {
    public static final int back_btn = 2131296343;

    public static final int camera_btn2 = 2131296363;

    public static final int circleFrame = 2131296383;

    public static final int client_scroll = 2131296386;

    public static final int error_txt = 2131296455;

    public static final int fragment_card = 2131296473;

    public static final int fragment_container = 2131296474;

    public static final int header = 2131296487;

    public static final int image_spacer = 2131296502;

    public static final int info_card = 2131296506;

    public static final int info_txt = 2131296508;

    public static final int left_btn = 2131296523;

    public static final int linear_layout = 2131296529;

    public static final int loadcarrier_input = 2131296532;

    public static final int loadcarrier_input_layout = 2131296533;

    public static final int loadcarrier_section_header = 2131296534;

    public static final int location_input = 2131296535;

    public static final int location_input_layout = 2131296536;

    public static final int logo_img = 2131296537;

    public static final int lookup_progress = 2131296538;

    public static final int navigation_layout = 2131296603;

    public static final int no_image_txt = 2131296609;

    public static final int no_stock_txt = 2131296610;

    public static final int right_btn = 2131296648;

    public static final int scan_loadcarrier_barcode_btn = 2131296657;

    public static final int scan_location_barcode_btn = 2131296658;

    public static final int scan_sku_barcode_btn = 2131296659;

    public static final int scrollview_container = 2131296667;

    public static final int sku_input = 2131296690;

    public static final int sku_input_layout = 2131296691;

    public static final int stock_list = 2131296717;

    public static final int sub_info_txt = 2131296721;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_list = 2131492893;

    public static final int activity_main = 2131492894;

    public static final int activity_product = 2131492895;

    public static final int fragment_loadcarrier_info = 2131492916;

    public static final int list_fragment = 2131492919;

    private layout() {
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131623936;

    public static final int ic_launcher_round = 2131623937;

    private mipmap() {
    }
  }

  public static final class string {
    public static final int add_picture = 2131755035;

    public static final int app_name = 2131755038;

    public static final int back = 2131755040;

    public static final int choose_client_title = 2131755048;

    public static final int choose_loadcarrier_title = 2131755050;

    public static final int choose_product_title = 2131755051;

    public static final int failed_loading_image = 2131755065;

    public static final int float_format = 2131755067;

    public static final int int_format = 2131755072;

    public static final int loadcarrier_textinput_hint = 2131755077;

    public static final int location_textinput_hint = 2131755078;

    public static final int logo_alt = 2131755079;

    public static final int no_loadcarriers_on_this_location = 2131755152;

    public static final int no_products_on_this_loadcarrier = 2131755153;

    public static final int no_scanner = 2131755154;

    public static final int no_stock = 2131755155;

    public static final int product_image_alt = 2131755166;

    public static final int product_info = 2131755167;

    public static final int request_error_auth = 2131755168;

    public static final int request_error_network = 2131755169;

    public static final int request_error_no_results = 2131755170;

    public static final int request_error_parse = 2131755171;

    public static final int request_error_server = 2131755172;

    public static final int request_error_timeout = 2131755173;

    public static final int request_error_unknown = 2131755174;

    public static final int saved_api_url_key = 2131755198;

    public static final int saved_auth_token_key = 2131755197;

    public static final int saved_logged_in_key = 2131755199;

    public static final int scan_product_loadcarrier_location = 2131755186;

    public static final int sku_textinput_hint = 2131755188;

    public static final int stock_info = 2131755190;

    private string() {
    }
  }

  public static final class xml {
    public static final int backup_rules = 2131951616;

    public static final int data_extraction_rules = 2131951617;

    public static final int provider_paths = 2131951618;

    private xml() {
    }
  }
}
