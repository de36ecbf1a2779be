package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * STAND-IN (test side only, not part of the library): a small local stand-in for the live editor's websocket
 * server, which cannot be had here. It listens on 127.0.0.1 on a port chosen at start, accepts the library's
 * editor link (again each time it reconnects), unzips (gzip) and records the JSON each frame carries, and
 * pushes messages (text or gzipped binary) to the app, or closes the link.
 */
public class EditorStandIn extends WebSocketServer {
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicInteger connections = new AtomicInteger();
    private final AtomicInteger closes = new AtomicInteger();
    private volatile WebSocket current;

    private EditorStandIn() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts a stand-in on a free loopback port and waits until it listens. */
    public static EditorStandIn start(long timeoutMs) throws InterruptedException {
        EditorStandIn server = new EditorStandIn();
        server.start();
        if (!server.started.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("editor stand-in did not start");
        }
        return server;
    }

    /** The address the library's editor link is pointed at. */
    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** The next message the app sent, or null after the timeout. */
    public JSONObject next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public int connections() {
        return connections.get();
    }

    public int closes() {
        return closes.get();
    }

    public void pushText(String json) {
        current.send(json);
    }

    public void pushBinary(byte[] data) {
        current.send(data);
    }

    /** Closes the current link from the editor's side. */
    public void closeLink() {
        current.close();
    }

    public void shutdown() throws InterruptedException {
        stop(1000);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        current = conn;
        connections.incrementAndGet();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        closes.incrementAndGet();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(new JSONObject(message));
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            received.add(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
