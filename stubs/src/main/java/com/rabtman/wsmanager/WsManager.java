// Stand-in for com.rabtman.wsmanager (not served here): one okhttp WebSocket to wsUrl; after a failure it reconnects with a growing delay until stopConnect().
package com.rabtman.wsmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rabtman.wsmanager.listener.WsStatusListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WsManager {
    private static final String TAG = "WsManager";
    private static final long RECONNECT_STEP_MILLIS = 5000;
    private static final long RECONNECT_MAX_MILLIS = 60000;

    private final String wsUrl;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The current socket, null when none. Callbacks of any other socket (one dropped by
    // stopConnect or replaced after a failure) are not passed on.
    private WebSocket webSocket;
    private volatile boolean connected;
    private int generation;               // bumped by connect() and stopConnect()
    private boolean stopped = true;       // true after stopConnect()
    private int reconnectCount;
    private volatile WsStatusListener listener;

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    private WsManager(Builder builder) {
        this.wsUrl = builder.wsUrl;
        this.client = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
    }

    public void setWsStatusListener(WsStatusListener listener) {
        this.listener = listener;
    }

    public boolean isWsConnected() {
        return connected;
    }

    public synchronized void startConnect() {
        stopped = false;
        reconnectCount = 0;
        connect();
    }

    public synchronized void stopConnect() {
        stopped = true;
        generation++;
        mainHandler.removeCallbacks(reconnectRunnable);
        connected = false;
        if (webSocket != null) {
            WebSocket ws = webSocket;
            webSocket = null;
            if (!ws.close(1000, "normal close")) {
                ws.cancel();
            }
        }
    }

    /** Queues the text on the open socket; false when not connected or the queue refused it. */
    public synchronized boolean sendMessage(String msg) {
        return connected && webSocket != null && webSocket.send(msg);
    }

    private synchronized void connect() {
        if (stopped || webSocket != null) return;
        mainHandler.removeCallbacks(reconnectRunnable);
        Request request;
        try {
            request = new Request.Builder().url(wsUrl).build();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "bad url " + wsUrl, e);
            return;
        }
        generation++;
        webSocket = client.newWebSocket(request, new SocketListener(generation));
    }

    private synchronized boolean isCurrent(WebSocket ws) {
        return ws == webSocket;
    }

    /** Drops the failed socket and schedules the next attempt, unless stopped. */
    private synchronized boolean scheduleReconnect(WebSocket failed) {
        if (failed != webSocket) return false;
        webSocket = null;
        connected = false;
        if (stopped) return false;
        reconnectCount++;
        long delay = Math.min(RECONNECT_STEP_MILLIS * reconnectCount, RECONNECT_MAX_MILLIS);
        mainHandler.postDelayed(reconnectRunnable, delay);
        return true;
    }

    /** Runs r on the main thread unless the socket of gen has been dropped by then. */
    private void deliver(final int gen, final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (WsManager.this) {
                    if (gen != generation) return;
                }
                r.run();
            }
        });
    }

    private class SocketListener extends WebSocketListener {
        private final int gen;

        SocketListener(int gen) {
            this.gen = gen;
        }

        @Override
        public void onOpen(WebSocket ws, final Response response) {
            synchronized (WsManager.this) {
                if (!isCurrent(ws)) return;
                connected = true;
                reconnectCount = 0;
            }
            deliver(gen, new Runnable() {
                @Override
                public void run() {
                    WsStatusListener l = listener;
                    if (l != null) l.onOpen(response);
                }
            });
        }

        @Override
        public void onMessage(WebSocket ws, final String text) {
            if (!isCurrent(ws)) return;
            deliver(gen, new Runnable() {
                @Override
                public void run() {
                    WsStatusListener l = listener;
                    if (l != null) l.onMessage(text);
                }
            });
        }

        @Override
        public void onMessage(WebSocket ws, final ByteString bytes) {
            if (!isCurrent(ws)) return;
            deliver(gen, new Runnable() {
                @Override
                public void run() {
                    WsStatusListener l = listener;
                    if (l != null) l.onMessage(bytes);
                }
            });
        }

        @Override
        public void onClosing(WebSocket ws, final int code, final String reason) {
            // The peer is closing: answer its close frame.
            ws.close(1000, null);
            if (!isCurrent(ws)) return;
            deliver(gen, new Runnable() {
                @Override
                public void run() {
                    WsStatusListener l = listener;
                    if (l != null) l.onClosing(code, reason);
                }
            });
        }

        @Override
        public void onClosed(WebSocket ws, final int code, final String reason) {
            synchronized (WsManager.this) {
                if (!isCurrent(ws)) return;
                webSocket = null;
                connected = false;
            }
            deliver(gen, new Runnable() {
                @Override
                public void run() {
                    WsStatusListener l = listener;
                    if (l != null) l.onClosed(code, reason);
                }
            });
        }

        @Override
        public void onFailure(WebSocket ws, final Throwable t, final Response response) {
            if (!isCurrent(ws)) return;
            final boolean reconnecting = scheduleReconnect(ws);
            deliver(gen, new Runnable() {
                @Override
                public void run() {
                    WsStatusListener l = listener;
                    if (l == null) return;
                    l.onFailure(t, response);
                    if (reconnecting) l.onReconnect();
                }
            });
        }
    }

    public static class Builder {
        private String wsUrl;

        /**
         * The context is dropped in this stub. The library keeps it to check the network state
         * before it connects.
         */
        public Builder(Context context) {
        }

        public Builder wsUrl(String url) {
            this.wsUrl = url;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
