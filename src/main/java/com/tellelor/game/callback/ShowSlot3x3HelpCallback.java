/*
 * Help dialog for a 3x3 slot. It loads a background texture and lists each payout as a strip of
 * symbol images, one per required occurrence, followed by its multiplier. The help text from the
 * server comes last, and everything sits in a fixed-size scroll pane. The texture is loaded in
 * createUI and disposed when the dialog leaves its stage, so those two steps go together. The
 * close button is an image button placed in the title row.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.slot.Payout;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.List;
import java.util.Map;

public class ShowSlot3x3HelpCallback extends ShowSlotHelpCallback {

    /**
     * Held by the dialog built below: each createUI call loads a new texture into it, and
     * setStage(null) disposes it.
     */
    private Texture bgTexture;
    private String background;

    public ShowSlot3x3HelpCallback(SlotPanel slotPanel, String background) {
        super(slotPanel);
        this.background = background;
    }

    @Override
    public AppDialog createHelpDialog(String helpContent) {
        return new AppDialog(App.getString("SLOT.INSTRUCTION"), true) {
            // createUI replaces this table before use; addDataCell writes into whatever table the
            // field holds at call time, so it must only be called after that replacement.
            private VisTable contentTable = new VisTable();

            @Override
            protected void createUI(Table table) {
                bgTexture = App.loadInternalTexture(background);
                VisImage bg = new VisImage(bgTexture);
                setBackground(bg.getDrawable());

                getButtonsTable().pad(0);
                Label.LabelStyle labelStyle = new Label.LabelStyle();
                labelStyle.font = VisUI.getSkin().getFont("b-small");
                getTitleLabel().setStyle(labelStyle);
                getTitleLabel().setColor(Color.WHITE);

                getTitleTable().padTop(80);

                {//Create content
                    // From here on, every payout cell and the notice label go into this new table.
                    contentTable = new VisTable();
                    contentTable.row();
                    contentTable.defaults().space(10).padTop(8);

                    List<Payout> payouts = slotPanel.getPayouts();
                    Drawable[] symbolImages = slotPanel.symbols;

                    for (int i = 0; i < payouts.size(); i++) {
                        Payout payout = payouts.get(i);
                        float rate = payout.rate;

                        Label.LabelStyle style = VisUI.getSkin().get("utm-alberta-heavy-18", Label.LabelStyle.class);

                        Table boxTable = new VisTable();
                        boxTable.defaults().space(6);

                        // one symbol image per required occurrence
                        for (Map.Entry<Byte, Byte> entry : payout.countByType.entrySet()) {
                            // One image per occurrence: an entry mapping symbol 2 to a count of 3
                            // adds three 48-pixel images of symbol 2. Each key indexes
                            // symbolImages, so it must lie within that array.
                            for (byte j = 0; j < entry.getValue(); j++) {
                                VisImage spriteImage = new VisImage(symbolImages[entry.getKey()]);
                                boxTable.add(spriteImage).size(48);
                            }
                        }

                        boxTable.background(style.background);


                        // A zero rate marks the break-jar payout: its symbols span two columns, it
                        // shows the break-jar text instead of a multiplier, and a row break
                        // follows at once.
                        if (rate == 0) {
                            contentTable.add(boxTable).colspan(2).center().growX().fill();
                            VisLabel breakJarLabel = addDataCell(App.getString("SLOT.BREAK_JAR").toUpperCase(), Align.center);
                            // The label gets its own copy of its style, so later changes to it do
                            // not reach the shared skin style.
                            Label.LabelStyle breakJarStyle = new Label.LabelStyle(breakJarLabel.getStyle());
                            breakJarLabel.setStyle(breakJarStyle);
                            contentTable.row();
                        } else {
                            contentTable.add(boxTable).growX().fill();
                            // Rates below 1 print as they are, so 0.5 shows " = X0.5"; other rates
                            // go through StringUtil.format with the "#" pattern.
                            addDataCell(" = X" + (rate < 1 ? String.valueOf(rate) : StringUtil.format(rate, "#")), Align.left);
                        }

                        // A break comes after every even index above zero: items 0 to 2 share the
                        // first row, then 3 and 4, then 5 and 6, and so on.
                        if (i > 0 && i % 2 == 0) {
                            contentTable.row();
                        }
                    }
                    contentTable.setWidth(600);
                }

                {//Create notice table
                    VisLabel label = new VisLabel();
                    label.setWrap(true);
                    label.setText(helpContent);
                    contentTable.row();
                    // A colspan of 5 lets the wrapped help text span the full width of the payout
                    // rows above it.
                    contentTable.add(label).pad(8).colspan(5).fill();
                }

                ScrollPane scrollPane = new ScrollPane(contentTable);
                // The scroll pane is fixed at 673 by 382 with 50-pixel side padding; taller
                // content scrolls.
                table.add(scrollPane).width(673).pad(0, 50, 0, 50).height(382).top();
            }

            // Adds a left- or center-aligned label cell to the current contentTable and returns it
            // so callers can restyle it.
            protected VisLabel addDataCell(String text, int align) {
                VisLabel label = new VisLabel(text, "utm-alberta-heavy-18");
                label.setAlignment(align);
                contentTable.add(label).growX().fill();
                return label;
            }

            @Override
            public void addCloseButton() {
                VisImageButton closeButton = App.createImageButton(getFgBackDrawableName(), getBgBackDrawableName(), null);
                closeButton.setSize(67, 67);
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        close();
                    }
                });
                closeButton.addListener(new ClickListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        // Cancelling the touch-down stops the event from being passed on to the
                        // actors behind the button; the ChangeListener above handles the close
                        // itself.
                        event.cancel();
                        return true;
                    }
                });

                // location for close button
                Table titleTable = getTitleTable();
                titleTable.add(closeButton).padTop(-60);
                // Left padding equal to the button's width offsets the title to balance the button
                // added on its right.
                titleTable.getCell(getTitleLabel()).padLeft(closeButton.getWidth());
            }

            @Override
            protected void setStage(Stage stage) {
                super.setStage(stage);
                // A null stage means the dialog was removed, so the texture loaded in createUI is
                // freed here.
                if (stage == null) {
                    bgTexture.dispose();
                }
            }

            protected String getBgBackDrawableName() {
                return "btn_circle_black";
            }

            protected String getFgBackDrawableName() {
                return "ic_close_orange";
            }
        };
    }
}
