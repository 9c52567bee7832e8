/*
 * Stand-in for the desktop dialling helper (a PC program the phone connects to over Wi-Fi; it can't be had
 * here): a WebSocket server on loopback at the helper's fixed port 8180, built on the served Java-WebSocket.
 * It keeps what the phone sends and sends the phone messages. Its messages are meant to be encrypted under
 * the app's key, which the code leaves as a placeholder, so the phone's own decryption error path runs.
 */
package com.jalnevio.backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcHelper extends WebSocketServer {
    public static final int PORT = 8180;
    /** What the phone sent (OCR token, results, "disconnect" …). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean phoneConnected;

    public PcHelper() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        setReuseAddr(true);
    }

    /** The address the phone connects to. */
    public String url() {
        return "ws://" + getAddress().getAddress().getHostAddress() + ":" + PORT;
    }

    /** Sends a message to the connected phone. */
    public void send(String message) {
        broadcast(message);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        phoneConnected = true;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        phoneConnected = false;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
