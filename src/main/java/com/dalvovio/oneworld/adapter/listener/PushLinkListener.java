/*
 * Callback that receives the link string of a tapped push row.
 */
package com.dalvovio.oneworld.adapter.listener;

public interface PushLinkListener {
    void onClick(String link);
}
