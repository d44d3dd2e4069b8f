/*
 * Starts the in-process ImServer and connects IMClient instances to it. Each client gets a
 * listener that turns every callback into a string in its own queue, so assertions read the events
 * in the order they arrived. The first test covers login, messaging, delivery receipts, a server
 * push and a break on duplicate login. The second covers a client started with no listener and a
 * connection that the server closes straight away.
 */
package com.zaltador.im.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zaltador.im.client.exception.MessageException;
import com.zaltador.im.client.listener.MessageListener;
import com.zaltador.im.client.stream.Message;
import com.zaltador.im.client.type.ExecStatus;
import com.zaltador.im.client.type.MessageStatus;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.ImServer;

/**
 * IMClient as a library against the IM server: connect and log in, send a message (its id comes
 * back), delivery receipts for a logged-in user, an unknown user and no user named, and the break
 * reported when the server drops the connection (the same user logging in elsewhere). Run in the
 * Robolectric sandbox, as the other tests, so one copy of the server holds the port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IMClientTest {

    /** Everything a client reports, as text, in order. */
    private static IMClient client(String user, BlockingQueue<String> events) throws Exception {
        // Every client uses the same host and port, so ImServer.start must run before the first
        // client in each test.
        IMClient client = new IMClient("push.server.example", 4640);
        // Both arguments get the same value, the device name.
        client.setUser(user, user);
        client.setMessageListener(listener(events));
        client.start();
        return client;
    }

    /**
     * Each callback kind has its own text form. A status becomes its enum name, a received message
     * becomes "sender>body" with the body decoded as UTF-8, and a receipt becomes "id:STATUS". For
     * example, héllo from dev-a becomes "dev-a>héllo".
     */
    private static MessageListener listener(BlockingQueue<String> events) {
        return new MessageListener() {
            @Override
            public void onExecStatus(ExecStatus execStatus) {
                events.add(execStatus.name());
            }

            @Override
            public void onReceiveMessage(Message message) {
                events.add(message.getHead("FR") + ">" + new String(message.getBody(), StandardCharsets.UTF_8));
            }

            @Override
            public void onMessageStatus(String messageID, MessageStatus status) {
                events.add(messageID + ":" + status);
            }
        };
    }

    /**
     * poll gives null after ten seconds instead of blocking, so a missing event fails the
     * assertion with null rather than hanging the test.
     */
    private static String next(BlockingQueue<String> events) throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void sendsReceivesAndReportsDelivery() throws Exception {
        ImServer.start();
        BlockingQueue<String> a = new LinkedBlockingQueue<>();
        BlockingQueue<String> b = new LinkedBlockingQueue<>();
        IMClient alice = client("dev-a", a);
        IMClient bob = client("dev-b", b);
        assertEquals("CONN_SUCCESS", next(a));
        assertEquals("LOGIN_SUCCESS", next(a));
        // Clears any start-up events already queued for bob, so the next read of b is expected to
        // be alice's message.
        b.clear();

        String id = alice.sendMessage("dev-b", "héllo");
        // The client returns the generated message id, and its receipt carries the same id.
        assertEquals(6, id.length());
        assertEquals("dev-a>héllo", next(b));
        assertEquals(id + ":SUCCESS", next(a));
        String lost = alice.sendMessage("dev-x", "x");
        // A recipient the server does not know gets the NOUSER status, not FAIL.
        assertEquals(lost + ":NOUSER", next(a));
        String unnamed = alice.sendMessage("", "x");
        // An empty recipient name gets the FAIL status.
        assertEquals(unnamed + ":FAIL", next(a));
        assertTrue(ImServer.push("dev-a", "{\"title\":\"t\"}"));
        // A server push arrives with "admin" in its FR head.
        assertEquals("admin>{\"title\":\"t\"}", next(a));

        // A second login as dev-b makes the server drop bob's connection, and bob's listener
        // reports CONN_BREAK.
        IMClient again = client("dev-b", new LinkedBlockingQueue<>());
        assertEquals("CONN_BREAK", next(b));
        alice.stop();
        again.stop();
    }

    @Test
    public void startsWithoutAListenerAndReportsAnEarlyClose() throws Exception {
        ImServer.start();
        IMClient quiet = new IMClient("push.server.example", 4640);
        quiet.setUser("dev-q", "dev-q");
        quiet.start();
        // The first push arrives while no listener is set, and the sleep gives it time to be
        // handled then.
        assertTrue(ImServer.push("dev-q", "one"));
        Thread.sleep(500);
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        quiet.setMessageListener(listener(q));
        assertTrue(ImServer.push("dev-q", "two"));
        // After the listener is attached, only "two" comes through, so the earlier push is not
        // replayed to it.
        assertEquals("admin>two", next(q));
        quiet.stop();

        // Port 0 picks a free port. The thread accepts one connection and closes it at once, so
        // the client connects and then hits the end of the stream.
        try (ServerSocket closing = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    closing.accept().close();
                } catch (IOException ignored) {
                }
            }).start();
            BlockingQueue<String> e = new LinkedBlockingQueue<>();
            IMClient early = new IMClient("127.0.0.1", closing.getLocalPort());
            early.setMessageListener(listener(e));
            assertThrows(MessageException.class, early::start);
            assertEquals("CONN_SUCCESS", next(e));
            // start throws, and the listener hears a successful connect followed by a format
            // error.
            assertEquals("MESSAGE_FORMAT_ERROR", next(e));
        }
    }
}
