package com.evdania.foodclient;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int launcher_background = 2130837508;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 2130968582;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class plurals {
    private plurals() {
    }

    public static int retry_after = 2131296256;
  }

  public static final class string {
    private string() {
    }

    public static int account_suspended = 2131361792;

    public static int account_title = 2131361793;

    public static int all_offline = 2131361794;

    public static int api_version = 2131361798;

    public static int app_name = 2131361799;

    public static int available_now = 2131361800;

    public static int blocked_title = 2131361801;

    public static int cancel = 2131361809;

    public static int catalog_delivery = 2131361810;

    public static int catalog_pickup = 2131361811;

    public static int catalog_register = 2131361812;

    public static int close_offer = 2131361814;

    public static int email = 2131361819;

    public static int first_offer_notice = 2131361820;

    public static int follow_explanation = 2131361821;

    public static int follow_locality = 2131361822;

    public static int hide_password = 2131361823;

    public static int invalid_credentials = 2131361826;

    public static int invalid_input = 2131361827;

    public static int local_logout_only = 2131361828;

    public static int local_offers = 2131361829;

    public static int locality = 2131361830;

    public static int location_manual = 2131361831;

    public static int login_subtitle = 2131361832;

    public static int login_title = 2131361833;

    public static int merchant_browse_area = 2131361900;

    public static int merchant_empty = 2131361901;

    public static int merchant_load_failed = 2131361902;

    public static int merchant_missing = 2131361903;

    public static int merchant_profile = 2131361904;

    public static int more_offers = 2131361905;

    public static int network_unavailable = 2131361907;

    public static int no_local_offers = 2131361908;

    public static int no_matching_offers = 2131361909;

    public static int offer_offline = 2131361911;

    public static int offer_online = 2131361912;

    public static int offer_search = 2131361913;

    public static int offer_unavailable = 2131361914;

    public static int offline_offers = 2131361915;

    public static int offline_title = 2131361916;

    public static int onboarding_pending = 2131361917;

    public static int password = 2131361918;

    public static int rate_limited = 2131361921;

    public static int reset_local = 2131361922;

    public static int reset_local_confirm = 2131361923;

    public static int retry = 2131361924;

    public static int search_catalog = 2131361925;

    public static int server_unavailable = 2131361927;

    public static int session_expired = 2131361928;

    public static int show_password = 2131361929;

    public static int sign_in = 2131361930;

    public static int sign_out = 2131361931;

    public static int sign_out_all = 2131361932;

    public static int sign_out_all_confirm = 2131361933;

    public static int signed_in = 2131361934;

    public static int starting = 2131361936;

    public static int storage_unavailable = 2131361941;

    public static int unexpected_response = 2131361947;

    public static int unfollow_locality = 2131361948;

    public static int update_account = 2131361949;

    public static int use_nearby = 2131361950;

    public static int verify_email = 2131361951;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_FoodClientDelivery = 2131427337;
  }

  public static final class xml {
    private xml() {
    }

    public static int data_extraction_rules = 2131558400;

    public static int network_security_config = 2131558401;
  }
}
