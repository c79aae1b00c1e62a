package com.huawei.mjet.common;

/**
 * @ClassName: Contant
 * @Description: Some public constants are defined in here.
 * 
 */
public class Contant {

public static final String MJET_PREFERENCES = "mjet_preferences";

public static final String MJET = "mjet";

public static final String MORE_SET_LOGSEND = "auto_logosend";

/** private directory for saved files
 *  (root of the attachment directory) */
public static final String STORE_ZIP_PATH = "store_zip";
/** apk store directory  */
public static final String DOWNLOAD_APK_PATH = "files";
/** Attachment directory name  */
public static final String ATTACHMENT_PATH = "w3_download_attachments";

/** Default directory name for mobile files  */
public static final String MOBILE_PATH = "mobile_path";
public static final String VERSION_NAME = "client";
public static final String USER_NAME = "user_name";
public static final String USER_PWD = "user_password";
/** Save user name and password button name  */
public static final String SAVE_USERNAME_PASSWORD_FLAG = "save_username_password_flag";

public static final String UUID_NAME = "uuid";

/** Cookie timeout  */
public static final int COOKIE_TIMEOUT = 10086;

/** AES key storage name  */
public static final String AES_KEY_SHAREDPROFERENCES_NAME = "AES_KEY_SAVE";

/** Key of the HttpRequest response headers  */
public static final String RESPONSE_HEADERS_KEY = "httpRequest_response_key";

/** Settings Class  */
public static  String SETTING_CLASS_NAME = "setting_class";
/** Login Class  */
public static String LOGIN_CLASS_NAME = "login_class";
public static final String CURRENT_LOGIN_USER = "current_login_user";

/** System language configuration  */
public static final String SYSTEM_LANUAGE = "system_lanuage";
public static final String REQUEST_LANGUAGE = "lang";

/** SSO cookie key  */
public static final String SSO_COOKIE = "sso_cookie";

/** Crash log file name  */
public static final  String CRASH_LOG_FILE_NAME = "w3_crash_log";

}
