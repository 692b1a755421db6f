/*
 * Exposes the app-facing push calls: device registration, push on/off, and a set of device queries
 * and updates for info, tags, identity, push-open checks and the push list. Registration and the
 * push switch read the app key, secret and project id from manifest meta-data and pass them to
 * GCMDeviceRegistration. The other calls start from one shared parameter map built from
 * GCMConstants and post it through NetworkUtility. Results reach the caller only through the
 * listener passed in. getInstance must run first, because it sets the context every method uses.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;

public class BelnoVexManager {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static BelnoVexManager belnoVexManager;

    private Context context;

    public static BelnoVexManager getInstance(Context context) {
        if (belnoVexManager == null) belnoVexManager = new BelnoVexManager();
        // Replaced on every call, so the most recent caller's context wins. Keeping the
        // application context instead of the one passed in stops the static instance from holding
        // an Activity.
        belnoVexManager.context = context.getApplicationContext();
        return belnoVexManager;
    }

    /**
     * AndroidManifest 의 meta-data (belnovex_app_key, belnovex_app_secret, belnovex_project_id)
     */
    private Bundle getMetaData() {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data. An empty Bundle makes each
            // getString below return null instead of throwing.
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * 기기 등록
     */
    public void setDevice(NetworkUtility.ObjectListener listener) {
        Bundle metaData = getMetaData();
        String projectId = metaData.getString("belnovex_project_id");
        String token = null;
        String versionName = "";
        int versionCode = 0;
        try {
            // Without a project id no token is requested, and registration goes ahead with a null
            // token.
            if (projectId != null) {
                // If getToken throws IOException, the version lookup in the same try is skipped
                // too. Registration then sends versionName "" and versionCode 0.
                token = InstanceID.getInstance(context).getToken(projectId, "GCM");
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (IOException | PackageManager.NameNotFoundException e) {
            GCMConstants.showLog("setDevice " + e);
        }

        // Runs even after a caught failure above, with whatever values were reached. The time zone
        // is the raw offset in minutes from SPUtility.
        new GCMDeviceRegistration(context).registerDeviceWithAppInfo(metaData.getString("belnovex_app_key"), metaData.getString("belnovex_app_secret"),
                projectId, token, versionName, versionCode, Build.VERSION.RELEASE, SPUtility.getTimeZone(), listener);
    }

    /**
     * 푸시 수신 여부 설정
     */
    public void setPushAlive(boolean enable, NetworkUtility.ObjectListener listener) {
        Bundle metaData = getMetaData();
        // Uses the same three meta-data keys as setDevice. A missing key is passed on as null.
        new GCMDeviceRegistration(context).updatePushEnabled(metaData.getString("belnovex_app_key"), metaData.getString("belnovex_app_secret"),
                metaData.getString("belnovex_project_id"), enable, listener);
    }

    public void getDeviceInfo(NetworkUtility.ObjectListener listener) {
        request(GCMConstants.getDeviceInfoUrl, deviceParams(), listener);
    }

    public void getDeviceTag(NetworkUtility.ObjectListener listener) {
        request(GCMConstants.getTagListUrl, deviceParams(), listener);
    }

    public void removeAllTag(NetworkUtility.ObjectListener listener) {
        request(GCMConstants.removeAllTagUrl, deviceParams(), listener);
    }

    public void setTag(String tag, NetworkUtility.ObjectListener listener) {
        // Each call gets a fresh base map, so adding the tag key never leaks into another request.
        HashMap<String, Object> params = deviceParams();
        params.put("tag", tag);
        request(GCMConstants.setTagUrl, params, listener);
    }

    public void removeTag(String tag, NetworkUtility.ObjectListener listener) {
        HashMap<String, Object> params = deviceParams();
        params.put("tag", tag);
        request(GCMConstants.removeTagUrl, params, listener);
    }

    public void setIdentity(String identity, NetworkUtility.ObjectListener listener) {
        HashMap<String, Object> params = deviceParams();
        params.put("identity", identity);
        request(GCMConstants.setIdentityUrl, params, listener);
    }

    /**
     * 푸시 오픈 체크
     */
    public void checkPush(String msgTag, String mode, String labelCode, NetworkUtility.ObjectListener listener) {
        HashMap<String, Object> params = deviceParams();
        params.put("msgTag", msgTag);
        params.put("mode", mode);
        // The label code goes out under the short key "lcode", not "labelCode".
        params.put("lcode", labelCode);
        request(GCMConstants.checkPushUrl, params, listener);
    }

    public void getPushList(NetworkUtility.ObjectListener listener) {
        request(GCMConstants.getPushListUrl, deviceParams(), listener);
    }

    /**
     * Builds the fields every device call shares. device_type is the fixed value "A".
     */
    private HashMap<String, Object> deviceParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("token_idx", GCMConstants.getDeviceIDX(context));
        params.put("device_type", "A");
        return params;
    }

    /**
     * A new NetworkUtility per call. Through requestObject only result code "200" reaches
     * onComplete; every other code goes to onError.
     */
    private void request(String url, HashMap<String, Object> params, NetworkUtility.ObjectListener listener) {
        new NetworkUtility(context).requestObject(url, params, listener);
    }
}
