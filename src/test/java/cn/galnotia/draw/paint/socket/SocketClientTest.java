/*
 * Drives SocketClient against a MockWebServer whose one queued response upgrades to a WebSocket,
 * and keeps the server end in serverSide so a test can push frames to the client. A Recorder
 * listener collects the connect, message and close callbacks. await polls a condition while idling
 * the Robolectric main looper, so anything posted to that looper runs on the test thread. Host is
 * a bare BaseSocketActivity that exposes its socketClient and records what reaches
 * onSocketDataReceived. The tests cover message parsing, the disconnect state, messages held while
 * paused, and a refused connection.
 */
package cn.galnotia.draw.paint.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activities.BaseSocketActivity;
import cn.galnotia.draw.paint.model.WebSocketDataEntity;
import cn.galnotia.draw.paint.socket.callback.SocketListener;
import cn.galnotia.draw.paint.socket.client.SocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SocketClientTest {
    MockWebServer server;
    /**
     * Written from the server's WebSocket callback and read on the test thread inside await, so it
     * is volatile to make that write visible to the polling loop.
     */
    volatile WebSocket serverSide;
    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * Recorder.
     */
    Recorder listener = new Recorder();

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        // One upgrade is queued, which is enough for the single connection each test opens.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSide = webSocket;
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the client's close frame with the same code, which completes the close
                // handshake that disconnect starts; the first test waits for onConnectionClosed
                // after disconnecting.
                webSocket.close(code, null);
            }
        }));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void messageReachesListenerAndDisconnectEndsConnection() {
        SocketClient client = new SocketClient(server.url("/").toString(), listener);
        client.connect();
        // Waits for both ends: the client's onConnected callback, and the server's onOpen, because
        // serverSide is needed to send. A connected client reports state 1.
        await(() -> listener.connected && serverSide != null);
        assertEquals(1, client.getConnectState());

        // Status 50 is expected to map to STATUS_ERROR, and the unknown "extra" key must not break
        // parsing. assertEquals(3, ...) compares a boxed Integer 3 with the map value, so paintSeq
        // must come back as an Integer rather than a Long or Double.
        serverSide.send("{\"msg\":\"hi\",\"status\":50,\"data\":{\"paintSeq\":3},\"extra\":1}");
        await(() -> !listener.messages.isEmpty());
        WebSocketDataEntity data = listener.messages.get(0);
        assertEquals("hi", data.getMsg());
        assertEquals(WebSocketDataEntity.STATUS_ERROR, data.getStatus());
        assertEquals(3, ((Map<?, ?>) data.getData()).get("paintSeq"));

        client.disconnect();
        // The state is checked right after disconnect with no waiting, so disconnect must set -1
        // synchronously; the close callback then arrives later through await.
        assertEquals(-1, client.getConnectState());
        await(() -> listener.closed);
    }

    @Test
    public void pausedActivityGetsMessagesOnResume() {
        // Host is made with new rather than through an activity controller; only its socket
        // methods are used, so no lifecycle runs.
        Host host = new Host();
        host.connect(server.url("/").toString(), listener);
        SocketClient client = host.client();
        // Registering the same host twice must still lead to a single delivery, as the size check
        // after resuming shows.
        client.register(host);
        client.register(host);
        client.setPaused(true);
        await(() -> serverSide != null);
        serverSide.send("{\"msg\":\"a\"}");
        // While paused the listener still gets the message; only delivery to the registered host
        // is held back.
        await(() -> !listener.messages.isEmpty());
        assertTrue(host.received.isEmpty());

        // The held message must be delivered synchronously on resume, because the size is asserted
        // without idling the looper.
        client.setPaused(false);
        assertEquals(1, host.received.size());
        assertEquals("a", host.received.get(0).getMsg());
        client.release();
    }

    @Test
    public void refusedConnectionReportsClosed() throws Exception {
        String url = server.url("/").toString();
        // Shutting the server down first leaves the URL pointing at a closed port. A failed
        // connect must still reach onConnectionClosed and leave the state at -1.
        server.shutdown();
        SocketClient client = new SocketClient(url, listener);
        client.connect();
        await(() -> listener.closed);
        assertEquals(-1, client.getConnectState());
    }

    /**
     * Polls every 10 ms for up to 5 s and fails through assertTrue once the deadline passes. Each
     * round idles the main looper so that posted callbacks can run. An interrupt is rethrown as an
     * AssertionError, so callers need not declare InterruptedException.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static class Recorder implements SocketListener {
        /**
         * Volatile because these flags are set from the client's callbacks and read by await on
         * the test thread.
         */
        volatile boolean connected, closed;
        final List<WebSocketDataEntity> messages = new ArrayList<>();

        @Override
        public void onConnected() {
            connected = true;
        }

        @Override
        public void onMessage(WebSocketDataEntity data) {
            messages.add(data);
        }

        @Override
        public void onConnectionClosed() {
            closed = true;
        }
    }

    /**
     * The lifecycle hooks are left empty because no test drives Host through onCreate; the tests
     * only use connectSocket, socketClient and onSocketDataReceived.
     */
    static class Host extends BaseSocketActivity {
        final List<WebSocketDataEntity> received = new ArrayList<>();

        void connect(String url, SocketListener listener) {
            connectSocket(url, listener);
        }

        SocketClient client() {
            return socketClient;
        }

        @Override
        public void onSocketDataReceived(WebSocketDataEntity data) {
            received.add(data);
        }

        @Override
        protected void setActiContentView() {
        }

        @Override
        protected void initView() {
        }

        @Override
        protected void initData(Bundle savedInstanceState) {
        }

        @Override
        protected void bindListener() {
        }
    }
}
