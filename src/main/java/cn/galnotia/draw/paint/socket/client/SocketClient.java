/*
 * Keeps one OkHttp WebSocket to the co-painting server and turns its callbacks into main-thread
 * events. connect starts a socket with a fresh Connection. Each callback first checks that its
 * Connection is still the current one, so a socket that disconnect has dropped can no longer
 * change state or report. Parsed messages are posted to the main thread, where dispatch hands them
 * on. disconnect and the end of a socket both reset the state and post onConnectionClosed. release
 * also drops queued callbacks and stops OkHttp's threads.
 */
package cn.galnotia.draw.paint.socket.client;

import android.os.Handler;
import android.os.Looper;

import cn.galnotia.draw.activities.BaseSocketActivity;
import cn.galnotia.draw.paint.model.WebSocketDataEntity;
import cn.galnotia.draw.paint.socket.callback.SocketListener;
import cn.galnotia.draw.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Co-painting connection over OkHttp's WebSocket. Text messages are Jackson-mapped to
 * WebSocketDataEntity and handed, on the main thread, to the listener and to the registered
 * activities; while paused, the activities' messages wait until it resumes.
 */
public class SocketClient {

    /**
     * These are the values getConnectState returns; connect only starts a socket from
     * STATE_DISCONNECTED.
     */
    private static final int STATE_DISCONNECTED = -1;
    private static final int STATE_CONNECTING = 0;
    private static final int STATE_CONNECTED = 1;

    private final String url;
    private SocketListener listener;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept without duplicates in registration order. Every delivery loops over a copy, so an
     * activity may unregister inside onSocketDataReceived.
     */
    private final List<BaseSocketActivity> activities = new ArrayList<>();
    /**
     * Messages held for the activities while paused, oldest first; the listener has already had
     * them.
     */
    private final List<WebSocketDataEntity> pending = new ArrayList<>();

    /**
     * Written from OkHttp's threads and from the caller, hence volatile. The identity of this
     * object marks which socket is current.
     */
    private volatile Connection connection;
    private volatile WebSocket webSocket;
    private volatile int connectState = STATE_DISCONNECTED;
    private boolean paused = false;

    public SocketClient(String url, SocketListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void connect() {
        // A call while connecting or connected is ignored, so at most one socket is driven at a
        // time.
        if (connectState != STATE_DISCONNECTED) {
            return;
        }
        connectState = STATE_CONNECTING;
        Request request = new Request.Builder().url(url).build();
        connection = new Connection();
        webSocket = client.newWebSocket(request, connection);
    }

    private class Connection extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            // Drops callbacks from a socket that was disconnected or replaced.
            if (connection != this) {
                return;
            }
            connectState = STATE_CONNECTED;
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onConnected();
                }
            });
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (connection != this) {
                return;
            }
            // Parsing runs on OkHttp's reader thread; text that parses to null is dropped.
            WebSocketDataEntity data = JsonUtils.parseJson(WebSocketDataEntity.class, text);
            if (data != null) {
                mainHandler.post(() -> dispatch(data));
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the peer's close so the closing handshake completes and onClosed follows.
            socket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            onEnded();
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            onEnded();
        }

        /**
         * onClosed and onFailure both end here. If disconnect already cleared connection, this
         * check stops a second onConnectionClosed.
         */
        private void onEnded() {
            if (connection != this) {
                return;
            }
            connection = null;
            webSocket = null;
            connectState = STATE_DISCONNECTED;
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onConnectionClosed();
                }
            });
        }
    }

    private void dispatch(WebSocketDataEntity data) {
        if (listener != null) {
            listener.onMessage(data);
        }
        // The listener is fed before the pause check, so pausing never holds back its messages.
        if (paused) {
            pending.add(data);
            return;
        }
        for (BaseSocketActivity activity : new ArrayList<>(activities)) {
            activity.onSocketDataReceived(data);
        }
    }

    public void disconnect() {
        WebSocket socket = webSocket;
        if (socket == null) {
            return;
        }
        // During the handshake there is nothing to close gracefully, so the call is cancelled;
        // otherwise a normal close with code 1000 is sent.
        if (connectState == STATE_CONNECTING) {
            socket.cancel();
        } else {
            socket.close(1000, null);
        }
        // State is cleared here rather than in onClosed, whose onEnded will then find a different
        // Connection and stay silent.
        connection = null;
        webSocket = null;
        connectState = STATE_DISCONNECTED;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onConnectionClosed();
            }
        });
    }

    public void release() {
        disconnect();
        // This also removes the onConnectionClosed that disconnect just posted and any undelivered
        // messages, so nothing reaches the cleared listener.
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        activities.clear();
        pending.clear();
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    public int getConnectState() {
        return connectState;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // The queue is copied and cleared before delivery, so a callback that touches it does
            // not disturb this loop. Each message goes to all activities before the next one.
            List<WebSocketDataEntity> waiting = new ArrayList<>(pending);
            pending.clear();
            for (WebSocketDataEntity data : waiting) {
                for (BaseSocketActivity activity : new ArrayList<>(activities)) {
                    activity.onSocketDataReceived(data);
                }
            }
        }
    }

    public void register(BaseSocketActivity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void unregister(BaseSocketActivity activity) {
        activities.remove(activity);
    }
}
