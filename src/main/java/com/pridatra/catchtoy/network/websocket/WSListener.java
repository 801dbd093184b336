/*
 * Callback of WSManager, always called on the main thread with the code and text it delivers.
 */
package com.pridatra.catchtoy.network.websocket;

public interface WSListener {
    void onMessage(int code, String text);
}
