/*
 * Extends the chat box with two input modes, a grid of emoticon buttons and a grid of preset
 * quotes. Two icon tabs beside the text field switch between them, and the shared scroll pane
 * shows the chosen grid. Pressing an emoticon or a quote sends it at once as a CHAT.SEND message
 * on the current channel and closes the box. The chosen tab is saved in the "table" preferences
 * and restored next time, with emoticons as the default. The box slides up from the bottom of the
 * screen over a full-screen background and slides back down when hidden.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedList;

/**
 * Table chat box with quote and emoticon tabs.
 */
public class TableChatBox extends ChatBox {
    private static final int QUOTE_TAB = 1;
    private static final int EMOTICON_TAB = 2;
    private static final int MESSAGE_TAB = 3;

    private ButtonGroup<Button> tabGroup;
    private Table emoticonTable;
    private Table quoteTable;

    private int currentTab;

    public TableChatBox(byte channelType) throws Exception {
        super(channelType);
    }

    private void updateTabPanel() {
        // Tab buttons are named with their tab number, so parsing the checked button's name gives
        // the tab code.
        currentTab = Integer.valueOf(tabGroup.getChecked().getName());
        if (currentTab == MESSAGE_TAB) {
            scrollPane.setActor(contentTable);
        }
        else if (currentTab == QUOTE_TAB) {
            scrollPane.setActor(quoteTable);
        }
        else if (currentTab == EMOTICON_TAB) {
            scrollPane.setActor(emoticonTable);
        }
    }

    @Override
    public void createUI() {
        super.createUI();

        this.emoticonTable = new VisTable().top();
        this.emoticonTable.defaults().space(20);
        // Thirty emoticons at eleven per row make rows of 11, 11 and 8.
        for (int i = 0; i < 30; i++) {
            final String emo = StringUtil.format(i, "000");
            this.emoticonTable.add(App.createImageButton("emoticon" + emo, new Callback() {
                public void call() throws Exception {
                    OutboundMessage msg = new OutboundMessage("CHAT.SEND");
                    // The emoticon is sent as text: an "emoticon#" prefix followed by its
                    // formatted number.
                    msg.writeString("emoticon#" + emo);
                    msg.writeByte(currentChannelType);
                    App.send(msg, null, true, false);
                    onMessageSent();
                }
            })).size(82);
            if ((i + 1) % 11 == 0) {
                this.emoticonTable.row();
            }
        }

        this.quoteTable = new VisTable().top();
        this.quoteTable.defaults().space(20, 40, 20, 40);
        LinkedList<String> quotes = App.instance.quotes;
        // Quote buttons run four per row, and each quote's text is sent exactly as stored.
        for (int i = 0, len = quotes.size(); i < len; i++) {
            final String content = quotes.get(i);
            VisTextButton btn = App.createTextButton(content, "btn_quote", new Callback() {
                @Override
                public void call() throws Exception {
                    OutboundMessage msg = new OutboundMessage("CHAT.SEND");
                    msg.writeString(content);
                    msg.writeByte(currentChannelType);
                    App.send(msg, null, true, false);
                    onMessageSent();
                }
            });
            this.quoteTable.add(btn).size(248, 60);
            if ((i + 1) % 4 == 0) {
                this.quoteTable.row();
            }
        }

        final Callback tabChangeCallback = new Callback() {

            @Override
            public void call() {
                updateTabPanel();
                // Saved and flushed on every tab click, so the choice persists.
                Preferences prefs = Gdx.app.getPreferences("table");
                prefs.putInteger("chatTab", currentTab);
                prefs.flush();
            }

        };
        VisTextButton quoteTabButton = App.createTextButton("", "btn_icon", tabChangeCallback);
        quoteTabButton.getLabelCell().setActor(new VisImage("icon_quote")).fill(false, false);
        VisTextButton emoticonTabButton = App.createTextButton("", "btn_icon", tabChangeCallback);
        emoticonTabButton.getLabelCell().setActor(new VisImage("icon_emo")).fill(false, false);

        this.tabGroup = new ButtonGroup<Button>();
        this.tabGroup.add(quoteTabButton);
        this.tabGroup.add(emoticonTabButton);
        quoteTabButton.setName(String.valueOf(QUOTE_TAB));
        emoticonTabButton.setName(String.valueOf(EMOTICON_TAB));

        // Replaces the layout from super.createUI. The first row holds both tabs, the text field
        // and the send button, and the scroll pane sits below, spanning all four columns.
        this.clearChildren();
        this.pad(20, 42, 12, 42).defaults().space(20);
        this.add(quoteTabButton).padLeft(25);
        this.add(emoticonTabButton);
        this.add(this.textField).growX().fill();
        this.add(this.sendButton).size(187, 60).padRight(25).row();
        this.add(scrollPane).grow().colspan(4);

        Preferences prefs = Gdx.app.getPreferences("table");
        // Only a saved emoticon tab selects emoticons; any other saved value selects quotes.
        int selectedTab = prefs.contains("chatTab") ? prefs.getInteger("chatTab") : EMOTICON_TAB;
        if (selectedTab == EMOTICON_TAB) {
            emoticonTabButton.setChecked(true);
        }
        else {
            quoteTabButton.setChecked(true);
        }

        // Called directly so the pane shows the restored tab before any click.
        updateTabPanel();
    }

    @Override
    protected void onMessageSent() {
        super.onMessageSent();
        // Every send, including emoticons and quotes, closes the box.
        this.hide();
    }

    @Override
    public void resize(boolean init) {
        // The box is 447 high across the full width at the bottom, while bg covers the whole
        // client area.
        this.setSize(App.clientWidth, 447);
        this.layout();
        this.setPosition(0, 0);
        if (bg != null) {
            bg.setSize(App.clientWidth, App.clientHeight);
            bg.setPosition(0, 0);
        }
    }

    @Override
    public void show() {
        this.resize(true);

        // bg is added first so the box draws above it.
        App.getStage().addActor(this.bg);
        App.getStage().addActor(this);

        // Starts one box-height below the screen and eases up to y 0 over half a second.
        this.addAction(Actions.sequence(Actions.moveTo(0, -this.getHeight()), Actions.moveTo(0, 0, 0.5f, Interpolation.sineIn)));
    }

    @Override
    public void hide() {
        // The background goes at once, while the box slides down and removes itself once the
        // animation ends.
        this.bg.remove();
        this.addAction(Actions.sequence(Actions.moveTo(0, 0), Actions.moveTo(0, -this.getHeight(), 0.5f, Interpolation.sineIn), Actions.removeActor()));
    }
}
