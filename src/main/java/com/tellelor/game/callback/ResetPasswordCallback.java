/*
 * Requests a password reset for a nickname over a separate WebSocket connection, not the main one.
 * It opens a fresh client, and once connected it sends a "RESET_PASSWORD" message. When the last
 * response arrives, it shows a reset dialog with the text the server returned. The ws field is
 * shared by the open, send and close steps: openWebSocket replaces it, and closeWebSocket clears
 * it.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.WebSocketClient;
import com.tellelor.game.place.ResetPasswordDialog;

public class ResetPasswordCallback implements Callback {

    private String nickName;
    /**
     * Null when no dedicated connection is open. The send step relies on this field and not on the
     * callback's argument.
     */
    private WebSocketClient ws = null;
    private String cplayerPhone;

    public ResetPasswordCallback(String nickName) {
        this.nickName = nickName;
    }

    @Override
    public void call() throws Exception {
        try {
            openWebSocket(new ArgCallback<WebSocketClient>() {

                @Override
                public void call(WebSocketClient client) throws Exception {
                    OutboundMessage m = new OutboundMessage("RESET_PASSWORD");
                    // Writes the leading byte 1, the nickname and then an empty ASCII field, in
                    // the order the request expects.
                    m.writeByte((byte) 1);
                    m.writeAscii(nickName);
                    m.writeAscii("");
                    ws.send(m, new ResponseHandler() {

                        @Override
                        public boolean handle(InboundMessage im, boolean lastResponse)
                                throws Exception {
                            // The socket is closed on every response, before the lastResponse
                            // check, so a response that is not the last one still ends the
                            // connection.
                            closeWebSocket();
                            if (lastResponse) {
                                App.showDialog(new ResetPasswordDialog(nickName, im.readAscii()));
                            }
                            // Returning lastResponse tells the handler machinery whether this
                            // response completes the request.
                            return lastResponse;
                        }
                    }, true, true);
                }

            });
        } catch (Exception e) {
            // Catches only exceptions thrown while setting up the connection and shows a
            // connection-failure alert. Errors raised later inside the asynchronous callbacks do
            // not reach this catch.
            App.alert(App.getString("CONNECT_FAIL"), 0);
        }
    }

    public void openWebSocket(final ArgCallback<WebSocketClient> callback) throws Exception {
        // Closes any earlier connection first, so repeated calls never leave two sockets open.
        closeWebSocket();
        ws = new WebSocketClient(App.instance.getServerURL(), new ArgCallback<WebSocketClient>() {

            @Override
            public void call(WebSocketClient firstClient) throws Exception {
                // Hands over the ws field, not the client argument. The field has to be assigned
                // before this connect callback runs.
                callback.call(ws);
            }

        });
    }

    public void closeWebSocket() {
        if (ws != null) {
            // Pauses before closing, and sets the field to null afterwards, so calling this twice
            // does nothing the second time.
            ws.pause();
            ws.close();
            ws = null;
        }
    }

}
