/*
 * The start: a stand-in for Android's launcher, since Robolectric is the app's host here. It starts the
 * push server stand-in on 127.0.0.1, points the SDK at it, starts the app's launcher activity with the
 * MAIN/LAUNCHER intent, answers the permission dialog as a user taps "Allow", lets the main looper run
 * through the 3-second intro and prints each screen reached. The server prints what it answers the app.
 * Run: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dalvovio.oneworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belnovex.server.PushServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Screen: " + screen.getSimpleName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        PushServer server = new PushServer("stubs/server/pushes.json");
        System.setProperty("belnovex.baseUrl", server.start());
        System.out.println("Push server stand-in on " + System.getProperty("belnovex.baseUrl"));

        Application app = RuntimeEnvironment.getApplication();
        Activity intro = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
                System.out.println("Permission asked: " + Arrays.toString(asked) + " -> Allow");
                shadowOf(app).grantPermissions(asked);
                intro.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            } else if (next != null) {
                open(next);
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        for (Map.Entry<String, PushServer.Device> device : server.devices.entrySet()) {
            System.out.println("Registered at the push server: idx " + device.getKey() + ", token " + device.getValue().token
                    + ", push " + device.getValue().activity + ", tags " + device.getValue().tags);
        }
        server.stop();
    }
}
