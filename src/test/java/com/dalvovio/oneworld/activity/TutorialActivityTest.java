/*
 * Robolectric tests of the tutorial flow, driven through stored preferences and clicks. With "jp"
 * stored as the language, the screen opens on a six-page pager with matching indicators and the
 * _ja web guide image. Closing the pager stores never_show_guide and shows the web guide. The
 * close button, with "never show" checked, then stores never_show_tutorial, starts MainActivity
 * and finishes. When never_show_guide is already set, the screen opens straight on the web guide,
 * and its image follows the configured locale.
 */
package com.dalvovio.oneworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.dalvovio.oneworld.AppTest;
import com.dalvovio.oneworld.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class TutorialActivityTest extends AppTest {

    /**
     * Robolectric's drawable shadow gives the resource id the drawable was built from, so the
     * assertions compare R.drawable ids instead of drawable objects.
     */
    private static int guideImage(TutorialActivity tutorial) {
        return shadowOf(((ImageView) tutorial.findViewById(R.id.imgv_web_guide)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A missing key reads as false, so a true result shows the activity itself wrote the flag.
     */
    private static boolean saved(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(key, false);
    }

    @Test
    public void guidePagesThenWebGuideThenMain() {
        // commit() writes synchronously, so the language is in place before the activity reads it
        // during setup. The stored "jp" is expected to select the web_guide_ja drawable.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("save_language", "jp").commit();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Each pager page needs one indicator view, so the two counts must match.
        assertEquals(6, ((ViewPager) tutorial.findViewById(R.id.tutorial_pager)).getAdapter().getCount());
        assertEquals(6, ((LinearLayout) tutorial.findViewById(R.id.pager_indicator_layout)).getChildCount());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_pager).getVisibility());
        // The close button stays hidden while the pager is on screen.
        assertEquals(View.GONE, tutorial.findViewById(R.id.btn_tutorial_close).getVisibility());
        assertEquals(R.drawable.web_guide_ja, guideImage(tutorial));

        tutorial.findViewById(R.id.imgv_close).performClick();
        // Runs any work the click posted to the main looper before the preference and visibility
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved("never_show_guide"));
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_pager).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.imgv_web_guide).getVisibility());

        ((CheckBox) tutorial.findViewById(R.id.chkNeverShow)).setChecked(true);
        // The checkbox is ticked first, so this close is expected to save never_show_tutorial.
        tutorial.findViewById(R.id.btn_tutorial_close).performClick();
        assertTrue(saved("never_show_tutorial"));
        // The started intent names MainActivity as its component, and the tutorial finishes
        // itself.
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    /**
     * Robolectric starts each test with empty preferences, so no language is stored here and the
     * guide image follows the zh-rTW locale.
     */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void closedGuideOpensOnTheLocalesWebGuide() {
        // With the guide already dismissed, the screen skips the pager and shows the close button
        // at once.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("never_show_guide", true).commit();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_pager).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btn_tutorial_close).getVisibility());
        assertEquals(R.drawable.web_guide_tw, guideImage(tutorial));
    }
}
