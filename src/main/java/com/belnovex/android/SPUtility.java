/*
 * Wraps the default SharedPreferences for string values, reports the device's time zone offset and
 * numeric country code, and keeps a small XML record of a device registration on external storage,
 * named by app id. getInstance rebinds the preferences on every call, so the shared instance reads
 * through the most recently passed context. saveXmlInfo writes the record whole, and getXmlValue
 * reads one element at a time by its position in document order.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.util.Region;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SPUtility {

    private static SPUtility spUtility;

    private SharedPreferences preferences;

    public static SPUtility getInstance(Context context) {
        if (spUtility == null) spUtility = new SPUtility();
        spUtility.initialize(context);
        return spUtility;
    }

    /**
     * GCMDeviceRegistration 과 같은 기본 SharedPreferences 를 사용한다.
     */
    protected void initialize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void putString(String key, String value) {
        // commit writes synchronously on the calling thread before returning.
        preferences.edit().putString(key, value).commit();
    }

    protected String getString(String key) {
        // A missing key returns "", never null.
        return preferences.getString(key, "");
    }

    /**
     * 표준시와의 차이 (분)
     */
    protected static int getTimeZone() {
        // The raw offset ignores daylight saving. For example, UTC+9 gives 32400000 ms / 60000 =
        // 540.
        return TimeZone.getDefault().getRawOffset() / 60000;
    }

    /**
     * ISO 3166-1 숫자 국가 코드, 국가 정보가 없으면 0
     */
    protected static int getCountryCode() {
        try {
            return Region.getInstance(Locale.getDefault().getCountry()).getNumericCode();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 앱을 다시 설치해도 남는 외부 저장소에 기기 등록 정보를 기록한다.
     * 문서 순서로 0 : 루트, 1 : TOKEN, 2 : PACKAGE, 3 : APP, 4 : IDX
     */
    private File getXmlFile(String appId) {
        // Resolves to belnovex/<appId>.xml under the external storage root, one file per app id.
        return new File(Environment.getExternalStorageDirectory(), "belnovex/" + appId + ".xml");
    }

    protected void saveXmlInfo(Context context, String appId, String idx, String token) {
        File file = getXmlFile(appId);
        // Creates the belnovex folder if needed. If that fails, the write below throws and the
        // error is only logged.
        file.getParentFile().mkdirs();
        // Element order here fixes the indexes getXmlValue relies on: root 0, TOKEN 1, PACKAGE 2,
        // APP 3, IDX 4.
        String xml = "<belnovex><TOKEN>" + token + "</TOKEN><PACKAGE>" + getPackageName(context) + "</PACKAGE><APP>" + appId + "</APP><IDX>" + idx + "</IDX></belnovex>";
        // Overwrites any earlier record for this app id.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes("UTF-8"));
        } catch (IOException e) {
            GCMConstants.showLog("saveXmlInfo " + e);
        }
    }

    protected String getXmlValue(Context context, String appId, String name, int index) {
        File file = getXmlFile(appId);
        if (!file.exists()) {
            return "";
        }
        try {
            // The "*" wildcard lists every element in document order, root included, so index 1 is
            // TOKEN.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*");
            Node node = nodes.item(index);
            // Both position and name must match. For example, ("IDX", 4) returns the saved idx,
            // while ("IDX", 3) returns "".
            return node != null && node.getNodeName().equals(name) ? node.getTextContent() : "";
        } catch (Exception e) {
            GCMConstants.showLog("getXmlValue " + e);
            return "";
        }
    }

    protected void removeXmlInfo(Context context, String appId) {
        // Deleting an absent file just returns false, which is not checked.
        getXmlFile(appId).delete();
    }
}
