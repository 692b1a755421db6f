/*
 * Checks how failures reach a listener. With no active network, 900 is set before getDeviceInfo
 * returns. A wrong secret key brings back the server's 403 through onError, which leaves complete
 * false.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalvovio.oneworld.AppTest;

import org.junit.Test;

public class NetworkUtilityTest extends AppTest {

    @Test
    public void noNetworkIsAnErrorWithoutRequest() {
        registerDevice();
        // Null active network info is how ConnectivityManager reports that there is no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Answer answer = new Answer();
        BelnoVexManager.getInstance(app()).getDeviceInfo(answer);
        assertEquals("900", answer.code);
    }

    @Test
    public void serverErrorCodeReachesOnError() {
        registerDevice();
        GCMConstants.setPushAppSecretKey(app(), "wrong");
        Answer answer = new Answer();
        BelnoVexManager.getInstance(app()).getDeviceInfo(answer);
        assertEquals("403", await(answer).code);
        assertFalse(answer.complete);
    }
}
