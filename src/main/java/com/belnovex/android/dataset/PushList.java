/*
 * String constants naming the keys of a push list: the list key itself and each entry's fields,
 * such as date, title, content, open state, image and link.
 */
package com.belnovex.android.dataset;

public class PushList {
    public static final String PUSHLIST = "pushList";
    public static final String DATE = "date";
    public static final String MSGTAG = "msgTag";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String OPENED = "opened";
    public static final String MODE = "mode";
    public static final String IMGCHECK = "imgCheck";
    public static final String IMGURL = "imgUrl";
    public static final String LINK = "link";
    public static final String LABELCODE = "labelCode";
}
