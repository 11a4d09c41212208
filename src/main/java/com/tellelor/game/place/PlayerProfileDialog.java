/*
 * Shows a player's profile as a dialog whose body is a PlayerProfilePanel and whose title is
 * replaced by a ribbon: a level icon, the level name and the icon again, taken from the first game
 * record. The constructor builds the panel and ribbon; createUI later adds the panel, swaps the
 * ribbon into the title's first cell and lays the panel out in landscape form.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.LinkedList;

public class PlayerProfileDialog extends AppDialog {
    private final PlayerProfilePanel profilePanel;
    private Table levelRibbonBox = new Table();

    public PlayerProfileDialog(PlayerProfile p, String gameId) {
        super(App.getString("PLAYER_PROFILE"), false);
        getButtonsTable().pad(0);
        profilePanel = new PlayerProfilePanel(p, gameId);

        LinkedList<PlayerProfile.GameRecord> gameRecords = p.getGameRecords();
        // With no records the ribbon falls back to level 1 icons and a null label text.
        PlayerProfile.GameRecord gr = gameRecords.isEmpty() ? null : gameRecords.get(0);

        levelRibbonBox.center().defaults().space(16f);
        levelRibbonBox.add(new VisImage(App.getLevelDrawable(gr == null ? 1 : gr.level)));
        levelRibbonBox.add(new Label(gr == null ? null : gr.levelName, VisUI.getSkin(), "small", new Color(0x40ff5fff)));
        levelRibbonBox.add(new VisImage(App.getLevelDrawable(gr == null ? 1 : gr.level)));
    }

    @Override
    protected void createUI(Table container) {
        container.pad(0).defaults().space(0f);
        container.add(profilePanel).grow();
        ((Cell) getTitleTable().getCells().get(0)).setActor(levelRibbonBox).width(500).height(50f);
        profilePanel.layoutUI(true);
    }
}
