/*
 * Builds the body of a player profile: avatar, basic facts, a tinted box of contact and balance
 * attributes, game statistics and a row of action buttons. The constructor builds the content
 * tables once, choosing the statistics form by isInZone: a per-game grid without a game id, or a
 * one-record summary with a level progress bar otherwise. layoutUI must run afterwards, and may
 * run again, to arrange those tables and rebuild the buttons, which depend on whether the profile
 * is the current player's.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.BuyAvatarCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangePasswordCallback;
import com.tellelor.game.callback.ImCallback;
import com.tellelor.game.callback.TransferCallback;
import com.tellelor.game.drawable.ProgressBarDrawable;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedList;

public class PlayerProfilePanel extends VisTable {
    private final VisTable baseInfoTable = new VisTable();
    private final VisTable attrTable = new VisTable();
    private final VisTable statsTable = new VisTable();
    private VisTable detailTable = new VisTable();
    private VisImage avatarImage;
    private final VisTable buttonContainer = new VisTable();
    /**
     * A header style and two alternating row styles, each a copy of the skin's small label style
     * with its own tinted background.
     */
    private Label.LabelStyle headerStyle = createLabelStyle(0x0037b1ff);
    private Label.LabelStyle oddStyle = createLabelStyle(0x4e6799ff);
    private Label.LabelStyle evenStyle = createLabelStyle(0x6076a3ff);
    private final PlayerProfile p;
    private final String gameId;
    /**
     * Set only by layoutUI when the profile is another player's; updateFriendButtonCaption depends
     * on it.
     */
    private VisTextButton friendButton;

    public PlayerProfilePanel(PlayerProfile p, String gameId) {
        this.p = p;
        this.gameId = gameId;
        buttonContainer.defaults().space(12f);
        avatarImage = App.instance.tc.createAvatarImage(p.getAvatar(), App.getDrawable("player97border"), 5);
        // Naming the actor lets Group.findActor locate the current player's own avatar.
        if (p.getPlayerId() == App.getCPlayer().getId()) {
            avatarImage.setName("cplayerAvatar");
        }
        baseInfoTable.defaults().space(12f);
        addAttr(baseInfoTable, p.isMale()? "ic_male" : "ic_female", p.getFullName(), null,  true);
        addAttr(baseInfoTable, "ic_birthday", p.getDateOfBirth(), null,  true);
        if (p.isLocalPlayer()) {
            App.addIconLabel(baseInfoTable, "ic_crown", 0xf3d567ff, "admin", 0xf3d567ff).growX().row();
        }
        // A copy of the box nine-patch tinted white at 10% alpha forms the attribute panel's
        // background.
        attrTable.background(((NinePatchDrawable) App.getDrawable("box")).tint(new Color(1f, 1f, 1f, 0.1f)));
        attrTable.pad(12f).defaults().space(12f);
        addAttr(attrTable, "ic_message", p.getMessage(), null, true);
        App.addIconLabel(attrTable, "currency" + App.CURRENCY_CHIP, -1, StringUtil.formatMoney(p.getChipBalance()),-1).padRight(24f);
        App.addIconLabel(attrTable, "currency" + App.CURRENCY_STAR, -1, StringUtil.formatMoney(p.getStarBalance()),-1).growX().row();
        addAttr(attrTable, "ic_address", p.getAddress(), null, true);
        addAttr(attrTable, "ic_phone", p.getPhone(), null, false);
        addAttr(attrTable, "ic_email", p.getEmail(), null, false);
        addAttr(attrTable, "ic_club", p.getClubName(), App.instance.getServerHttpURL()+ "/club/"+ p.getClubCode(), false);
        addAttr(attrTable, "ic_online", p.getPathName(), "vh://" +p.getPath(), false);
        // An empty filler cell takes the leftover height so the rows stay at the top; the negative
        // top padding cancels the 12-pixel spacing before it.
        attrTable.add().padTop(-12f).growY();

        if ( ! isInZone()) {
            // The header follows the column order of addStatsRow with a separator between each
            // pair, so header and rows line up in 13 columns.
            final String[] SORTED_GAME_RECORD_KEYS = new String[]{"GAME", "CURRENCY", "W", "D", "L", "S", "LEVEL"};
            int i = 0;
            for (String key : SORTED_GAME_RECORD_KEYS) {
                if (i++ > 0) {
                    addStatsSeparator();
                }
                addStatsHeaderCell(key);
            }

            i = 0;
            for (PlayerProfile.GameRecord record : p.getGameRecords()) {
                addStatsRow(record, i++);
            }
        } else {
            LinkedList<PlayerProfile.GameRecord> gameRecords = p.getGameRecords();
            // Only the first record is summarised here; with none, every figure and the bar show
            // 0.
            PlayerProfile.GameRecord gr = gameRecords.isEmpty() ? null : gameRecords.get(0);

            Table t = new Table();
            t.pad(0, 12f, 12f, 12f).defaults().space(12f);

            App.addIconLabel(t, "ic_sword", 0x00deffff, StringUtil.format(gr == null ? 0 : gr.score, "#,###"), -1);
            // Example: score 1,500 with previousScore 1,000 and nextScore 2,000 gives 500 of a
            // 1,000 range, a half-full bar; a score below previousScore clamps to 0, and a zero or
            // negative range draws 0 instead of dividing.
            long currentLevelScore = Math.max(0, gr == null ? 0 : gr.score - gr.previousScore);
            long levelRange = gr == null ? 0 : gr.nextScore - gr.previousScore;
            ProgressBarDrawable progress = new ProgressBarDrawable(2, levelRange <= 0 ? 0f : (float) currentLevelScore / levelRange);
            t.add(new VisImage(progress)).growX().height(16f).pad(0, 8f, 0, 8f);
            App.addIconLabel(t, "ic_level", 0xf3d567ff, String.valueOf(gr == null ? 0 : gr.level), -1);
            // Colspan 5 matches the row below: three stat tables with two vertical separators
            // between them.
            statsTable.add(t).colspan(5).growX().row();

            statsTable.add(createMatchStatsSeparator()).height(1f).colspan(5).growX().row();
            addMatchStatTable(statsTable, gr == null ? 0 : gr.win, "GAME_RECORD.W");
            statsTable.add(createMatchStatsSeparator()).width(1f).fillY();
            addMatchStatTable(statsTable, gr == null ? 0 : gr.draw, "GAME_RECORD.D");
            statsTable.add(createMatchStatsSeparator()).width(1f).fillY();
            addMatchStatTable(statsTable, gr == null ? 0 : gr.lose, "GAME_RECORD.L").row();
            statsTable.add(createMatchStatsSeparator()).height(1f).colspan(5).growX().row();
        }
        Cell detailTableCell = detailTable.add().padTop(12f);
        if ( ! isInZone()) {
            Table t = new Table();
            t.background(((NinePatchDrawable) App.getDrawable("box")).tint(new Color(1f, 1f, 1f, 0.1f)));
            // Out of zone the grid scrolls inside the tinted box; the growing empty cell under it
            // keeps the scroll pane at the top.
            t.add(new ScrollPane(statsTable)).growX().row();
            t.add().grow();
            detailTableCell.setActor(t).grow();
        } else {
            detailTableCell.setActor(statsTable).growX();
        }
    }

    /**
     * Adds a 100-pixel-wide column with the count above its localised caption; the cell is
     * returned so the caller can end the row after the last one.
     */
    private Cell addMatchStatTable(Table statsTable, int count, String label) {
        Table t = new Table();
        t.defaults().space(4F);
        VisLabel visLabel = new VisLabel(StringUtil.format(count, "#,###"), "medium");
        visLabel.getColor().set(0xff8800ff);
        t.add(visLabel).row();
        t.add(new VisLabel(App.getString(label), "b-small"));
        return statsTable.add(t).width(100f).growX().pad(8f);
    }

    private Separator createMatchStatsSeparator() {
        Separator s = new Separator();
        s.getColor().set(1, 1, 1, 0.3F);
        return s;
    }

    /**
     * Creates a localised button in the btn_white_gray style and appends it to the group; the
     * friend button passes an empty caption and gets its text afterwards.
     */
    private VisTextButton addButton(HorizontalGroup container, String caption, Callback callback) {
        VisTextButton button = App.createTextButton(App.getString(caption), "btn_white_gray", callback);
        container.addActor(button);
        return button;
    }

    /**
     * The copy constructor leaves the shared skin style unchanged while each copy gets its own
     * tinted rect background.
     */
    private Label.LabelStyle createLabelStyle(int rgba) {
        Label.LabelStyle labelStyle = new Label.LabelStyle(VisUI.getSkin().get("small", Label.LabelStyle.class));
        labelStyle.background = ((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(rgba));
        return labelStyle;
    }

    /**
     * Appends one record as a new row: game, currency, wins, draws, losses and score, then level
     * with its icon, a separator after every cell but the last. Text is left-aligned after a
     * space, numbers right-aligned before one, and odd indexes use oddStyle.
     */
    private void addStatsRow(PlayerProfile.GameRecord gr, int index) {
        Label.LabelStyle labelStyle = index % 2 != 0 ? oddStyle : evenStyle;
        statsTable.row();
        addStatsCell(" " + App.getString("ZONENAME." + gr.gameCode), labelStyle, Align.left).growX();
        addStatsSeparator();
        addStatsCell(" " + App.getString("MONEY_UNIT." + (int) gr.currency), labelStyle, Align.left).growX();
        addStatsSeparator();
        addStatsCell(StringUtil.format(gr.win, "#,###") + " ", labelStyle, Align.right).growX();
        addStatsSeparator();
        addStatsCell(StringUtil.format(gr.draw, "#,###") + " ", labelStyle, Align.right).growX();
        addStatsSeparator();
        addStatsCell(StringUtil.format(gr.lose, "#,###") + " ", labelStyle, Align.right).growX();
        addStatsSeparator();
        addStatsCell(StringUtil.format(gr.score, "#,###") + " ", labelStyle, Align.right).growX();
        addStatsSeparator();
        VisTable t = new VisTable();
        // A growing empty cell pushes number and icon right, an 8-pixel cell keeps a margin, and
        // the row's tint is reused so the cell matches the labels.
        t.add().growX();
        t.add(new VisLabel(StringUtil.format(gr.level, "#,###"), "small"));
        t.add(new VisImage(App.getLevelDrawable(gr.level))).padLeft(8f);
        t.add().width(8f);
        t.background(labelStyle.background);
        statsTable.add(t).height(40f).growX();
    }

    private Cell addStatsCell(String text, Label.LabelStyle style, int align) {
        VisLabel l = new VisLabel(text, style);
        l.setAlignment(align);
        Cell cell = statsTable.add(l).height(40f);
        return cell;
    }

    private Cell addStatsHeaderCell(String text) {
        VisLabel header = new VisLabel(App.getString("GAME_RECORD." + text), headerStyle);
        header.setAlignment(Align.center);
        Cell cell = statsTable.add(header).height(48f).growX();
        return cell;
    }

    private void addStatsSeparator() {
        Separator s = new Separator();
        s.getColor().set(1, 1, 1, 0.3f);
        // The negative left pad pulls each 1-pixel separator one pixel left, over the edge of the
        // cell before it.
        statsTable.add(s).padLeft(-1f).width(1f).growY();
    }

    /**
     * Adds one icon row spanning three columns and returns its cell, or null for a missing
     * optional value. Values over 90 characters become the first 88 plus two dots, so a
     * 100-character message shows as 90. A non-empty url makes the label open it when clicked.
     */
    private Cell addAttr(VisTable container, String icon, String value, final String url, boolean required) {
        if (! required && (value == null || value.isEmpty())) {
            return null;
        }
        // grey when missing, highlighted when clickable
        int color = value == null || value.isEmpty() ? 0xcccccccc :
                url != null && ! url.isEmpty() ? 0xffff88ff : 0xffffffff;
        Cell cell = App.addIconLabel(container, icon, 0x00deffff,
                StringUtil.nvlEx(value == null || value.length()<=90? value : value.substring(0, 88) + "..",
                        App.getString("NOT_AVAILABLE")),
                color).colspan(3).growX();
        VisLabel label = (VisLabel) cell.getActor();
        label.setWrap(true);
        container.row();
        if (url != null && ! url.isEmpty()) {
            App.addClickCallback(label, new Callback() {
                @Override
                public void call() throws Exception {
                    App.openCustomizedURI(url);
                }
            });
        }
        return cell;
    }

    private boolean isInZone() {
        return gameId != null && ! gameId.isEmpty();
    }

    /**
     * Rebuilds the panel from its prebuilt tables; clearing the children first lets it run again
     * without adding anything twice.
     */
    protected void layoutUI(boolean landscapeMode) {
        this.clearChildren();
        // Out of zone in landscape: avatar, basic info and the attribute box form a left column
        // with the statistics filling the right; every other case puts the avatar column and
        // attribute box in one row with the statistics spanning both below.
        if (App.landscapeMode && ! isInZone()) {
            VisTable t1 = new VisTable();
            t1.add(avatarImage).top().size(96f, 96f).padRight(24f).padBottom(24f);
            t1.add(baseInfoTable).growX().padBottom(12f).row();
            t1.add(attrTable).colspan(2).padLeft(0f).width(isInZone() ? 440f : 400f).growY();
            this.add(t1).pad(isInZone() ? 12f : 88f, 12f, 12f, 0f).growY();
            Cell detailTableCell = this.add(detailTable).pad(isInZone() ? 12f : 88f, 12f, 12f, 12f).top().grow();
            if (isInZone()) {
                detailTableCell.width(380f).height(437f);
            }
        } else {
            VisTable t = new VisTable();
            Cell cell = t.add(avatarImage).size(96f, 96f);
            cell.pad(12f, 36f, 12f, 12f);
            t.row();
            t.add(baseInfoTable).padLeft(12f).growX();
            this.add(t).pad(12f).width(240f).fillY().top();
            this.add(attrTable).pad(12f).padLeft(0f).width(isInZone() ? 312f : 364f).fillY().top().row();
            this.add(detailTable).colspan(2).pad(12f).padTop(0f).top().grow();
        }
        this.row();

        // The buttons are rebuilt on each call and end the panel, centred across both columns.
        buttonContainer.clearChildren();
        HorizontalGroup container = new HorizontalGroup().grow().space(4f);
        buttonContainer.add(container);
        // Other players get friend, message and transfer buttons; the current player gets password
        // and avatar changes instead.
        if (App.instance.cPlayer.getId() != p.getPlayerId()) {
            friendButton = addButton(container, "", new Callback() {
                @Override
                public void call() throws Exception {
                    // Sends FRIEND.DELETE for a friend and FRIEND.CREATE otherwise, with the
                    // player id and full name; the flag and caption change only when the response
                    // arrives.
                    OutboundMessage message = new OutboundMessage("FRIEND." + (p.isFriendOfCPlayer() ? "DELETE" : "CREATE"));
                    message.writeLong(p.getPlayerId());
                    message.writeString(p.getFullName());
                    App.send(message, new ResponseProcessor() {
                        @Override
                        public void process(InboundMessage response) {
                            p.toggleFriendOfCPlayer();
                            updateFriendButtonCaption();
                        }
                    }, true, true);
                }
            });
            updateFriendButtonCaption();
            addButton(container, "SEND_MESSAGE", new ImCallback(p));
            addButton(container, "TRANSFER", new TransferCallback(p.getPlayerId(), p.getNickName()));
        } else {
            addButton(container, "CHANGE_PASSWORD", new ChangePasswordCallback());
            // In portrait the avatar button starts a second group on its own row.
            if ( ! App.landscapeMode) {
                buttonContainer.row();
                container = new HorizontalGroup().grow().space(4f);
                buttonContainer.add(container);
            }
            addButton(container, "CHANGE_AVATAR", new BuyAvatarCallback());
        }
        // Context buttons from the current place go into the last group created, which is the
        // second one in that portrait case.
        App.getPlace().fillPlayerProfileContextButton(container, p.getPlayerId(), p.getFullName());
        this.add(buttonContainer).center().pad(12f).colspan(2);
    }

    private void updateFriendButtonCaption() {
        friendButton.setText(App.getString("FRIEND." + (p.isFriendOfCPlayer() ? "DELETE" : "ADD")));
    }
}
