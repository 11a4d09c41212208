/*
 * Fetches a game's guide text from the server with "GET_GUIDE_GAME" and shows it in a scrollable
 * dialog. The dialog is built only inside the response handler, so nothing appears until the
 * server answers.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.widget.VisLabel;

public class ShowGuideCallback implements Callback {

    /**
     * Sent as ASCII to select which game's guide is returned.
     */
    String gameName;

    public ShowGuideCallback(String gameName) {
        this.gameName = gameName;

    }

    @Override
    public void call() throws Exception {
        OutboundMessage m = new OutboundMessage("GET_GUIDE_GAME");
        m.writeAscii(gameName);
        App.send(m, new ResponseProcessor() {

            @Override
            public void process(InboundMessage im) throws Exception {
                // Read with readString, not readAscii, so the guide text may contain characters
                // beyond ASCII.
                final String helpContent = im.readString();

                App.showDialog(new AppDialog(App.getString("SHOW_GUIDE_GAME"), true, true, true) {

                    @Override
                    protected void createUI(Table table) {
                        VisLabel helpLabel = new VisLabel();
                        // Wrapping lets the label break lines to the 1000-pixel cell width, so
                        // long text scrolls vertically inside the 520-pixel pane instead of
                        // stretching sideways.
                        helpLabel.setWrap(true);
                        helpLabel.setText(helpContent);
                        table.add(new ScrollPane(helpLabel)).width(1000f)
                                .height(520f);
                    }

                });
            }

        }, true, true);

    }
}
