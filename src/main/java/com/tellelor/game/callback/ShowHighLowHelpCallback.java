package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.widget.VisLabel;

/**
 * Requests the high-low game's help text with "HL_BET.GET_HELP_CONTENT" and shows it in a
 * scrollable, wrapped dialog titled with the localized "INSTRUCTION" string. The request takes no
 * parameters, and the dialog opens only once the response arrives.
 */
public class ShowHighLowHelpCallback implements Callback {

    @Override
    public void call() throws Exception {
        App.send(new OutboundMessage("HL_BET.GET_HELP_CONTENT"),
                new ResponseProcessor() {

                    @Override
                    public void process(InboundMessage im) throws Exception {
                        final String helpContent = im.readString();

                        App.showDialog(new AppDialog(App.getString("INSTRUCTION"), true) {

                            @Override
                            protected void createUI(Table table) {
                                // Removes padding from the button row so the 900 by 500 scroll
                                // pane takes up most of the dialog.
                                getButtonsTable().pad(0f);
                                VisLabel helpLabel = new VisLabel();
                                // Wrap is set before the text so the label lays the text out at
                                // the pane's width.
                                helpLabel.setWrap(true);
                                helpLabel.setText(helpContent);
                                table.add(new ScrollPane(helpLabel)).width(900f).height(500f);
                            }
                        });
                    }
                }, true, true);
    }

}
