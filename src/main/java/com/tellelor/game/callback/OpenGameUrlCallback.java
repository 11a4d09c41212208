/*
 * Opens a game web page in the system browser. When login is required, it first asks the server
 * for a login token. It then opens the token login page with the player's nickname, the token and
 * the target URL as the redirect. Otherwise it opens the URL directly against the server's HTTP
 * base address. The static method can also be used without making a callback object.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.Gdx;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringEscapeUtil;

public class OpenGameUrlCallback implements Callback {

    private final String url;
    private final boolean loginRequired;

    public OpenGameUrlCallback(String url, boolean loginRequired) {
        super();
        this.url = url;
        this.loginRequired = loginRequired;
    }

    @Override
    public void call() throws Exception {
        openGameUrl(url, loginRequired);
    }

    public static void openGameUrl(final String url, boolean loginRequired) {

        // This branch is asynchronous: the browser opens only when the token response arrives, not
        // when this method returns.
        if (loginRequired) {
            App.send(new OutboundMessage("CREATE_LOGIN_TOKEN"),
                    new ResponseProcessor() {

                        @Override
                        public void process(InboundMessage response)
                                throws Exception {
                            // The token is read as ASCII and URL-escaped together with the
                            // nickname and target URL. Characters such as & or ? in the target
                            // therefore cannot break the query string.
                            String token = response.readAscii();
                            Gdx.net.openURI(App.instance.getServerHttpURL()
                                    + "/token_login.jsp?nick="
                                    + StringEscapeUtil.escapeUrl(App.getCPlayer().getNickName())
                                    + "&token=" + StringEscapeUtil.escapeUrl(token)
                                    + "&rd=" + StringEscapeUtil.escapeUrl(url));
                        }
                    }, false, true);
        } else {
            // Without login the URL is appended unescaped to the base address, so it must be a
            // path that begins with the separator it needs.
            Gdx.net.openURI(App.instance.getServerHttpURL() + url);
        }
    }

}
