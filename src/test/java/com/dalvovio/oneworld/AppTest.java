/*
 * Runs every test under Robolectric with one shared PushServer. Tests pass an Answer to SDK calls,
 * then await runs the main looper until that Answer, or some other condition, shows the result,
 * because replies are posted there from another thread. registerDevice puts a registered install
 * in place, and device reads the server's record for an idx. Preferences and server records
 * persist between calls, so each test builds the state it needs through these helpers.
 */
package com.dalvovio.oneworld;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.belnovex.server.PushServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the push server stand-in once and points the SDK at it, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final PushServer SERVER = startServer();

    private static PushServer startServer() {
        try {
            PushServer server = new PushServer("stubs/server/pushes.json");
            // SERVER is initialised when AppTest loads, so the property is set before any test
            // method runs.
            System.setProperty("belnovex.baseUrl", server.start());
            return server;
        } catch (Exception e) {
            // Wrapped because a static field initialiser can't throw a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** What the SDK handed to a listener. */
    public static class Answer implements NetworkUtility.ObjectListener {
        public String code;
        public boolean complete;
        public JSONObject data;

        @Override
        public void onComplete(String code, String msg, JSONObject data) {
            // complete is set only here, so a test can tell success from onError, which sets code
            // alone.
            this.complete = true;
            this.data = data;
            this.code = code;
        }

        @Override
        public void onError(String code, String msg) {
            this.code = code;
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds: the SDK answers there from its own thread. */
    protected static void await(BooleanSupplier condition) {
        // The limit is ten seconds. Idling comes before the check, so a condition that already
        // holds returns with no sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Answer await(Answer answer) {
        // Both callbacks set code, so this waits for either one.
        await(() -> answer.code != null);
        return answer;
    }

    /** Registers this install at the push server as IntroActivity does, storage permission granted; returns its idx. */
    protected static String registerDevice() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Answer answer = new Answer();
        BelnoVexManager.getInstance(app()).setDevice(answer);
        await(answer);
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("IDX", null);
    }

    protected static PushServer.Device device(String idx) {
        synchronized (SERVER) {
            return SERVER.devices.get(idx);
        }
    }
}
