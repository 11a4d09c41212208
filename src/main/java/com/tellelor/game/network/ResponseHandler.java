package com.tellelor.game.network;

/**
 * Обработчик ответа от сервера
 */
public interface ResponseHandler {

    /**
     * Обрабатываем сообщение от сервера
     *
     * @param message сообщение
     * @param success успешность выполнения отправленного сообщения
     * @return успешность обработки сообщения
     */
    boolean handle(InboundMessage message, boolean success) throws Exception;
}
