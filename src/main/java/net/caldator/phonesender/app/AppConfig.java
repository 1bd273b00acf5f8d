/*
 * Central table of server addresses: mutable string fields name PHP request endpoints and HTML or
 * PHP pages, and a separate block of final, host-less paths under /v1. Every URL_ field is built
 * by appending a file name to URL while the class initializes, in declaration order. That happens
 * once, so each stored value reflects what URL held at that moment, which is the empty string
 * here. The final block is not derived from URL.
 */
package net.caldator.phonesender.app;

public class AppConfig {
    /**
     * Fields below copy this value when the class initializes, so assigning URL later leaves every
     * URL_ field unchanged; each would have to be reassigned on its own.
     */
    public static String URL = "";
    /**
     * Not final, and no initializer here reads it. It has no trailing slash, and each CORE_ path
     * starts with one, so appending a path gives exactly one slash between host and path.
     */
    public static String CORE_BASE_URL = "https://core.example";
    /**
     * Both start empty and no field here is derived from them, so setting them later affects only
     * code that reads them directly.
     */
    public static String IMAGE_BASE = "";
    public static String AJAX_URL = "";
    /**
     * With URL empty this evaluates to just "login_170109.php", a relative name; the same holds
     * for every URL_ field below.
     */
    public static String URL_LOGIN = URL + "login_170109.php";
    public static String URL_REGISTER = URL + "register.php";
    public static String URL_FIND_PASSWORD = URL + "find_password.php";
    public static String URL_CHANGE_HP = URL + "change_hp.php";
    public static String URL_REQ_GROUPS = URL + "req-groups.php";
    public static String URL_REQ_SET_PUSH = URL + "req-set-push.php";
    public static String URL_QA_WRITE = URL + "req-qa-write.php";
    public static String URL_REQ_DEL_QA = URL + "req-del-qa.php";

    public static String URL_REQ_MSG = URL + "req-message.php";
    public static String URL_REQ_KT_MSG = URL + "req-kt-message.php";
    public static String URL_REQ_EDIT_MSG = URL + "req-edit-message.php";
    public static String URL_REQ_SAVE_IMAGE = URL + "req-save-image.php";
    public static String URL_REQ_DELETE_IMAGE = URL + "req-delete-image.php";
    public static String URL_REQ_SAVE_CONTENT = URL + "req-save-content.php";
    public static String URL_REQ_GROUP_MSG = URL + "req-group-message.php";
    public static String URL_REQ_CHECK_PW = URL + "req-check-pw.php";
    public static String URL_REQ_RESET_PW = URL + "req-reset-pw.php";
    public static String URL_REQ_SETTING = URL + "req-setting.php";
    public static String URL_REQ_SEND_MESSAGE = URL + "send-message.php";
    /**
     * Numeric suffixes in some file names are part of the literal path string and are not computed
     * from anything.
     */
    public static String URL_REQ_SEND_KT_MESSAGE = URL + "send-kt-message_180330.php";
    public static String URL_REQ_SEND_KEYWORD_MESSAGE = URL + "send-keyword-message_180423.php";
    public static String URL_REQ_SEND_RESULT_UPDATE = URL + "send-message-log-170321.php";
    public static String URL_REQ_MASS_MESSAGE_UPDATE = URL + "update_message_170925.php";
    public static String URL_REQ_SEND_MMS_COUNT = URL + "send-mms-count.php";
    public static String URL_REQ_KEYWORD_MSG = URL + "req-keyword-message.php";

    public static String URL_REQ_RESELLER_CODE = URL + "req_reseller_code.php";
    public static String URL_REQ_GROUP_CODE = URL + "req_group_code.php";
    public static String URL_REQ_REGIST_CANCEL = URL + "req_regist_cancel.php";

    public static String URL_REQ_REPEAT_MSG = URL + "req-repeat-message.php";

    public static String URL_REQ_GET_MASS_MESSAGE = URL + "req_mass_send_170925.php";
    public static String URL_TOTAL_COUNT = URL + "total_count.php";

    public static String URL_UNDER_CONSTRUCTION = URL + "under_construction.php";

    public static String URL_PAYMENT_YEAR = URL + "payment_year.php";

    public static String URL_REQ_MASS_STEP_LOG = URL + "mass_log_step_170925.php";
    public static String URL_REQ_CALLBACK_STEP_LOG = URL + "callback_log.php";

    public static String URL_REQ_APP_VERSION = URL + "req_app_version.php";
    public static String URL_REQ_SEND_INVITE = URL + "req_send_invite.php";
    public static String URL_INVITE_LIST = URL + "invite_list.php";

