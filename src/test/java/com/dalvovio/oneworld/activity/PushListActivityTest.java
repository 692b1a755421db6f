/*
 * Checks PushListActivity the way MainActivity opens it. The notification item starts it for a
 * result, and the test builds the list from that intent, lays out its RecyclerView and reads the
 * rows. The rows come from the server's push data. Tapping a row finishes the list with a result,
 * and once that result is fed back, MainActivity's WebView loads the push's link.
 */
package com.dalvovio.oneworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvovio.oneworld.AppTest;
import com.dalvovio.oneworld.PageWebView;
import com.dalvovio.oneworld.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

public class PushListActivityTest extends AppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationListShowsPushesAndATapLoadsTheLink() {
        registerDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getMenu().performIdentifierAction(R.id.notification, 0);
        // Building the list from the exact intent MainActivity started keeps whatever extras it
        // passes.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;

        PushListActivity pushList = Robolectric.buildActivity(PushListActivity.class, opened).setup().get();
        RecyclerView list = pushList.findViewById(R.id.recyclerView);
        // Waits for the adapter, which appears only after the push data has arrived.
        await(() -> list.getAdapter() != null);
        // Robolectric doesn't lay out views on its own, so a fixed 1080 by 1920 pass creates the
        // rows as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Concert tickets open", text(first, R.id.txtvTitle));
        assertEquals("Tickets for the winter concert are on sale now.", text(first, R.id.txtvMessage));
        assertEquals("2026-12-05", text(first, R.id.txtvDate));
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgvImage).getVisibility());
        View second = list.getChildAt(1);
        assertEquals("2026-12-08", text(second, R.id.txtvDate));
        assertEquals(View.GONE, second.findViewById(R.id.imgvImage).getVisibility());

        second.performClick();
        assertTrue(pushList.isFinishing());
        ShadowActivity shadow = shadowOf(pushList);
        // Hands the finished list's result code and intent to MainActivity, as a real activity
        // result would arrive.
        shadowOf(main).receiveResult(opened, shadow.getResultCode(), shadow.getResultIntent());
        PageWebView page = Shadow.extract(((FrameLayout) main.findViewById(R.id.frameLayout)).getChildAt(0));
        assertEquals("https://www.ticketportal.example/men/myPage/ticket.do?cmnx=62", page.getLastLoadedUrl());
    }

    @Test
    public void backClosesTheList() {
        // Opened with no intent and no registered device, the list still closes on back.
        PushListActivity pushList = Robolectric.buildActivity(PushListActivity.class).setup().get();
        pushList.findViewById(R.id.imgv_header_back).performClick();
        assertTrue(pushList.isFinishing());
    }
}
