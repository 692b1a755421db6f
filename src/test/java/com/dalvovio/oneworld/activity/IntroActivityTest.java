/*
 * Launches IntroActivity the way the launcher does and follows it to the next screen. launch
 * answers the storage permission request if one is needed. It then moves the main looper on in
 * half-second steps until an activity has been started. The tests check which screen opens, that a
 * fresh install is registered at the server, and that a reinstall keeps its idx but loses its old
 * tags.
 */
package com.dalvovio.oneworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvovio.oneworld.AppTest;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroActivityTest extends AppTest {

    /** Starts the app from the launcher and returns the screen it opens after the intro. */
    private String launch() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Without storage the intro asks for read and write together. The test grants both and
        // replays the result with request code 1001.
        if (app().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
            assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
            // Pops the activity started by the permission request, so the later peek sees only the
            // screen that follows the intro.
            shadowOf(app()).getNextStartedActivity();
            shadowOf(app()).grantPermissions(asked);
            intro.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        await(() -> {
            // idleFor moves the looper clock forward, so delayed posts from the intro get to run,
            // which a plain idle would not do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(app()).peekNextStartedActivity() != null;
        });
        assertTrue(intro.isFinishing());
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newInstallRegistersAndOpensTutorial() {
        int devices = SERVER.devices.size();
        assertEquals(TutorialActivity.class.getName(), launch());
        assertEquals(devices + 1, SERVER.devices.size());
        String idx = PreferenceManager.getDefaultSharedPreferences(app()).getString("IDX", null);
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app()).getString("TOKEN", null), device(idx).token);
    }

    @Test
    public void neverShowTutorialOpensMain() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("never_show_tutorial", true).commit();
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void reinstalledDeviceLosesItsOldTags() {
        String idx = registerDevice();
        device(idx).tags.add("en");
        device(idx).tags.add("m_ko");
        // Clearing both preference files makes the next launch look like a reinstall of a known
        // device.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        app().getSharedPreferences("instance_id_tokens", 0).edit().clear().commit();

        assertEquals(TutorialActivity.class.getName(), launch());
        assertEquals(idx, PreferenceManager.getDefaultSharedPreferences(app()).getString("IDX", null));
        assertTrue(device(idx).tags.isEmpty());
    }
}
