/*
 * Describes a connection target, either by host and port or by a ready SocketAddress, together
 * with a secure flag. Which of the two is filled depends on the constructor used. Only the name
 * can change after construction.
 */
package com.garrevan.base.domain;

import java.net.SocketAddress;

public class Endpoint {
    private String name;
    private String host;
    private int port;
    private SocketAddress address;
    private boolean secure;



    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the address
     */
    public SocketAddress getAddress() {
        return address;
    }

    /**
     * @return the secure
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Host-based form; address stays null.
     */
    public Endpoint(String name, String host, int port, boolean secure) {
        super();
        this.name = name;
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    /**
     * Address-based form; host stays null and port stays 0, so callers must check which form they
     * hold.
     */
    public Endpoint(String name, SocketAddress address, boolean secure) {
        this.name = name;
        this.address = address;
        this.secure = secure;
    }

}
