/*
 * Robolectric tests of the settings screen. The first test builds SettingsActivity for a
 * registered device, lays out its list and checks the push switch row and the version row. The
 * second test checks that the list still has both rows when the device's push setting is cleared.
 */
package com.dalvovio.oneworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvovio.oneworld.AppTest;
import com.dalvovio.oneworld.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTest {

    @Test
    public void pushSwitchShowsAndSetsTheServersSetting() {
        // The returned idx is kept so that device(idx) can read the same device record after the
        // switch is clicked.
        String idx = registerDevice();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView rows = settings.findViewById(R.id.recyclerView);
        // The adapter may be attached after setup() returns, so the test waits for it before
        // reading rows.
        await(() -> rows.getAdapter() != null);
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these two calls getChildAt(0) would be null; 1080x1920 leaves room for both rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);

        Switch push = rows.getChildAt(0).findViewById(R.id.swiPush);
        assertEquals("Push notifications", ((TextView) rows.getChildAt(0).findViewById(R.id.txtvTitle)).getText().toString());
        // A freshly registered device is expected to show push as on.
        assertTrue(push.isChecked());
        push.performClick();
        // Turning the switch off should reach the device record as activity "D"; the test waits
        // for it because the request runs asynchronously.
        await(() -> "D".equals(device(idx).activity));

        // With no active network, the next click is expected not to turn push back on, so the
        // switch stays unchecked.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        push.performClick();
        assertFalse(push.isChecked());

        TextView version = rows.getChildAt(1).findViewById(R.id.txtvVersion);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals("1.2.1", version.getText().toString());
    }

    @Test
    public void listShowsWhenTheServerLeavesOutThePushSetting() {
        // The device's activity is cleared before the screen opens, so the push setting is missing
        // from the device info the server sends.
        device(registerDevice()).activity = null;
        RecyclerView rows = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.recyclerView);
        await(() -> rows.getAdapter() != null);
        // Two rows, push and version, as in the test above, even without a push value.
        assertEquals(2, rows.getAdapter().getItemCount());
    }
}
