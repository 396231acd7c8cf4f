package com.bratevio.yuenan1;

public final class R {
  private R() {
  }

  public static final class array {
    public static final int urls = 2130903040;

    private array() {
    }
  }

  public static final class color {
    public static final int black = 2131099681;
    public static final int colorAccent = 2131099700;
    public static final int colorMain = 2131099716;
    public static final int colorPrimary = 2131099720;
    public static final int colorPrimaryDark = 2131099721;
    public static final int purple_200 = 2131100565;
    public static final int purple_500 = 2131100566;
    public static final int purple_700 = 2131100567;
    public static final int teal_200 = 2131100580;
    public static final int teal_700 = 2131100581;
    public static final int white = 2131100612;

    private color() {
    }
  }

  public static final class drawable {
    public static final int ic_launcher = 2131231010;
    public static final int ic_launcher_background = 2131231011;
    public static final int ic_launcher_foreground = 2131231012;
    public static final int splash_img = 2131231203;

    private drawable() {
    }
  }

  public static final class id {
    public static final int btn_clearcache = 2131361923;
    public static final int btn_get_file = 2131361925;
    public static final int btn_load = 2131361926;
    public static final int btn_preload = 2131361936;
    public static final int btn_start2 = 2131361939;
    public static final int btn_stop = 2131361940;
    public static final int checkbox = 2131361962;
    public static final int img = 2131362249;
    public static final int spnner = 2131362589;
    public static final int webView1 = 2131362783;
    public static final int webview = 2131362784;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_main = 2131558429;
    public static final int activity_main2 = 2131558430;
    public static final int activity_main3 = 2131558431;
    public static final int activity_x5 = 2131558435;
    public static final int splash_img = 2131558647;

    private layout() {
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131755058;
    public static final int ic_launcher_foreground = 2131755059;
    public static final int ic_launcher_round = 2131755060;

    private mipmap() {
    }
  }

  public static final class string {
    public static final int ADJUST_APP_TOKEN = 2131951616;
    public static final int ADJUST_EVENT_TOKEN_CLICK_LOGIN = 2131951617;
    public static final int ADJUST_EVENT_TOKEN_CLICK_PAYMENT = 2131951618;
    public static final int ADJUST_EVENT_TOKEN_LOGIN_FAILED = 2131951619;
    public static final int ADJUST_EVENT_TOKEN_LOGIN_SUCCESS = 2131951620;
    public static final int ADJUST_EVENT_TOKEN_PAYMENT_FAILED = 2131951621;
    public static final int ADJUST_EVENT_TOKEN_PAYMENT_SUCCESS = 2131951622;
    public static final int ADJUST_EVENT_TOKEN_REGISTER_FAILED = 2131951623;
    public static final int ADJUST_EVENT_TOKEN_REGISTER_SUCCESS = 2131951624;
    public static final int ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_FAILED = 2131951625;
    public static final int ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_SUCCESS = 2131951626;
    public static final int ADJUST_EVENT_TOTAL_PAYMENT = 2131951627;
    public static final int APP_KEY = 2131951628;
    public static final int BASE_URL = 2131951629;
    public static final int GOOGLE_API_KEY = 2131951630;
    public static final int URL_CHECK_UPDATE = 2131951631;
    public static final int app_name = 2131951669;
    public static final int app_scheme = 2131951670;
    public static final int appsflyer_key = 2131951672;
    public static final int com_crashlytics_android_build_id = 2131951697;
    public static final int default_web_client_id = 2131951850;
    public static final int facebook_app_id = 2131951865;
    public static final int facebook_client_token = 2131951866;
    public static final int fb_login_protocol_scheme = 2131951868;
    public static final int firebase_database_url = 2131951870;
    public static final int gcm_defaultSenderId = 2131951874;
    public static final int google_api_key = 2131951876;
    public static final int google_app_id = 2131951877;
    public static final int google_client_id = 2131951878;
    public static final int google_crash_reporting_api_key = 2131951879;
    public static final int google_pay_public_key = 2131951880;
    public static final int google_storage_bucket = 2131951881;
    public static final int project_id = 2131952160;
    public static final int tq_no_browser_text = 2131952184;

    private string() {
    }
  }

  public static final class style {
    public static final int Theme_Sgqjz_dy_android = 2132017825;

    private style() {
    }
  }

  public static final class xml {
    public static final int network_security_config = 2132148229;

    private xml() {
    }
  }
}
