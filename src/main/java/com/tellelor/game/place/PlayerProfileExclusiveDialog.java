/*
 * Shows a player's profile filling the client area; the panel gets no game id, so it uses its
 * out-of-zone form, and is laid out for the given orientation.
 */
package com.tellelor.game.place;

import com.tellelor.game.App;
import com.tellelor.game.ui.ExclusiveDialog;

public class PlayerProfileExclusiveDialog extends ExclusiveDialog {
    private final PlayerProfilePanel profilePanel;

    public PlayerProfileExclusiveDialog(PlayerProfile p) {
        profilePanel = new PlayerProfilePanel(p, null);
    }

    @Override
    protected void layoutUI(boolean landscapeMode) throws Exception {
        profilePanel.layoutUI(landscapeMode);
        root.add(profilePanel).grow();

    }

    @Override
    protected void packUI() {
        root.setSize(App.clientWidth, App.clientHeight);
    }
}
