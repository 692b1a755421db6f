/*
 * Reports whether the active network is Wi-Fi or mobile and is both available and connected. Each
 * check stores its answer in a field and returns it. isNetworkConnected checks mobile only when
 * Wi-Fi reports false.
 */
package com.belnovex.android;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo {

	private Context context;
	/**
	 * Both fields start false and keep their previous value whenever a check throws.
	 */
	private boolean wifiConnected = false;
	private boolean mobileConnected = false;

	public NetworkInfo(Context context) {
		this.context = context;
	}

	protected boolean isWifiConnected() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            // The active network info is fetched again for each condition. If it turns null
            // between calls, the resulting NullPointerException is caught and the last cached
            // answer is returned.
            if (connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                    && connectivityManager.getActiveNetworkInfo()
                    .isAvailable()
                    && connectivityManager.getActiveNetworkInfo()
                    .isConnected()) {
                wifiConnected = true;

            } else {
                wifiConnected = false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return wifiConnected;
    }

	protected boolean isMobileConnected() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE
                    && connectivityManager.getActiveNetworkInfo()
                    .isAvailable()
                    && connectivityManager.getActiveNetworkInfo()
                    .isConnected()) {
                mobileConnected = true;

            } else {
                mobileConnected = false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return mobileConnected;
    }

	protected boolean isNetworkConnected()
	{
		return isWifiConnected() || isMobileConnected();
	}
}
