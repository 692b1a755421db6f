/*
 * Checks Utility.convertDateFormat: a yyyyMMddHHmmss string is reformatted with the given pattern,
 * and text that doesn't parse is returned unchanged.
 */
package com.dalvovio.oneworld.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilityTest {

    @Test
    public void pushDateIsShownAsDayOrLeftAsItIs() {
        assertEquals("2026-12-08", Utility.convertDateFormat("20261208180000", "yyyy-MM-dd"));
        assertEquals("2026-12-08 12:30", Utility.convertDateFormat("20261208123000", "yyyy-MM-dd HH:mm"));
        assertEquals("yesterday", Utility.convertDateFormat("yesterday", "yyyy-MM-dd"));
    }
}
