/*
 * Base for the slot help callbacks. It asks the server for help text with a message code built
 * from the slot's upper-case code, then shows the dialog that the subclass builds from that text.
 * Subclasses supply only createHelpDialog.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;

public abstract class ShowSlotHelpCallback implements Callback {
    public final SlotPanel slotPanel;

    public ShowSlotHelpCallback(SlotPanel slotPanel) {
        this.slotPanel = slotPanel;
    }

    @Override
    public void call() throws Exception {
        String messageCode = slotPanel.getUpperCaseCode() + ".GET_HELP_CONTENT";
        OutboundMessage m = new OutboundMessage(messageCode);
        App.send(m, new ResponseProcessor() {
            @Override
            public void process(InboundMessage message) throws Exception {
                // The reply is read as a single string, and the dialog is only built once it has
                // arrived.
                String content = message.readString();
                App.showDialog(createHelpDialog(content));
            }
        }, true, true);
    }

    /**
     * Receives the text exactly as read from the reply and must return a dialog ready to be shown.
     */
    public abstract AppDialog createHelpDialog(String helpContent);
}
