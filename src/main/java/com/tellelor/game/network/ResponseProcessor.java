package com.tellelor.game.network;

/**
 * Обработчик ответа от сервера
 */
public abstract class ResponseProcessor implements ResponseHandler {

    @Override
    public boolean handle(InboundMessage message, boolean success) throws Exception {
        // A failed response returns false and never reaches process.
        if (!success) return false;
        process(message);
        return true;
    }

    /**
     * Обрабатываем сообщение от сервера
     *
     * @param message сообщение
     */
    public abstract void process(InboundMessage message) throws Exception;
}