    /*
     * WEB ACCESS
     * */
    public static String URL_PROFILE_IMG = URL + "profile-img.html";
    /**
     * These page addresses are built from URL in the same way as the request endpoints above, so
     * they are relative names too.
     */
    public static String URL_IMAGE = URL + "image.html";
    public static String URL_MASS_REPEAT_IMAGE = URL + "image.php";
    /**
     * The three policy addresses share one page and differ only by the pos query value, 1, 2 or 3,
     * which is fixed in the string.
     */
    public static String URL_POLICY1 = URL + "policy.html?pos=1";
    public static String URL_POLICY2 = URL + "policy.html?pos=2";
    public static String URL_POLICY3 = URL + "policy.html?pos=3";
    public static String URL_STATUS = URL + "member_statics.php";
    public static String URL_SEND_STATICS = URL + "member_send_statics.php";

    public static String URL_NEWS = URL + "notice.html";
    public static String URL_NEWS_DETAIL = URL + "notice-detail.html";
    public static String URL_QA = URL + "qa.html";
    public static String URL_QA_DETAIL = URL + "qa-detail.html";


    public static String URL_MSG = URL + "message.html";
    public static String URL_GROUP_MSG = URL + "group_message.html";
    public static String URL_REGULARMMS = URL + "regular_msg.php";
    public static String URL_CUSTOMER = URL + "m_custom_list.php";
    public static String URL_CUSTOMER_PATTERN = URL + "m_custom_pattern.php";

    public static String URL_ASSISTANT = URL + "m_week_report.php";
    public static String URL_STATIS = URL + "statis.html";
    public static String URL_AUTORESPONSE = URL + "auto_msg.php";
    public static String URL_RECORDS = URL + "records.html";
    public static String URL_GROUP = URL + "group.html";
    public static String URL_NOSENDING = URL + "nosending.html";
    public static String URL_GALLERY = URL + "gallery_170407.php";

    public static String URL_MESSAGEBOX = URL + "messagebox.html";
    public static String URL_USAGE = URL + "usage.html";
    public static String URL_FAQ = URL + "faq.html";

    public static String URL_PAYMENT = URL + "billing_onestore_190227.php";
    public static String URL_PAYMENT_SINGLE = URL + "payment_onestore_190227.php";
    public static String URL_PAYMENT_PRODUCT = URL + "billing_product.php";
    public static String URL_PAY_LIST = URL + "billing_list_170323.php";

    public static String URL_KT_SERVICE = URL + "m_kt_service.php";

    public static String URL_KEYWORD_LIST = URL + "m_keyword_list.php";
    public static String URL_FORWARD_LIST = URL + "m_forward_list.php";

    public static String URL_MASS_GROUP_LIST = URL + "m_mass_group_list.php";
    public static String URL_MASS_HISTORY = URL + "m_mass_history.php";

    public static String URL_REPEAT_LIST = URL + "m_repeat_list.php";
    public static String URL_REPEAT_GROUP_LIST = URL + "m_repeat_group_list.php";
    public static String URL_REPEAT_HISTORY = URL + "m_repeat_history.php";
    public static String URL_APP_MAIN_IMAGE = URL + "app_main.php";
    public static String URL_COUPON = URL + "coupon.php";
    public static String URL_SHOP_EVENT = URL + "m_event_list.php";
    public static String URL_REQ_APP_STATUS = URL + "req-app-status.php";

    /**
     * From here the constants are final compile-time values, so Java inlines them into any class
     * that reads them, and changing one means recompiling those classes. Each is a path starting
     * with /v1 and carrying no host.
     */
    public static final String CORE_SENDER_ME = "/v1/senders/me";
    public static final String CORE_PAIR = "/v1/senders/pair";
    public static final String CORE_VERIFY_OTP = "/v1/senders/verify-otp";
    public static final String CORE_SENDER_UNPAIR = "/v1/senders/me/unpair";
    public static final String CORE_HEARTBEAT = "/v1/senders/heartbeat";
    public static final String CORE_PULL = "/v1/dispatch/pull";
    public static final String CORE_RESULT = "/v1/dispatch/result";
    public static final String CORE_INBOUND_MESSAGE = "/v1/inbound/message";
    public static final String CORE_INBOUND_CALL = "/v1/inbound/call";
    public static final String CORE_SEND_FAILURE = "/v1/dispatch/send-failure";
    public static final String CORE_PUSH_TOKEN = "/v1/senders/push-token";
    public static final String CORE_INBOUND_BACKFILL = "/v1/inbound/backfill";
    public static final String CORE_INBOUND_KEYWORDS = "/v1/inbound/event-keywords";
    public static final String CORE_APP_VERSION = "/v1/app/version";
    /**
     * The one constant here that is a dotted identifier rather than a path; it is never joined to
     * a host in this class.
     */
    public static final String ACTION_SEND_RESULT = "net.caldator.phonesender.SEND_RESULT_UPDATED";

}
