/*
 * Hosts a SlotPanel inside an exclusive dialog with a full-size background texture. show makes the
 * panel fetch its config and re-enters itself until a bet line exists. It then fetches promotions,
 * initialises the panel and only then shows the dialog, whose layoutUI centres the panel on the
 * root. Removal from the stage releases the panel background and this dialog's texture.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.ExclusiveDialog;

public abstract class SlotExclusiveDialog extends ExclusiveDialog {

    /**
     * Runs during construction, before any subclass field initialisers, so getBackgroundPath must
     * not depend on subclass instance state.
     */
    private Texture bgTexture = App.loadInternalTexture(getBackgroundPath());
    public SlotPanel slotPanel;

    protected SlotExclusiveDialog() {
        setBackground(bgTexture);
        // Built once per dialog, so every later show reuses this same panel.
        this.slotPanel = createSlotPanel();
    }

    @Override
    public void show(final Stage stage) {
        if (slotPanel.getBetLineById() == null) {
            slotPanel.retrieveConfig(new Callback() {
                @Override
                public void call() {
                    show(stage);
                }
            });
        } else {
            slotPanel.retrievePromotion(new Callback() {
                @Override
                public void call() throws Exception {
                    slotPanel.init();
                    SlotExclusiveDialog.super.show(stage);
                }
            });
        }
    }

    @Override
    protected void layoutUI(boolean animation) throws Exception {
        slotPanel.setPosition(0, 0, Align.center);
        slotPanel.layoutUI();
        addToRoot(slotPanel, true);
    }

    public abstract SlotPanel createSlotPanel();
    protected abstract String getBackgroundPath();

    public Preferences getPreferences() {
        return Gdx.app.getPreferences(getCode());
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage == null) {
            // Disposing and then nulling the texture keeps a second removal from disposing it
            // twice.
            slotPanel.destroyBg();
            if (bgTexture != null) {
                bgTexture.dispose();
                bgTexture = null;
            }
        }
    }

    public void addToRoot(Actor actor, boolean update) {
        root.addActor(actor);
        // Passing false makes the actor display-only, so it ignores touches.
        if (!update) {
            actor.setTouchable(Touchable.disabled);
        }
    }

    public String getCode() {
        return slotPanel.getCode();
    }

    @Override
    public void hide() {
        // While the panel has a chat box, a hide request only toggles that box and the dialog
        // stays open.
        if (slotPanel.chatBox != null) {
            slotPanel.toggleChatBoxVisibility();
        } else {
            super.hide();
        }
    }
}
