/*
 * Holds library-wide constants: a log tag, string event names for alert-dialog responses, Facebook
 * and OK login and request results, and in-app billing outcomes, plus a fallback currency code.
 * The non-final static fields below hold app-specific ids and keys; nothing here assigns them, so
 * each stays null until set.
 */
package com.belvatec.android;

public final class ProjectData {

    public static final boolean DEVELOPER_MODE = true;

    public static final String LIB_ID = "com.belvatec.android";
    /**
     * Reuses LIB_ID, so the log tag always matches the library id.
     */
    public static final String LOG_TAG = LIB_ID;
    public static final String EVENT_ALERTDIALOG_RESPONSE = "alertDialogResponse";

    public static final String EVENT_FB_LOGGED_IN = "fbLoggedIn";
    public static final String EVENT_FB_DIALOG_COMPLETE = "fbDialogComplete";
    /**
     * Listeners must compare against this string value, which reads "fbLoggedFailed" rather than
     * the constant's name.
     */
    public static final String EVENT_FB_LOGIN_FAILED = "fbLoggedFailed";
    public static final String EVENT_FB_DIALOG_FAILED = "fbDialogFailed";

    public static final String EVENT_OK_LOGGED_IN = "okLoggedIn";
    public static final String EVENT_OK_LOGIN_FAILED = "okLoggedFailed";
    public static final String EVENT_OK_REQUEST_RESULT = "okRequestResult";

    public static final String EVENT_IAB_INIT_SUCCESS = "iabInitSuccess";
    public static final String EVENT_IAB_INIT_ERROR = "iabInitError";
    public static final String EVENT_IAB_PURCHASE_SUCCESS = "iabPurchaseSuccess";
    public static final String EVENT_IAB_PURCHASE_ERROR = "iabPurchaseError";
    public static final String FALLBACK_CURRENCY_CODE = "USD";

    public static String APP_ID;
    public static String GA_ID;

    public static String PAYMENT_GATEWAY;
    public static String OK_DATA;
    public static String FB_APP_ID;
    public static String GP_PUBLIC_KEY;
    /**
     * Stays null until assigned, so iterating it earlier throws NullPointerException.
     */
    public static String[] IAB_SKU_IDS;
    public static String GCM_SENDER_ID;
}
