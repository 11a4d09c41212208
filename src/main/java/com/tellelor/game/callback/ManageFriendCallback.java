package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.FriendDialog;

/**
 * Opens a new friend-management dialog each time it is called.
 */
public class ManageFriendCallback implements Callback {

    @Override
    public void call() throws Exception {

        App.showDialog(new FriendDialog());
    }

}
