/*
 * Plain data holder for one push list entry. Every field is a public String that starts as null
 * and has no logic attached.
 */
package com.dalvovio.oneworld.dataset;

public class PushListItem {

    public String msgTag;
    public String title;
    public String labelCode;
    public String date;
    public String imgCheck;
    public String imgUrl;

    public String opened;
    public String link;
    public String contents;

    public String mode;

}
