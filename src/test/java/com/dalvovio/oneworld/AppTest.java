package com.dalvovio.oneworld;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnovex.server.PushServer;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the push server stand-in once and points the SDK at it, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final PushServer SERVER = startServer();

    private static PushServer startServer() {
        try {
            PushServer server = new PushServer("stubs/server/pushes.json");
            System.setProperty("belnovex.baseUrl", server.start());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds: the SDK answers there from its own thread. */
    protected static void await(BooleanSupplier condition) {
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
}
