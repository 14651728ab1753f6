package cn.galnotia.draw.paint.socket.callback;

import cn.galnotia.draw.paint.model.WebSocketDataEntity;

/**
 * Connection events of a SocketClient, delivered on the main thread.
 */
public interface SocketListener {

    void onConnected();

    void onMessage(WebSocketDataEntity data);

    /**
     * The connection ended: closed by either side, or failed.
     */
    void onConnectionClosed();
}
