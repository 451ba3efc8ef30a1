package com.garrevan.base.listener;

/**
 * Something that follows a SocketSession (added with SocketSession.addListener).
 */
public interface SocketListener {
}
