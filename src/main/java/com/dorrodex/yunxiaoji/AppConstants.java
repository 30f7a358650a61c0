/*
 * Gathers the fixed values the app shares: endpoint addresses on one host for login, registration,
 * sync, upload, team, import and payment calls, a few web page addresses, numeric limits, intent
 * action strings, login type tags, timeouts and directory names. Every field is public static
 * final, so its primitive or String value is a compile-time constant that the compiler copies into
 * each class using it, and a changed value only reaches those classes once they are rebuilt. The
 * class holds no mutable state.
 */
package com.dorrodex.yunxiaoji;

/**
 * 应用常量
 */
public class AppConstants
{

    /**
     * All endpoints here and below repeat the same scheme and host in full, because no shared
     * base-address constant is used, so moving the service means editing each string.
     */
    public static final String USER_PASSWORD_VERIFY_URL   = "https://notes-api.example/userPasswordVerify";//校验密码
    public static final String UNREG_SUBMIT_URL           = "https://notes-api.example/unregSubmit";//账号注销
    public static final String MODIFY_SHORT_PASSWORD_URL  = "https://notes-api.example/modifyShortPassword";//设置或修改简短密码
    public static final String TEAM_NOTES_REFRESH_KEY_URL = "https://notes-api.example/teamNotesRefrshKey";//更新团队邀请码
    public static final String TEAM_NOTES_DELETE_URL      = "https://notes-api.example/teamNotesDelete";//解散团队
    public static final String TEAM_NOTES_HISTORY_URL     = "https://notes-api.example/teamNotesHistory";//获取团队便签历史
    public static final String TEAM_NOTES_MEMBER_DELETE_URL               = "https://notes-api.example/teamNotesMemberDelete";//删除团队成员
    public static final String TEAM_NOTES_QUIT_URL        = "https://notes-api.example/teamNotesQuit";//退出团队
    public static final String TEAM_NOTES_CREATE_URL      = "https://notes-api.example/teamNotesCreate";//创建团队
    public static final String TEAM_NOTES_JOIN_URL        = "https://notes-api.example/teamNotesJoin";//加入团队
    public static final String VIP_IMPORT_TICKET_URL      = "https://notes-api.example/vipImportTicket";//查询导入卷
    public static final String VIP_IMPORT_CHECK_URL     = "https://notes-api.example/vipImportCheck";//校验导入卷
    public static final String APP_LOGOUT_URL             = "https://notes-api.example/appLogout";//退出登录
    /**
     * This entry and VIP_AGREEMENT_URL, PRIVACY_POLICY_URL and AGREEMENT_URL end in .html and name
     * web pages, unlike the surrounding call endpoints.
     */
    public static final String WEB_INDEX_URL              = "https://notes-api.example/web/index.html";//网页版首页
    public static final String VIP_AGREEMENT_URL          = "https://notes-api.example/vipagreement.html";//VIP使用协议

    public static final int DEFAULT_LIMIT = 15;

    public static final int MAX_ITEM_COUNT = 400;

    /**
     * 20971520 = 20 × 1024 × 1024, so the limit is counted in bytes using binary megabytes and
     * must be compared against byte lengths.
     */
    public static final int MAX_FILE_SIZE_BYTES = 20971520;//20MB


    /**
     * Each action string is prefixed with the app package name, and the text after the prefix must
     * match exactly wherever the action is matched; it does not follow the constant names, for
     * example WIDGET_EDITCONTENT and VIEWNOTE carry no underscore before the last word.
     */
    public static final String ACTION_WIDGET_CHANGE_NOTE = "com.dorrodex.yunxiaoji.WIDGET_CHANGE_NOTE";

    public static final String ACTION_WIDGET_EDIT_CONTENT = "com.dorrodex.yunxiaoji.WIDGET_EDITCONTENT";
    public static final String ACTION_VIEW_NOTE           = "com.dorrodex.yunxiaoji.VIEWNOTE";

    public static final String SINA_APP_ID = "SINA_APP_ID_PLACEHOLDER";
    public static final String QQ_APP_ID = "QQ_APP_ID_PLACEHOLDER";
    public static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";

    /**
     * The login type tags are lowercase literals, including WECHAT_LOGIN_TYPE below, so a
     * String.equals comparison against them is case-sensitive.
     */
    public static final String LOGIN_TYPE_EMAIL = "email";

    public static final String LOGIN_TYPE_MOBILE = "mobile";

    /**
     * Kept as a String of digits rather than a number, so it is handled as text.
     */
    public static final String BUILD_TIMESTAMP = "201411271940";
    public static final String WECHAT_LOGIN_TYPE = "wx";


    /**
     * Both timeouts are in seconds; an API that takes milliseconds needs 60 × 1000 = 60000.
     */
    public static final int CONNECT_TIMEOUT_SECONDS = 60;
    public static final int READ_TIMEOUT_SECONDS = 60;
    /**
     * DATA_DIR_PATH begins with a slash, while the two directory names are single segments with no
     * separator, so a separator has to be added when joining them to a parent path.
     */
    public static final String DATA_DIR_PATH = "/DesktopNotes/appdata";
    public static final String CACHE_DIR_NAME = "cache";
    public static final String IMAGES_DIR_NAME = "images";

    /**
     * Endpoints for account sign-in, sync, verification codes, registration, password change and
     * account binding.
     */
    public static final String USER_LOGIN_URL             = "https://notes-api.example/userLogin";//登录
    public static final String APP_LOGIN_URL             = "https://notes-api.example/appLogin";//应用登录
    public static final String SYNC_URL                   = "https://notes-api.example/sync";//同步
    public static final String VCODE_EMAIL_URL            = "https://notes-api.example/vcodeForEmail";//邮箱验证码
    public static final String VCODE_MOBILE_URL           = "https://notes-api.example/vcodeForMobile";//手机验证码
    public static final String USER_REGISTER_URL          = "https://notes-api.example/userRegister";//注册
    public static final String MODIFY_PASSWORD_URL        = "https://notes-api.example/modifyPassword";//修改密码
    public static final String WX_LOGIN_APP_URL          = "https://notes-api.example/wxLoginApp";//APP微信登录
    public static final String WX_REGISTER_URL = "https://notes-api.example/wxRegister";//微信注册
    public static final String BIND_ACCOUNT_URL = "https://notes-api.example/bindAccount";//绑定账号

    public static final String BIND_ACCOUNT_NO_PASSWORD_URL = "https://notes-api.example/bindAccountNoPassword";//绑定账号（无密码）

    public static final String USER_UPLOAD_URL = "https://notes-api.example/userUpload";//文件上传

    public static final String PRIVACY_POLICY_URL = "https://notes-api.example/privacypolicy.html";//隐私政策
    public static final String AGREEMENT_URL = "https://notes-api.example/agreement.html";//用户协议

    /**
     * Endpoints for the product list, purchase messages, payment and order queries, followed by
     * history and token refresh.
     */
    public static final String GOODS_LIST_URL             = "https://notes-api.example/goodsList";//产品列表
    public static final String MSG_BUY_LIST_URL           = "https://notes-api.example/msgBuyList";//购买消息列表
    public static final String WX_APP_PAY_URL             = "https://notes-api.example/wxAppPay";//微信APP支付
    public static final String ALI_APP_PAY_URL = "https://notes-api.example/aliAppPay";
    public static final String QUERY_ORDER_URL = "https://notes-api.example/queryOrder";
    public static final String GET_HISTORY_URL = "https://notes-api.example/getHistory";
    public static final String UPDATE_TOKEN_URL = "https://notes-api.example/updateToken";
}
