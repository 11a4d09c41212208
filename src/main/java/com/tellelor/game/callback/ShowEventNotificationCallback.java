package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.EventNotificationDialog;

/**
 * Opens an event notification dialog with a fixed title and empty content.
 */
public class ShowEventNotificationCallback implements Callback {

    @Override
    public void call() throws Exception {
        App.showDialog(new EventNotificationDialog("Th\u00f4ng tin", ""));
    }

}
