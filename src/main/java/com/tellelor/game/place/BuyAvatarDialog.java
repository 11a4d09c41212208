/*
 * A scrollable grid of built-in avatars, loaded from the server one page at a time. The first page
 * (start 1) is requested the first time createUI runs. Later pages are requested by the scroll
 * pane's listener when the view reaches the bottom, starting from the nextIndex of the previous
 * reply, until fullyLoaded is set. Each avatar becomes a shaded button that is appended to the
 * grid, with a row break after every colCount buttons. Clicking a button sends BUY_AVATAR, and a
 * successful reply sets the player's avatar and closes the dialog.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.Shader;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.LinkedList;

public class BuyAvatarDialog extends AppDialog {
    /**
     * Both values are read from the end of each page reply; nextIndex is the start sent with the
     * next page request.
     */
    private short previousIndex, nextIndex;
    /**
     * This flag keeps a later call to createUI from reloading the list and clearing what is
     * already shown.
     */
    private boolean loaded = false;
    private boolean fullyLoaded = false;
    private float avatarWidth;
    private int colCount;

    private VisTable avatarTable = new VisTable();
    private LinkedList<Button> avatarButtons = new LinkedList<>();

    private ScrollPane scrollPane = new ScrollPane(avatarTable);

    public BuyAvatarDialog() {
        super(App.getString("CHANGE_AVATAR"), true);

        avatarTable.defaults().space(12);
        avatarTable.top().left();

        scrollPane.addListener(new EventListener() {
            @Override
            public boolean handle(Event event) {
                // The listener sees every event on the pane but acts only when the vertical scroll
                // is exactly at the bottom. It returns false so the event keeps propagating.
                if (scrollPane.getScrollPercentY() == 1f) {
                    try {
                        if (!fullyLoaded) {
                            loadData(nextIndex);
                        }
                    } catch (Exception ex) {
                        App.handleException(ex);
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void createUI(Table content) {
        getButtonsTable().pad(0);

        content.add(scrollPane).height(520).width(1080).row();

        colCount = 6;
        // The arithmetic is all int: (1080 - 5 * 12) / 6 = 1020 / 6 = 170, which fills the
        // 1080-wide pane exactly with five 12-pixel gaps.
        avatarWidth = (1080 - (colCount - 1) * 12) / colCount;

        if (!loaded) {
            loadData();
            loaded = true;
        }
    }

    private void loadData() {
        try {
            fullyLoaded = false;
            // Clears the grid and the button list before the reload from start 1, so the row-break
            // count starts again at zero.
            avatarTable.clearChildren();
            avatarButtons.clear();
            loadData((short) 1);
        } catch (Exception ex) {
            App.handleException(ex);
        }
    }

    public void loadData(final short start) throws Exception {
        OutboundMessage msg = new OutboundMessage("LIST_AVATAR");

        // 18 avatars per page make three full rows of 6.
        final byte amount  = 18;
        String descViPart  = "1";

        {
            msg.writeAscii(descViPart);
            msg.writeShort(start);
            msg.writeByte(amount);
        }

        App.send(msg, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                // A later page whose start is no longer the next one was already appended, when
                // an event at the bottom sent its request again.
                if (start > 1 && start != nextIndex)
                    return;
                // The reply holds a count, then an id, name and cost for each avatar, then the
                // previous and next indexes.
                byte count = response.readByte();

                for (byte i = 0; i < count; i++) {
                    final short avatarId = response.readShort();
                    final String avatarName = response.readAscii();
                    final short avatarCost = response.readShort();

                    Button button = new Button(VisUI.getSkin(), "blank") {
                        @Override
                        public void draw(Batch batch, float parentAlpha) {
                            // The shader depends on the button's state (grayscale when disabled,
                            // darken when pressed, lighten on hover). It is reset to null after
                            // drawing so later actors use the default shader.
                            if (isDisabled()) {
                                batch.setShader(Shader.grayscale);
                            } else if (isPressed()) {
                                batch.setShader(Shader.darken);
                            } else if (isOver()) {
                                batch.setShader(Shader.lighten);
                            }
                            super.draw(batch, parentAlpha);
                            batch.setShader(null);
                        }
                    };
                    button.pad(8, 12, 8, 12);

                    // Each avatar image URL is built from the UI image base and the avatar id, for
                    // example ".../avatar/builtin5.png".
                    final String avatarUrl = App.getUI().imageUrl + "/avatar/builtin" + avatarId + ".png";

                    button.add(App.instance.tc.createAvatarImage(avatarUrl,
                            App.getDrawable("player97border"), 6))
                            .width(128)
                            .height(128)
                            .pad(12)
                            .colspan(2).row();

                    App.addClickCallback(button, new Callback() {
                        @Override
                        public void call() throws Exception {
                            buyAvatar(avatarId, avatarUrl, avatarName, avatarCost);
                        }
                    });

                    addAvatarButton(button);
                }

                previousIndex = response.readShort();
                nextIndex = response.readShort();

                // For example, with start 1, a nextIndex of 19 gives 18, which is not below 18, so
                // more pages follow. A nextIndex of 10, or any negative value, marks the list as
                // complete.
                fullyLoaded = (nextIndex < 0 || nextIndex - start < amount);
            }
        }, true, true);
    }

    private void buyAvatar(final short avatarId, final String avatarUrl,
                           final String avatarName, final short avatarCost) throws Exception {
        OutboundMessage msg = new OutboundMessage("BUY_AVATAR");
        {
            msg.writeShort(avatarId);
        }

        App.send(msg, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) {
                App.getCPlayer().setAvatar(avatarUrl);
                hide();
            }
        }, true, true);
    }

    public void addAvatarButton(Button avatarButton) {
        avatarButtons.add(avatarButton);
        avatarTable.add(avatarButton).width(avatarWidth);
        // A new row starts after the 6th, 12th, 18th and later buttons, counted across all loaded
        // pages.
        if (avatarButtons.size() % colCount == 0) {
            avatarTable.row();
        }
    }
}
