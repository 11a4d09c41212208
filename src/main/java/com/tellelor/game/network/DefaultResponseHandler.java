/*
 * Returns the server's success flag unchanged as the handling result and ignores the message body.
 */
package com.tellelor.game.network;

/**
 * Стандартный обработчик ответа от сервера
 *
 */
public class DefaultResponseHandler implements ResponseHandler {

	@Override
	public boolean handle(InboundMessage message, boolean success) throws Exception {
        return success;
	}
}
