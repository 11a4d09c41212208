/*
 * Opens a player's profile. For the current player it shows the local tabbed profile dialog with
 * no network call. For anyone else it sends a PLAYER_PROFILE request and builds the dialog from
 * the reply, picking the dialog type by whether a game id was given.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.CPlayerProfileTabbedDialog;
import com.tellelor.game.place.PlayerProfile;
import com.tellelor.game.place.PlayerProfileDialog;
import com.tellelor.game.place.PlayerProfileExclusiveDialog;

public class ShowProfileCallback implements Callback{
    private final long id;
    private final String gameId;

    public ShowProfileCallback(long id, String gameId){
        this.id = id;
        this.gameId = gameId;
    }

    @Override
    public void call() throws Exception {
        // Matching by id alone decides the branch, so the current player's profile is never
        // requested from the server.
        if(id == App.getCPlayer().getId()){
            CPlayerProfileTabbedDialog.show("PROFILE");
        }else {
            OutboundMessage m = new OutboundMessage("PLAYER_PROFILE");
            m.writeLong(id);
            // The fields go out in a fixed order: id, this byte, the game id, then the player's
            // currency byte; the reader of the message depends on that order.
            m.writeByte((byte) 15);
            m.writeAscii(gameId);
            m.writeByte((byte) App.getCPlayer().getCurrency());
            App.send(m, new ResponseProcessor() {
                @Override
                public void process(InboundMessage message) throws Exception {
                    PlayerProfile profile = new PlayerProfile(id, message);
                    // A null or empty game id selects the exclusive dialog; any other value is
                    // handed on to the game-specific dialog.
                    if (gameId == null || gameId.isEmpty()) {
                        App.showDialog(new PlayerProfileExclusiveDialog(profile));
                    } else {
                        App.showDialog(new PlayerProfileDialog(profile, gameId));
                    }
                }
            }, true, true);
        }
    }
}
