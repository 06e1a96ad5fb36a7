package com.ixdefen;

public final class R {

  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099697;
    public static int colorPrimaryDark = 2131099698;
    public static int iconBackground = 2131099766;

    private color() {}
  }

  public static final class drawable {
    public static int assets_app_update_screen = 2131230805;
    public static int assets_battery_low_level_header = 2131230806;
    public static int assets_bluetooth_popup_screen = 2131230807;
    public static int assets_box_firmware_update = 2131230808;
    public static int assets_box_image = 2131230809;
    public static int assets_check_tray_header = 2131230810;
    public static int assets_information_alert = 2131230811;
    public static int assets_innactive_payment_screen = 2131230812;
    public static int assets_location = 2131230813;
    public static int assets_menu = 2131230814;
    public static int assets_noimage = 2131230815;
    public static int assets_offline_mode = 2131230816;
    public static int assets_permissions = 2131230817;
    public static int assets_splash = 2131230818;
    public static int assets_splashbackground = 2131230819;
    public static int assets_storage_screen = 2131230820;
    public static int assets_unexpected_error = 2131230821;
    public static int assets_updatingicon = 2131230822;
    public static int assets_warning_alert = 2131230823;
    public static int ic_launcher = 2131230942;
    public static int ic_launcher_background = 2131230943;
    public static int ic_launcher_round = 2131230944;
    public static int node_modules_reactnativecountrypickermodal_lib_assets_images_close = 2131230982;
    public static int node_modules_reactnativecountrypickermodal_lib_assets_images_closeios = 2131230983;
    public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131230984;
    public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131230985;
    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 2131230986;
    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 2131230987;
    public static int node_modules_reactnativeratings_dist_images_bell = 2131230988;
    public static int node_modules_reactnativeratings_dist_images_heart = 2131230989;
    public static int node_modules_reactnativeratings_dist_images_rocket = 2131230990;
    public static int node_modules_reactnativeratings_dist_images_star = 2131230991;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230992;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230993;
    public static int node_modules_storybook_addonondevicecontrols_dist_components_colorpicker_resources_colorcircle = 2131230994;
    public static int node_modules_storybook_addonondevicecontrols_dist_components_colorpicker_resources_hsv_triangle_mask = 2131230995;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427382;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int BASE_URL = 2131820544;
    public static int ENV = 2131820545;
    public static int STORYBOOK_ENABLED = 2131820546;
    public static int app_name = 2131820577;
    public static int build_config_package = 2131820581;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820613;
    public static int default_web_client_id = 2131820633;
    public static int gcm_defaultSenderId = 2131820692;
    public static int google_api_key = 2131820693;
    public static int google_app_id = 2131820694;
    public static int google_crash_reporting_api_key = 2131820695;
    public static int google_storage_bucket = 2131820696;
    public static int project_id = 2131820785;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886090;

    private style() {}
  }
}
