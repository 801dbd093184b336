/*
 * Holds one WebSocketClient to the ws_url setting and fans its frames and errors out to the
 * registered listeners. connect creates and opens the client once. Later calls return early, even
 * after the socket has closed or failed, because client is never cleared. The library invokes the
 * callbacks on its own thread, and deliver moves each one to the main looper.
 */
package com.pridatra.catchtoy.network.websocket;

import android.os.Handler;
import android.os.Looper;

import com.pridatra.catchtoy.AppContext;
import com.pridatra.jiawawa.R;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one WebSocket. Text frames reach the listeners as code 0 and errors as code -1, on the
 * main thread.
 */
public class WSManager {
    private static final WSManager INSTANCE = new WSManager();

    /**
     * Copy-on-write, so a listener may add or remove listeners, including itself, while deliver
     * iterates over a snapshot.
     */
    private final List<WSListener> listeners = new CopyOnWriteArrayList<>();
    private WebSocketClient client;

    public static WSManager getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized so that two first calls cannot create two clients.
     */
    public synchronized void connect() {
        if (client != null) {
            return;
        }
        client = new WebSocketClient(URI.create(AppContext.getInstance().getString(R.string.ws_url))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                deliver(0, message);
            }

            // onOpen and onClose do nothing, so listeners are told neither when the socket opens
            // nor when it closes.
            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
                // getMessage may be null, so listeners can receive code -1 with null text.
                deliver(-1, ex.getMessage());
            }
        };
        // Returns at once; the handshake and all callbacks run on the client's own thread.
        client.connect();
    }

    private void deliver(final int code, final String text) {
        // Posts run in arrival order. The listeners present when the runnable runs, not when the
        // frame arrived, are the ones that receive it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WSListener listener : listeners) {
                    listener.onMessage(code, text);
                }
            }
        });
    }

    public void addListener(WSListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WSListener listener) {
        listeners.remove(listener);
    }
}
