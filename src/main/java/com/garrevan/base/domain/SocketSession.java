/*
 * Keeps the state of one socket connection: its channel, a byte buffer for received data,
 * listeners, flags for connected, authorized and keep-alive, timestamps for the timeout checks,
 * and 16-bit send and receive sequence numbers. Callers update connected and the two timestamps,
 * then poll isConnectTimeout and isReceiveTimeout. nextSendSeq numbers outgoing packets and
 * acceptRecvSeq filters incoming ones. getBuffer and getListeners return the live lists, so
 * callers change this session's own state through them.
 */
package com.garrevan.base.domain;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class SocketSession {
    public static final int TYPE_1000 = 1000;
    public static final int TYPE_1001 = 1001;
    public static final int TYPE_1002 = 1002;
    public static final int TYPE_1003 = 1003;
    public static final int TYPE_1004 = 1004;
    public static final int TYPE_1005 = 1005;

    public static final String LOGIN_SERVER_NAME = "loginServer";// 登录服务器
    public static final String SERVER_NAME = "server";// 服务器
    public static final int TYPE_0 = 0;
    public static final int TYPE_6 = 6;
    /**
     * Compared with LOGIN_SERVER_NAME and SERVER_NAME by equals; a null type makes isLoginServer
     * and isServer throw NullPointerException.
     */
    private String serverType;

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    private SocketChannel channel = null;
    /**
     * Received bytes are appended by addToBuffer; getBuffer hands out this same list.
     */
    private ArrayList<Byte> buffer = null;

    private List<com.garrevan.base.listener.SocketListener> listeners = null;

    private boolean connected = false;
    private boolean authorized = false;
    private long lastActiveTime = 0;
    private long lastConnectTime = 0;
    private boolean keepAlive = true;
    private int recvSeq = 0;
    private int sendSeq = 0;

    private boolean encrypted;

    private boolean firstPacket = true;

    /**
     * Milliseconds; the default of 15000 drives both timeout checks.
     */
    private int timeout = 15 * 1000;

    public SocketSession(String serverType, SocketChannel channel, boolean encrypted) {
        super();
        this.listeners = new ArrayList<com.garrevan.base.listener.SocketListener>();
        this.buffer = new ArrayList<Byte>();
        this.channel = channel;
        this.serverType = serverType;
        this.encrypted = encrypted;
        this.lastConnectTime = System.currentTimeMillis();
        this.lastActiveTime = System.currentTimeMillis();
        // Random start from 0 to 9999, because Math.random() lies in [0, 1) and the cast
        // truncates.
        this.sendSeq = (int) (Math.random() * 10000);
    }

    /**
     * @return the buffer
     */
    public ArrayList<Byte> getBuffer() {
        return buffer;
    }

    /**
     * @return the channel
     */
    public SocketChannel getChannel() {
        return channel;
    }

    /**
     * @return the type
     */
    public String getServerType() {
        return serverType;
    }

    public List<com.garrevan.base.listener.SocketListener> getListeners() {
        return listeners;
    }

    /**
     * Increments before returning, so the first number sent is the start plus one; 65535 is
     * followed by 0.
     */
    public int nextSendSeq() {
        sendSeq++;
        if (sendSeq > 0xFFFF) {
            sendSeq = 0;
        }
        return sendSeq;
    }


    /**
     * @return the authorized
     */
    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * @return the keepAlive
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isLoginServer() {
        return serverType.equals(LOGIN_SERVER_NAME);
    }

    /**
     * @return the encrypted
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isServer() {
        return serverType.equals(SERVER_NAME);
    }

    /**
     * 连接超时
     */
    public boolean isConnectTimeout() {
        // While connected, the limit is timeout + 20000 ms since lastConnectTime (35000 ms by
        // default); before connecting, it is a fixed 10000 ms.
        if (this.isConnected()) {
            return System.currentTimeMillis() - this.lastConnectTime > this.timeout + 5 * 1000 * 4;// 单位毫秒
        } else {
            return System.currentTimeMillis() - this.lastConnectTime > 10 * 1000;// 单位毫秒
        }
    }

    /**
     * 接收超时
     */
    public boolean isReceiveTimeout() {
        // True once more than timeout ms (15000 by default) have passed since lastActiveTime;
        // callers must refresh that time on activity.
        return System.currentTimeMillis() - this.lastActiveTime > this.timeout;// 单位毫秒
    }

    public void addToBuffer(Byte data) {
        this.buffer.add(data);
    }

    /**
     * @param connected the connected to set
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void addListener(com.garrevan.base.listener.SocketListener listener) {
        this.listeners.add(listener);
    }


    /**
     * @param lastActiveTime the lastActiveTime to set
     */
    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    /**
     * @param lastConnectTime the lastConnectTime to set
     */
    public void setLastConnectTime(long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }


    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Accepts only the next number or the one after it, modulo 65536. For example, a stored 0xFFFF
     * accepts 0 or 1, and a repeat of 0xFFFF is rejected. A rejected number leaves the stored
     * value unchanged.
     */
    public boolean acceptRecvSeq(int recvSeq) {
        if (this.firstPacket) {
            // The first packet is accepted whatever its number and becomes the baseline.
            this.firstPacket = false;
            this.recvSeq = recvSeq;
            return true;
        }
        // The peer's counter is 16 bits wide and wraps from 0xFFFF to 0.
        if (recvSeq != ((this.recvSeq + 1) & 0xFFFF) && recvSeq != ((this.recvSeq + 2) & 0xFFFF)) {
            return false;
        }

        this.recvSeq = recvSeq;
        return true;
    }

    /**
     * @param authorized the authorized to set
     */
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }
}
