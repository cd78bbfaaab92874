/*
 * Holds string and int constants shared across the SDK: SharedPreferences keys, float view tags,
 * game log event names, an error code, and the "@@" separator with the default daily online record
 * built from it. Nothing here is computed at run time; code that reads a key and code that writes
 * it must agree on its value format.
 */
package com.weldeno.base;

/**
 * Shared constants: SharedPreferences keys, float tags, log event names and error codes.
 */
public class MuuConsts {

    /** Separator of the records below; used with String.split, so it must hold no regex metacharacter. */
    public static final String SPLIT_STRING = "@@";

    /** "onlineSeconds@@date@@isLucky" record of the daily online time. */
    public static final String CORE_INFO = "muu_core_info";
    public static final String DEFAULT_STRING = "0" + SPLIT_STRING + "0" + SPLIT_STRING + "false";

    // Float tags
    public static final String FLOAT_TAG_18 = "muu_float_tag_18";
    public static final String FLOAT_TAG_GAME_ICON = "muu_float_tag_game_icon";

    // Game log event names
    public static final String LOG_ACTIVITY_RESUME = "activity_resume";
    public static final String LOG_ACTIVITY_STOP = "activity_stop";
    public static final String LOG_OPEN_EXIT_DIALOG = "open_exit_dialog";
    public static final String LOG_CLOSE_EXIT_DIALOG = "close_exit_dialog";
    public static final String LOG_EXIT_APP = "exit_app";
    public static final String LOG_FB_LOGIN_SUC = "fb_login_success";
    public static final String LOG_FB_LOGIN_FAIL = "fb_login_fail";
    public static final String LOG_GOOGLE_LOGIN_SUC = "google_login_success";
    public static final String LOG_GOOGLE_LOGIN_FAIL = "google_login_fail";

    // Error codes
    public static final int SKU_NULL_ERROR = 30001;

    // SharedPreferences keys
    public static final String SP_ARRAIGN_SWITCH = "muu_arraign_switch";
    /**
     * Holds "1@@" plus TimeUtils.getTimeString() as CouponDialog.show() writes it; the date part
     * marks the day the list was last shown.
     */
    public static final String SP_COUPON_CHECK = "muu_coupon_check";
    public static final String SP_COUPON_LIST_CTRL = "muu_coupon_list_ctrl";
    public static final String SP_EXCHANGE_TYPE = "muu_exchange_type";
    public static final String SP_FB_PRIVACY_POLICY = "muu_fb_privacy_policy";
    public static final String SP_GOOGLE_LOGIN = "muu_google_login";
    public static final String SP_GV_CHECK = "muu_gv_check";
    public static final String SP_HINT_CONTENT = "muu_hint_content";
    public static final String SP_MUU_ADJUST_ID = "muu_adjust_id";
    public static final String SP_MUU_FCM_TOKEN = "muu_fcm_token";
    public static final String SP_ORDER_LIST = "muu_order_list";
    public static final String SP_PAYMENT_URL = "muu_payment_url";
    public static final String SP_UPLOAD_LOG = "muu_upload_log";
    /**
     * City and location are read and written through DataStorage; SP_LOCATION_TIME holds the epoch
     * milliseconds of the last location save.
     */
    public static final String SP_CITY = "muu_city";
    public static final String SP_LOCATION = "muu_location";
    public static final String SP_LOCATION_TIME = "muu_location_time";
}
