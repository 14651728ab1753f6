/*
 * Keeps a SocketClient alive only while the screen is in use. Subclasses open it with
 * connectSocket; pausing marks the client paused and schedules closeTask 90 seconds later on a
 * main-thread Handler, and resuming cancels that task. If the pause outlasted the delay, the
 * client has been closed and needReconnect set, so onResume rebuilds it from the saved URL and
 * listener and calls onSocketReconnected. finish and onDestroy cancel pending tasks and release
 * the client.
 */
package cn.galnotia.draw.activities;

import android.os.Handler;

import cn.galnotia.draw.paint.model.WebSocketDataEntity;
import cn.galnotia.draw.paint.socket.callback.SocketListener;
import cn.galnotia.draw.paint.socket.client.SocketClient;

public abstract class BaseSocketActivity extends BaseActivity {

    private String socketUrl;
    private SocketListener socketListener;
    protected SocketClient socketClient;

    private Handler handler = new Handler();
    private boolean needReconnect = false;
    private Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            if (socketClient != null && socketClient.getConnectState() != -1) {
                // closeSocket nulls socketClient, which is how onResume tells a timed-out client
                // apart from a live one.
                closeSocket();
                needReconnect = true;
            }
        }
    };

    protected void onSocketReconnected() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels a pending close, so a short pause keeps the existing connection.
        handler.removeCallbacksAndMessages(null);
        if (socketClient != null) {
            socketClient.register(this);
            socketClient.setPaused(false);
        } else if (needReconnect) {
            connectSocket(socketUrl, socketListener);
            socketClient.register(this);
            needReconnect = false;
            onSocketReconnected();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (socketClient != null) {
            socketClient.setPaused(true);
        }
        // Close the socket if the activity stays paused for 90 seconds
        handler.postDelayed(closeTask, 90 * 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        closeSocket();
    }

    @Override
    public void finish() {
        super.finish();
        handler.removeCallbacksAndMessages(null);
        closeSocket();
    }

    public void onSocketDataReceived(WebSocketDataEntity data) {
    }

    private void closeSocket() {
        // Nulling the field makes the second call, from finish followed by onDestroy, do nothing.
        if (socketClient != null) {
            socketClient.unregister(this);
            socketClient.disconnect();
            socketClient.release();
            socketClient = null;
        }
    }

    protected final void connectSocket(String url, SocketListener listener) {
        // The URL and listener are kept so onResume can reconnect after a timed-out pause.
        socketUrl = url;
        socketListener = listener;
        socketClient = new SocketClient(url, listener);
        socketClient.connect();
    }
}
