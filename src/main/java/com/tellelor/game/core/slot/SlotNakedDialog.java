/*
 * Hosts a SlotPanel in a draggable, non-exclusive dialog with its own close button. show builds a
 * fresh panel, has it fetch config until a bet line exists, then fetches promotions and
 * initialises the panel before the dialog appears. layoutUI wires dragging, centres the panel and
 * adds the close button above it. Removal from the stage releases the panel background.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.NakedDialog;

public abstract class SlotNakedDialog extends NakedDialog {
    public SlotPanel slotPanel;
    protected Button closeButton;

    @Override
    public void show(final Stage stage) {
        // A new panel is built on every call, including the re-entry from the config callback.
        slotPanel = createSlotPanel();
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
                    SlotNakedDialog.super.show(stage);
                }
            });
        }
    }

    @Override
    protected void layoutUI(boolean animation) throws Exception {
        // Drag handling is attached to the panel, and its callback raises this dialog with
        // toFront.
        App.applyDragHandler(slotPanel, this, new Runnable() {
            @Override
            public void run() {
                toFront();
            }
        }, null);
        slotPanel.setPosition(0, 0, Align.center);
        slotPanel.layoutUI();
        addToRoot(slotPanel, true);

        closeButton = App.createImageButton("ic_close", getCloseButtonFgColor(), getCloseButtonBg(), new Callback() {
            @Override
            public void call() {
                hide();
            }
        });
        closeButton.setSize(64, 64);
        // Added after the panel so that it draws on top of it.
        addToRoot(closeButton, true);
    }


    public abstract SlotPanel createSlotPanel();

    public Preferences getPreferences() {
        return Gdx.app.getPreferences(getCode());
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage == null) {
            slotPanel.destroyBg();
        }
    }

    public void addToRoot(Actor actor, boolean update) {
        // Unlike the exclusive dialog, actors go straight onto this dialog group, not onto a root.
        addActor(actor);
        if (!update) {
            actor.setTouchable(Touchable.disabled);
        }
    }

    public String getCode() {
        return slotPanel.getCode();
    }

    /**
     * The default is packed RGBA white on a glass circle background; subclasses override either
     * method to restyle the close button.
     */
    protected int getCloseButtonFgColor() {
        return 0xFFFFFFFF;
    }

    protected String getCloseButtonBg() {
        return "btn_circle_glass";
    }


}
