/*
 * Checks device registration against the PushServer that AppTest starts. Each test drives
 * BelnoVexManager.setDevice or setPushAlive, then compares the listener's code with two other
 * records: the IDX and TOKEN kept in default preferences, and the server's record for that idx.
 * All tests share one server and the app's preferences. Each test therefore builds its own
 * starting state with registerDevice, renewToken or a cleared preferences file before making the
 * call under test.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvovio.oneworld.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GCMDeviceRegistrationTest extends AppTest {

    /**
     * Default preferences of the test application. IDX and TOKEN are read from here after a
     * registration and matched against the server.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    private Answer setDevice() {
        Answer answer = new Answer();
        BelnoVexManager.getInstance(app()).setDevice(answer);
        // Returns once the listener holds a code from either onComplete or onError, so callers
        // read complete to tell the two apart.
        return await(answer);
    }

    /** A new token for this install, as the token service gives after its data is cleared. */
    private void renewToken() {
        // The clear uses commit so it has landed before the next setDevice reads a token.
        app().getSharedPreferences("instance_id_tokens", 0).edit().clear().commit();
    }

    @Test
    public void missingAppInfoIsRefusedInOrder() {
        List<String> codes = new ArrayList<>();
        GCMDeviceRegistration registration = new GCMDeviceRegistration(app());
        // Each row blanks one of the first four arguments in turn, using null, a space or an empty
        // string. The assertion expects one code per row, from 904 down to 901, so each counts as
        // missing.
        String[][] cases = {{null, "k", "p", "t"}, {"a", " ", "p", "t"}, {"a", "k", "", "t"}, {"a", "k", "p", null}};
        for (String[] c : cases) {
            Answer answer = new Answer();
            registration.registerDeviceWithAppInfo(c[0], c[1], c[2], c[3], "1.2.1", 1, "15", 540, answer);
            codes.add(answer.code);
        }
        assertEquals(List.of("904", "903", "902", "901"), codes);
    }

    @Test
    public void newDeviceIsRegisteredAndKept() {
        Answer answer = setDevice();
        assertTrue(answer.complete);
        assertEquals("200", answer.code);
        String idx = prefs.getString("IDX", null);
        assertEquals(prefs.getString("TOKEN", null), device(idx).token);
        assertEquals(idx, GCMConstants.getDeviceIDX(app()));
        // The idx is also kept outside preferences, which lets reinstallIsFoundThroughXmlInfo get
        // it back after preferences are cleared.
        assertEquals(idx, SPUtility.getInstance(app()).getXmlValue(app(), "OW1WRLD0APP", "IDX", 4));
    }

    @Test
    public void registeredDeviceAnswers504AndConnects() {
        String idx = registerDevice();
        Answer answer = setDevice();
        assertFalse(answer.complete);
        assertEquals("504", answer.code);
        // Polled with await rather than asserted at once, because the server's count may be
        // updated after the answer arrives.
        await(() -> device(idx).connections == 1);
    }

    @Test
    public void changedTokenGoesThroughChgDeviceToken() {
        String idx = registerDevice();
        renewToken();
        assertEquals("200", setDevice().code);
        assertEquals(idx, prefs.getString("IDX", null));
        assertEquals(prefs.getString("TOKEN", null), device(idx).token);
    }

    @Test
    public void reinstallIsFoundThroughXmlInfo() {
        String idx = registerDevice();
        device(idx).activity = "D";
        int installs = SERVER.installs;
        // Clearing preferences and the token looks like a reinstall. The same idx must come back,
        // and activity must go from D back to A.
        prefs.edit().clear().commit();
        renewToken();

        assertEquals("200", setDevice().code);
        assertEquals(idx, prefs.getString("IDX", null));
        assertEquals(prefs.getString("TOKEN", null), device(idx).token);
        assertEquals("A", device(idx).activity);
        await(() -> SERVER.installs > installs);
    }

    @Test
    public void unknownIdxOnChgDeviceTokenRegistersAgain() {
        String idx = registerDevice();
        // The server doesn't know this idx, so the token-change path falls back to a fresh
        // registration with a new idx.
        prefs.edit().putString("IDX", "unknown").commit();
        renewToken();

        assertEquals("200", setDevice().code);
        String newIdx = prefs.getString("IDX", null);
        assertNotEquals(idx, newIdx);
        assertEquals(prefs.getString("TOKEN", null), device(newIdx).token);
    }

    @Test
    public void pushSettingAlreadySetAnswers201() {
        String idx = registerDevice();
        Answer off = new Answer();
        BelnoVexManager.getInstance(app()).setPushAlive(false, off);
        assertEquals("200", await(off).code);
        assertEquals("D", device(idx).activity);

        Answer again = new Answer();
        BelnoVexManager.getInstance(app()).setPushAlive(false, again);
        // Read without await: the unchanged setting is answered before setPushAlive returns.
        assertEquals("201", again.code);
    }
}
