package com.privavik.pulse2.client.services;

/**
 * Told while the client waits on the server.
 */
public interface IPulseClientWaitCallback {
}
