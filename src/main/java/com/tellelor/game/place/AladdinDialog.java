/*
 * Configures the shared slot-game dialog for the "aladdin" slot. It supplies the slot panel, the
 * background image, and the header button background and foreground colour.
 */
package com.tellelor.game.place;

import com.tellelor.game.core.slot.AladdinSlotPanel;
import com.tellelor.game.core.slot.SlotExclusiveDialog;
import com.tellelor.game.core.slot.SlotPanel;

public class AladdinDialog extends SlotExclusiveDialog {
    @Override
    public SlotPanel createSlotPanel() {
        return new AladdinSlotPanel("aladdin");
    }

    @Override
    protected String getBackgroundPath() {
        return "bg_aladdin_screen.jpg";
    }

    @Override
    protected String getHeaderButtonBg() {
        return "btn_circle_yellowish";
    }

    @Override
    protected int getHeaderButtonFgColor() {
        // The foreground colour is returned as a packed int.
        return 0xffffebff;
    }
}
