package com.dalvovio.oneworld.adapter.listener;

public interface PushLinkListenr {
    void onClick(String link);
}
