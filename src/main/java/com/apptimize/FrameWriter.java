package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a frame to the client's socket, if it is connected.
 */
class FrameWriter implements Runnable {

    final byte[] frame;

    final SocketClient socketClient;

    FrameWriter(SocketClient client, byte[] frame) {
        socketClient = client;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            Object lock = socketClient.lock;
            synchronized (lock) {
                if (socketClient.socket == null) {
                    return;
                }
                OutputStream os = socketClient.socket.getOutputStream();
                os.write(frame);
                os.flush();
            }
        } catch (IOException e) {
            socketClient.errorHandler.onError(e);
        } catch (RuntimeException e) {
            socketClient.errorHandler.onError(e);
        }
    }
}
