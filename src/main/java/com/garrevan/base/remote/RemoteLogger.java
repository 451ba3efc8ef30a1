package com.garrevan.base.remote;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends log lines over TCP to a collector host (port 9999), one line per send, from a background
 * thread. Lines sent before start() or while the link is down are dropped.
 */
public class RemoteLogger {
    public static final int PORT = 9999;
    private static RemoteLogger instance;

    /**
     * Holds at most 1000 lines. When it is full, offer drops the line instead of blocking the
     * caller.
     */
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>(1000);
    private volatile boolean started;

    public static synchronized RemoteLogger getInstance() {
        if (instance == null) {
            instance = new RemoteLogger();
        }
        return instance;
    }

    public synchronized void start(final String host) {
        // Only one sender thread runs at a time. A second start while it runs is ignored, even
        // with another host.
        if (started) {
            return;
        }
        started = true;
        Thread t = new Thread("RemoteLogger") {
            @Override
            public void run() {
                try (Socket socket = new Socket(host, PORT)) {
                    OutputStream out = socket.getOutputStream();
                    while (true) {
                        out.write(lines.take().getBytes("UTF-8"));
                        out.flush();
                    }
                } catch (Exception e) {
                    // Any failure, in connect or in write, ends the thread. Clearing started lets
                    // a later start() reconnect, and the queued lines are dropped.
                    started = false;
                    lines.clear();
                }
            }
        };
        // A daemon thread, so a take() blocked on an empty queue does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    public void send(String line) {
        if (started) {
            lines.offer(line);
        }
    }
}
