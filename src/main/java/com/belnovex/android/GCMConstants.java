/*
 * Builds the REST endpoint URLs from a base URL and keeps the push app's credentials in SPUtility
 * so other classes can read them back. The base URL comes from a JVM system property, with a
 * built-in default when the property is unset. Each setter writes one SPUtility key, and the
 * getter with the matching name reads that key back. GCMDeviceRegistration stores all four
 * credentials through these setters before it sends any request, and its request builders then
 * read them here when they fill in appid, appkey and device.
 */
package com.belnovex.android;

import android.content.Context;

public class GCMConstants {

    /**
     * Read once, when the class is initialised. A system property set before that point replaces
     * the default host.
     */
    protected static String baseUrl = System.getProperty("belnovex.baseUrl", "https://api-v2.belnovex.com");
    /**
     * Every endpoint below is concatenated when the class is initialised. Assigning a new baseUrl
     * afterwards therefore changes neither apiPath nor any endpoint URL.
     */
    protected static final String apiPath = baseUrl +"/rest/v3/";
    protected static final String setDeviceUrl = apiPath + "setDevice.jsp";
    protected static final String changeDeviceTokenUrl = apiPath +"chgDeviceToken.jsp";

    @Deprecated
    protected static final String getPushListUrl = apiPath +"getPushList.jsp";
    @Deprecated
    protected static final String getPushListPageUrl = apiPath +"getPushListPage.jsp";

    protected static final String getPushContentUrl = apiPath +"getPushContent.jsp";
    protected static final String checkPushUrl = apiPath +"checkPush.jsp";
    protected static final String setBePushUrl = apiPath +"setBePush.jsp";
    protected static final String setBeAdPushUrl = apiPath +"setBeAdPush.jsp";
    protected static final String getDeviceInfoUrl = apiPath +"getDeviceInfo.jsp";

    @Deprecated
    protected static final String getPushImgUrl = apiPath +"getPushImg.jsp";

    protected static final String setTagUrl = apiPath + "setTag.jsp";
    protected static final String removeTagUrl = apiPath +"removeTag.jsp";
    protected static final String removeAllTagUrl = apiPath +"removeAllTag.jsp";
    protected static final String getTagListUrl = apiPath +"getTagList.jsp";
    protected static final String setIdentityUrl = apiPath +"setIdentity.jsp";
    protected static final String setIdentity4UniqUrl = apiPath +"setIdentity4Uniq.jsp";
    protected static final String removeIdentityUrl = apiPath +"removeIdentity.jsp";
    @Deprecated
    protected static final String getAppInfoUrl = apiPath +"getAppInfo.jsp";
    protected static final String getAppReportUrl = apiPath +"getAppReport.jsp";
    protected static final String setInstallAppUrl = apiPath +"setInstallApp.jsp";
    protected static final String beConnectedUrl = apiPath +"beConnected.jsp";

    private static boolean logEnabled = false;
    protected static boolean sdkEnabled = true;
    private static String logTag = "Finger Push Log TAB";
    /**
     * This fixed string is sent as sdkver and cached under FINGER_SDK_INT. Changing it makes the
     * next registerDeviceWithAppInfo call see a mismatch with the cached value, so the call goes
     * through changeDeviceToken instead of reporting code 504.
     */
    protected static String getSdkVersion(){
        return "3105";
    }

    /**
     * Writes the same key that getProjectID reads. Registration stores it after validation and
     * before it branches.
     */
    protected static void setProjectId(Context context, String projectId) {
        SPUtility.getInstance(context).putString("belnovex_project_id", projectId);
    }

    protected static void setProjectToken(Context context, String projectToken) {
        SPUtility.getInstance(context).putString("belnovex_project_token", projectToken);
    }

    protected static void setPushAppId(Context context, String appId) {
        SPUtility.getInstance(context).putString("belnovex_app_key", appId);
    }

    protected static void setPushAppSecretKey(Context context, String appSecret) {
        SPUtility.getInstance(context).putString("belnovex_app_secret", appSecret);
    }

    /**
     * Reads IDX from SPUtility, and setPushEnabled sends this value as token_idx.
     * GCMDeviceRegistration also caches its own IDX in the default SharedPreferences.
     */
    public static String getDeviceIDX(Context context) {
        return SPUtility.getInstance(context).getString("IDX");
    }

    public static String getProjectID(Context context) {
        return SPUtility.getInstance(context).getString("belnovex_project_id");
    }

    public static String getProjectToken(Context context) {
        return SPUtility.getInstance(context).getString("belnovex_project_token");
    }

    public static String getPushAppId(Context context) {
        return SPUtility.getInstance(context).getString("belnovex_app_key");
    }

    public static String getPushAppSecretKey(Context context) {
        return SPUtility.getInstance(context).getString("belnovex_app_secret");
    }

    public static void showLog(String log) {
        // Log output is turned off.
    }
}
