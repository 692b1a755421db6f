/*
 * Registers the device with the push server and switches push receipt on or off. Before sending
 * anything it compares the supplied credentials and app attributes with values cached in the
 * default SharedPreferences and in SPUtility's XML store. That comparison picks one of four
 * outcomes: report the device as already registered, change its token, reactivate it through a
 * token change, or register it fresh. Successful responses write the sent values back into the
 * cache, so the next call can detect that nothing changed. Each request's listener updates the
 * cache first and only then forwards the result to the caller's listener.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMDeviceRegistration {

    /**
     * Kept so the callbacks, which run later, can reach SharedPreferences, SPUtility and the
     * manager.
     */
    private Context context;
    private SPUtility spUtility;
    /**
     * Default SharedPreferences holding the registration cache under IDX, TOKEN, APPKEY, TIMEZONE,
     * COUNTRY_CD, FINGER_SDK_INT, VERSION_CODE, VERSION_NAME, SDK and ENABLE.
     */
    private SharedPreferences preferences;

    protected GCMDeviceRegistration(Context context) {
        this.context = context;

        spUtility = SPUtility.getInstance(context);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Fetches the device info and, only when the code is "200", asks the manager for the device
     * tags with no listener. Failures are dropped silently.
     */
    private void refreshDeviceTags() {
        BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {

            @Override
            public void onComplete(String resultCode, String msg, JSONObject data) {
                if (resultCode.equals("200")) {
                    BelnoVexManager.getInstance(context).getDeviceTag(null);
                }
            }

            @Override
            public void onError(String code, String msg) {
            }
        });
    }

    /**
     * Reports an install with the stored app id, secret and country. The outcome only reaches
     * showLog and never reaches the caller.
     */
    private void sendInstallApp(int country) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("device_type", "A");
        params.put("country", country);

        NetworkUtility.ObjectListener listener = new NetworkUtility.ObjectListener() {

            @Override
            public void onComplete(String code, String msg, JSONObject data) {
                GCMConstants.showLog("setInstallApp onComplete code ::: " + code + "\nmsg ::: " + msg);
            }

            @Override
            public void onError(String code, String msg) {
                GCMConstants.showLog("setInstallApp onError code ::: " + code + "\nmsg ::: " + msg);
            }
        };

        NetworkUtility networkUtility = new NetworkUtility(context);
        networkUtility.requestInstallApp(GCMConstants.setInstallAppUrl, params, listener);
    }

    /**
     * Sends a fresh setDevice request using the credentials already stored through GCMConstants.
     * The timezone field sent is SPUtility.getTimeZone(), while the timezone argument is what gets
     * cached under TIMEZONE on success.
     */
    private void registerDevice(
            String versionName,
            int versionCode,
            String sdk,
            int timezone,
            int country,
            String sdk_int,
            NetworkUtility.ObjectListener objectListener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("device", GCMConstants.getProjectToken(context));
        params.put("device_type", "A");
        params.put("appver", versionName);
        params.put("appintver", versionCode);
        params.put("osver", sdk);
        params.put("sdkver", sdk_int);
        params.put("timezone", SPUtility.getTimeZone());
        params.put("country", country);

        NetworkUtility.NetworkDeviceListener listener = new NetworkUtility.NetworkDeviceListener() {

            @Override
            public void onError(String code, String msg) {
                if (objectListener != null) {
                    objectListener.onError(code, msg);
                }
            }

            @Override
            public void onComplete(String resultCode, String msg, String idx) {
                // Codes 200, 201 and 504 all count as registered. The returned idx and every
                // attribute are cached, and ENABLE, AD_ENABLE and IDENTITY are removed. Because
                // ENABLE is gone, the next updatePushEnabled call always sends its request.
                if (resultCode.equals("200") || resultCode.equals("201") || resultCode.equals("504")) {

                    putPref("IDX", idx);
                    putPref("TOKEN", GCMConstants.getProjectToken(context));
                    putPref("APPKEY", GCMConstants.getPushAppId(context));
                    putPref("TIMEZONE", timezone);
                    putPref("COUNTRY_CD", country);
                    putPref("FINGER_SDK_INT", sdk_int);
                    putPref("VERSION_CODE", versionCode);
                    putPref("VERSION_NAME", versionName);
                    putPref("SDK", sdk);
                    removePref("ENABLE");
                    removePref("AD_ENABLE");
                    removePref("IDENTITY");

                    sendInstallApp(country);
                    spUtility.saveXmlInfo(context, GCMConstants.getPushAppId(context), idx, GCMConstants.getProjectToken(context));
                }
                // The caller receives onComplete with null data for every result code, including
                // failures other than transport errors.
                if (objectListener != null) {
                    objectListener.onComplete(resultCode, msg, null);
                }
            }
        };

        NetworkUtility networkUtility = new NetworkUtility(context);
        networkUtility.requestSetDevice(GCMConstants.setDeviceUrl, params, listener);
    }

    /**
     * Asks the server to attach the current token to the existing device index. When install is
     * true, the request also carries active "A" and an install report follows on success.
     */
    private void changeDeviceToken(
            final String versionName,
            final int versionCode,
            final String sdk,
            final int timezone,
            final int country,
            final String sdk_int,
            final boolean install,
            final NetworkUtility.ObjectListener objectListener) {
        final String appid = GCMConstants.getPushAppId(context);
        final String appkey = GCMConstants.getPushAppSecretKey(context);

        final String device = GCMConstants.getProjectToken(context);
        // The XML value is used only when the IDX key is absent from preferences. A stored empty
        // string is still sent as-is.
        final String idx = preferences.getString("IDX", spUtility.getXmlValue(context, appid, "IDX", 4));

        GCMConstants.showLog(appid);
        GCMConstants.showLog(appkey);
        GCMConstants.showLog(device);
        GCMConstants.showLog(idx);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", appid);
        params.put("appkey", appkey);
        params.put("device", device);
        params.put("token_idx", idx);
        params.put("appver", versionName);
        params.put("appintver", versionCode);
        params.put("osver", sdk);
        params.put("sdkver", sdk_int);
        params.put("device_type", "A");
        params.put("timezone", timezone);
        params.put("country", country);

        if (install) {
            params.put("active", "A");
        }

        NetworkUtility.NetworkDeviceListener listener = new NetworkUtility.NetworkDeviceListener() {

            @Override
            public void onError(String code, String msg) {
                // A 404 means the server has no record of this device. The XML entry and the
                // cached identity keys are cleared, and a fresh registerDevice call follows. The
                // caller's listener then receives that registration's result instead of this
                // error.
                if (code.equals("404")) {
                    spUtility.removeXmlInfo(context, appid);
                    removePref("IDX");
                    removePref("TOKEN");
                    removePref("APPKEY");
                    registerDevice(versionName, versionCode, sdk, timezone, country, sdk_int, objectListener);
                } else {
                    if (objectListener != null) {
                        objectListener.onError(code, msg);
                    }
                }
            }

            @Override
            public void onComplete(String resultCode, String msg, String deviceId) {
                // Only 200 and 201 refresh the cache. The idx cached is the one that was sent, not
                // the value passed to this callback.
                if (resultCode.equals("200") || resultCode.equals("201")) {

                    putPref("IDX", idx);
                    putPref("TOKEN", device);
                    putPref("APPKEY", appid);
                    putPref("TIMEZONE", timezone);
                    putPref("COUNTRY_CD", country);
                    putPref("FINGER_SDK_INT", sdk_int);
                    putPref("VERSION_CODE", versionCode);
                    putPref("VERSION_NAME", versionName);
                    putPref("SDK", sdk);
                    spUtility.saveXmlInfo(context, appid, idx, device);
                    if (install) {
                        sendInstallApp(country);
                    }
                }

                // The tag refresh runs for every completed response, whatever its code.
                refreshDeviceTags();

                if (objectListener != null) {
                    objectListener.onComplete(resultCode, msg, null);
                }
            }
        };

        NetworkUtility networkUtility = new NetworkUtility(context);
        networkUtility.requestChangeDeviceToken(GCMConstants.changeDeviceTokenUrl, params, listener);
    }

    /**
     * Sets push receipt to active "A" or "D" for the cached device index. On "200", ENABLE is
     * cached so updatePushEnabled can skip repeat requests for the same state.
     */
    private void setPushEnabled(final boolean enabled, final NetworkUtility.ObjectListener objectListener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("token_idx", GCMConstants.getDeviceIDX(context));
        params.put("device_type", "A");
        params.put("active", enabled ? "A" : "D");

        NetworkUtility.ObjectListener listener = new NetworkUtility.ObjectListener() {

            @Override
            public void onError(String code, String msg) {
                if (objectListener != null) {
                    objectListener.onError(code, msg);
                }
            }

            @Override
            public void onComplete(String resultCode, String msg, JSONObject data) {
                if (resultCode.equals("200")) {
                    GCMConstants.showLog("푸시 수신 여부 : " + enabled);
                    putPref("ENABLE", enabled);
                }
                if (objectListener != null) {
                    objectListener.onComplete(resultCode, msg, data);
                }
            }
        };

        NetworkUtility networkUtility = new NetworkUtility(context);
        networkUtility.requestSetPush(GCMConstants.setBePushUrl, params, listener);
    }

    /**
     * Null or whitespace-only input fails: the given code goes to onError and false is returned.
     * Callers return at once, so at most one validation error is reported per call.
     */
    private boolean isValidParam(String param, String code, String msg, NetworkUtility.ObjectListener objectListener) {
        if (param == null || param.trim().equals("")) {
            if (objectListener != null) {
                objectListener.onError(code, msg);
            }
            return false;
        }
        return true;
    }

    /**
     * Pings the server for an already registered device. The result is discarded. If IDX is
     * missing, token_idx is sent as the empty string.
     */
    private void sendBeConnected(int country) {
        String idx = getPrefString("IDX");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("token_idx", idx);
        params.put("device_type", "A");
        params.put("country", country);

        NetworkUtility.ObjectListener listener = new NetworkUtility.ObjectListener() {

            @Override
            public void onComplete(String code, String msg, JSONObject data) {
            }

            @Override
            public void onError(String code, String msg) {
            }
        };

        NetworkUtility networkUtility = new NetworkUtility(context);
        networkUtility.requestBeConnected(GCMConstants.beConnectedUrl, params, listener);
    }

    protected final int getPrefInt(String key, int value) {
        return preferences.getInt(key, value);
    }

    protected final boolean getPrefBoolean(String key, boolean value) {
        return preferences.getBoolean(key, value);
    }

    /**
     * An absent key yields the empty string rather than null, so the equals comparisons in
     * registerDeviceWithAppInfo do not throw on a first run.
     */
    protected final String getPrefString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Blank keys and null values are ignored. Integer and Boolean values are stored with their own
     * types so that getPrefInt and getPrefBoolean can read them back. Any other type is cast to
     * String, which throws ClassCastException for a non-String. commit() writes synchronously
     * before the callback continues.
     */
    protected final void putPref(String key, Object value) {
        if (key == null || key.trim().equals("")) {
            return;
        }
        if (value == null) return;
        if (value instanceof Integer) {
            preferences.edit().putInt(key, (Integer) value).commit();
        } else if (value instanceof Boolean) {
            preferences.edit().putBoolean(key, (Boolean) value).commit();
        } else {
            preferences.edit().putString(key, (String) value).commit();
        }
    }

    protected final void removePref(String key) {
        preferences.edit().remove(key).commit();
        GCMConstants.showLog("saving pref " + preferences.contains(key));
    }


    /**
     * Checks appId, appKey, projectId and projectToken in that order, with codes 904, 903, 902 and
     * 901. It stores all four credentials before branching, because registerDevice and
     * changeDeviceToken read them back through GCMConstants rather than from their parameters.
     */
    protected void registerDeviceWithAppInfo(String appId, String appKey, String projectId, String projectToken, String versionName, int versionCode, String sdk, int timezone, NetworkUtility.ObjectListener objectListener) {
        if (!isValidParam(appId, "904", "AppKey 정보가 없거나 잘못되었습니다.", objectListener)) {
            return;
        }

        if (!isValidParam(appKey, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", objectListener)) {
            return;
        }

        if (!isValidParam(projectId, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", objectListener)) {
            return;
        }

        if (!isValidParam(projectToken, "901", "Push 토큰 정보가 없거나 잘못되었습니다.", objectListener)) {
            return;
        }
        spUtility.initialize(context);
        GCMConstants.setProjectToken(context, projectToken);
        GCMConstants.setProjectId(context, projectId);
        GCMConstants.setPushAppId(context, appId);
        GCMConstants.setPushAppSecretKey(context, appKey);

        GCMConstants.showLog("register contains idx : " + preferences.contains("IDX"));
        GCMConstants.showLog("register idx : " + getPrefString("IDX"));
        GCMConstants.showLog("register appkey : " + getPrefString("APPKEY"));
        GCMConstants.showLog("register token : " + getPrefString("TOKEN"));

        GCMConstants.showLog("register package name : " + spUtility.getPackageName(context));
        GCMConstants.showLog("register xml package name : " + spUtility.getXmlValue(context, appId, "PACKAGE", 2));
        GCMConstants.showLog("register xml appkey : " + spUtility.getXmlValue(context, appId, "APP", 3));
        GCMConstants.showLog("register xml idx : " + spUtility.getXmlValue(context, spUtility.getXmlValue(context, appId, "APP", 3), "IDX", 4));

        int country = SPUtility.getCountryCode();
        String sdk_int = GCMConstants.getSdkVersion();

        boolean install = false;
        // With the same token and app id as cached, each cached attribute is compared in turn. A
        // cached key that is absent is skipped. Any difference leaves its empty branch and falls
        // through to changeDeviceToken with install false. For example, cached VERSION_CODE 12
        // with versionCode 13 sends a token change.
        if (projectToken.equals(getPrefString("TOKEN")) && appId.equals(getPrefString("APPKEY"))) {
            if (preferences.contains("TIMEZONE") && timezone != getPrefInt("TIMEZONE", -1)) {
                //등록된 timezone으로 수정 필요.
            } else if (preferences.contains("COUNTRY_CD") && country != getPrefInt("COUNTRY_CD", -1)) {
                //등록된 country로 수정 필요.
            } else if (preferences.contains("FINGER_SDK_INT") && !sdk_int.equals(getPrefString("FINGER_SDK_INT"))) {
                //등록된 sdk_int로 수정 필요.
            } else if (preferences.contains("VERSION_CODE") && versionCode != getPrefInt("VERSION_CODE", -1)) {
                //등록된 version code로 수정 필요.
            } else if (preferences.contains("VERSION_NAME") && !versionName.equals(getPrefString("VERSION_NAME"))) {
                //등록된 version name으로 수정 필요.
            } else if (preferences.contains("SDK") && !sdk.equals(getPrefString("SDK"))) {
                //등록된 sdk로 수정 필요.
            } else {
                //모두 등록됨.
                spUtility.saveXmlInfo(context, appId, spUtility.getString("IDX"), projectToken);

                if (objectListener != null) {
                    objectListener.onError("504", "이미 등록된 토큰입니다.");
                }
                sendBeConnected(country);
                return;
            }
        } else if (preferences.contains("IDX") && appId.equals(getPrefString("APPKEY")) && !projectToken.equals(getPrefString("TOKEN"))) {
            //앱키는 같으나 토큰만 바뀌었을 경우.
            GCMConstants.showLog("change token");
            GCMConstants.showLog("" + preferences.contains("IDX"));
            GCMConstants.showLog(getPrefString("IDX"));
            GCMConstants.showLog(getPrefString("APPKEY"));
        } else if (spUtility.getPackageName(context).equals(spUtility.getXmlValue(context, appId, "PACKAGE", 2)) && appId.equals(spUtility.getXmlValue(context, appId, "APP", 3))) {
            //기기 xml정보의 패키지이름과 앱아이디가 같은 경우.
            install = true;
            GCMConstants.showLog("xml chg");
        } else {
            //등록 안됨.
            GCMConstants.showLog("set device");
            // There is no usable cache in preferences or in the XML store, so a full registration
            // is sent and the token-change call below is skipped.
            registerDevice(versionName, versionCode, sdk, timezone, country, sdk_int, objectListener);
            return;
        }

        changeDeviceToken(versionName, versionCode, sdk, timezone, country, sdk_int, install, objectListener);
    }

    /**
     * Stores the three credentials after validation. The project token is not checked here, and
     * setPushEnabled does not send it.
     */
    protected void updatePushEnabled(String appId, String appSecretKey, String projectId, final boolean enable, final NetworkUtility.ObjectListener objectListener) {
        if (!isValidParam(appId, "904", "AppKey 정보가 없거나 잘못되었습니다.", objectListener)) {
            return;
        }

        if (!isValidParam(appSecretKey, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", objectListener)) {
            return;
        }

        if (!isValidParam(projectId, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", objectListener)) {
            return;
        }

        GCMConstants.setProjectId(context, projectId);
        GCMConstants.setPushAppId(context, appId);
        GCMConstants.setPushAppSecretKey(context, appSecretKey);

        // A request is sent only when ENABLE is absent or differs from enable. For example, with
        // ENABLE cached as true and enable true, the caller gets onError "201" and no request goes
        // out.
        if (!preferences.contains("ENABLE") || enable != getPrefBoolean("ENABLE", false)) {
            setPushEnabled(enable, objectListener);
        } else {
            if (objectListener != null) {
                objectListener.onError("201", "이미 등록되어 있습니다.");
            }
        }
    }
}
