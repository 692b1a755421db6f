/*
 * Key names for a tag list and for each tag entry.
 */
package com.belnovex.android.dataset;

public class TagList {
    public static final String TAGLIST = "tagList";
    public static final String TAG = "tag";
}
