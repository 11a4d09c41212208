package com.tellelor.game.network;

/**
 * Handles a message pushed by the server under a registered command code.
 */
public interface RequestHandler {

    void handle(String command, InboundMessage message) throws Exception;
}
