/*
 * Builds the player's own profile view by asking the server for profile details and per-game
 * records, then laying out an avatar and attribute card, a scrollable game statistics table and a
 * row of actions. The constructor calls init, which sends a PLAYER_PROFILE request with request
 * code -2, and the reply processor parses the reply and hands every value to layoutUI. The update
 * action's callback calls init again, so each profile update reruns the same request-and-rebuild
 * cycle. The name and both balances come from App's current player, not from the reply. The logout
 * action clears the saved login preferences, closes the socket and opens the Gate.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UIHelper;
import com.tellelor.game.callback.BuyAvatarCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangePasswordCallback;
import com.tellelor.game.callback.UpdateProfileCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.network.WebSocketClient;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.Date;
import java.util.LinkedList;

public class CPlayerProfilePanel extends VisTable {

    public CPlayerProfilePanel() throws Exception {
        init();
    }

    public void init() throws Exception {
        // The request carries the current player's id, the request code and two empty ASCII
        // fields; the safe box and security panels send the same layout with codes -5 and -3.
        OutboundMessage msg = new OutboundMessage("PLAYER_PROFILE");
        msg.writeLong(App.getCPlayer().getId());
        msg.writeByte((byte) -2);// Request code
        msg.writeAscii("");
        msg.writeAscii("");
        App.send(msg, new ResponseProcessor() {

            @Override
            public void process(InboundMessage msg) throws Exception {
                // Fields are read in the exact order the reply lays them out, so reading one out
                // of turn shifts every later value; the time is passed to new Date, so it is taken
                // as milliseconds since the epoch.
                long updateTime = msg.readLong();
                byte gender = msg.readByte();
                String message = msg.readAscii();
                String description = msg.readString();
                String birthDay = msg.readString();
                LinkedList<GameRecord> gameRecords = new LinkedList<>();
                // The count is a signed byte, so at most 127 records are read, and a negative
                // count skips the loop entirely.
                for (byte count = msg.readByte(); count-- > 0; ) {
                    GameRecord gameRecord = new GameRecord();
                    // All eleven fields of each record are read, including the ones the table does
                    // not display, so that the next record starts at the right position.
                    gameRecord.gameId = msg.readAscii();
                    gameRecord.gameName = msg.readString();
                    gameRecord.levelName = msg.readString();
                    gameRecord.currency = msg.readByte();
                    gameRecord.win = msg.readInt();
                    gameRecord.lost = msg.readInt();
                    gameRecord.draw = msg.readInt();
                    gameRecord.level = msg.readShort();
                    gameRecord.score = msg.readLong();
                    gameRecord.previousScore = msg.readLong();
                    gameRecord.nextScore = msg.readLong();
                    gameRecords.add(gameRecord);
                }
                layoutUI(new Date(updateTime), gender, message, description, birthDay, gameRecords);
            }
        }, true, true);
    }

    private void layoutUI(Date updateTime, byte gender, String message, String description, String birthDay, final LinkedList<GameRecord> gameRecords) {
        // Clearing first lets a repeated init replace the layout instead of appending a second
        // copy.
        clearChildren();
        defaults().space(16);
        final CPlayer cPlayer = App.getCPlayer();

        VisTable lCell = new VisTable();

        Button avatarButton = UIHelper.createAvatarButton(cPlayer.getId(), cPlayer.getAvatar(), "player97border", 7, new BuyAvatarCallback());
        VisImage cameraIcon = new VisImage("ic_camera");

        // Set position for the camera icon at the bottom-right corner of the avatar
        final float AVATAR_FRAME_HALF_SIZE = 68.0f;// (136px / 2)
        // Worked through, cos and sin of -PI/4 are about 0.707 and -0.707, so the icon is centred
        // near (116.1, 19.9), which is on the frame's circle at its lower right.
        final double BOTTOM_RIGHT_ANGLE_IN_RADIAN = -Math.PI / 4;
        cameraIcon.setPosition(
                (float) (AVATAR_FRAME_HALF_SIZE + AVATAR_FRAME_HALF_SIZE * Math.cos(BOTTOM_RIGHT_ANGLE_IN_RADIAN)),
                (float) (AVATAR_FRAME_HALF_SIZE + AVATAR_FRAME_HALF_SIZE * Math.sin(BOTTOM_RIGHT_ANGLE_IN_RADIAN)),
                Align.center
        );

        // As a child of the button, the icon is positioned in the button's local coordinates, so
        // the numbers above are measured from the avatar's lower-left corner.
        avatarButton.addActor(cameraIcon);

        Table table = new VisTable().background("textfield");
        table.pad(16).defaults().space(12);

        // The 136 size matches twice AVATAR_FRAME_HALF_SIZE, which the icon position depends on.
        table.add(avatarButton).size(136).colspan(2).padTop(16).padBottom(16).row();
        // A gender value of 1 shows the male icon, and any other value shows the female icon; the
        // actor name lets this label be found with findActor.
        addAttr(table, (gender == 1 ? "ic_male" : "ic_female"), cPlayer.getFullName()).getActor().setName("cplayerFullName");
        addAttr(table, "ic_birthday", birthDay);
        // Icon names are built by appending the currency constant to "currency".
        addAttr(table, "currency" + App.CURRENCY_CHIP, StringUtil.formatLongMoney(cPlayer.getChipBalance()));
        addAttr(table, "currency" + App.CURRENCY_STAR, StringUtil.formatLongMoney(cPlayer.getStarBalance()));
        addAttr(table, "ic_message", description);

        lCell.add(table).grow();
        // The profile card takes a fixed 320 by 460 cell; the statistics block beside it takes 640
        // by 460.
        add(lCell).size(320, 460);

        VisTable sTable = new VisTable();
        sTable.top().defaults().space(1);

        // Five header cells here must stay in step with the five data cells added per record
        // below, or the columns shift.
        addDataCell(sTable, getString("GAME"), "game-stats-table-header");
        addDataCell(sTable, getString("CURRENCY"), "game-stats-table-header");
        addDataCell(sTable, getString("W"), "game-stats-table-header");
        addDataCell(sTable, getString("L"), "game-stats-table-header");
        addDataCell(sTable, getString("D"), "game-stats-table-header");
        sTable.row();

        // Records appear in the order the reply listed them.
        for (GameRecord gameRecord  : gameRecords) {
            addDataCell(sTable, gameRecord.gameName, "game-stats-table-data");
            // Only CURRENCY_CHIP shows CHIP; any other currency value shows STAR.
            addDataCell(sTable, gameRecord.currency == App.CURRENCY_CHIP ? getString("CHIP") : getString("STAR"), "game-stats-table-data");
            addDataCell(sTable, StringUtil.formatMoney(gameRecord.win), "game-stats-table-data");
            addDataCell(sTable, StringUtil.formatMoney(gameRecord.lost), "game-stats-table-data");
            addDataCell(sTable, StringUtil.formatMoney(gameRecord.draw), "game-stats-table-data");
            sTable.row();
        }

        Table sContainer = new VisTable().background("textfield");
        sContainer.pad(12);
        VisLabel sLabel = new VisLabel(getString("GAME_STATS"), "b-x-large");
        sLabel.setColor(new Color(0xe2bc59ff));

        sContainer.add(sLabel).row();
        // The scroll pane lets a long record list scroll inside the fixed 460 height.
        sContainer.add(new ScrollPane(sTable)).padTop(12).grow();
        add(sContainer).size(640, 460).row();

        VisTable bTable = new VisTable();
        bTable.defaults().uniformX().space(16);

        // The inner callback runs init, so the panel reloads its data after the profile update.
        bTable.add(App.createTextButton(App.getString("UPDATE"), "btn_blue", new UpdateProfileCallback(
            new Callback() {
                @Override
                public void call() throws Exception {
                    init();
                }
            }))).height(60).growX();

        bTable.add(App.createTextButton(App.getString("CHANGE_PASSWORD"), "btn_blue", new ChangePasswordCallback())).height(60).growX();
        bTable.add(App.createTextButton(App.getString("LOGOUT"), "btn_red", new Callback() {
            @Override
            public void call() throws Exception {
                App.showDialog(new AppDialog(App.getString("EXIT_HEADER"), true) {
                    @Override
                    protected void createUI(Table msgTable) {
                        msgTable.add(new VisLabel(App.getString("EXIT_CONFIRMATION")));
                        addButton("CONFIRM", 1, new Callback() {
                            @Override
                            public void call() throws Exception {
                                // Clear local data
                                Preferences appPref = Gdx.app.getPreferences("login");
                                // The saved nickname and password are removed and rememberMe is
                                // turned off, then flush writes the changes to storage.
                                appPref.remove("nickName");
                                appPref.remove("password");
                                appPref.putBoolean("rememberMe", false);
                                appPref.flush();

                                // Close web-socket client
                                WebSocketClient ws = App.instance.ws;
                                // The socket may be absent, so it is paused and closed only when
                                // present.
                                if (ws != null) {
                                    ws.pause();
                                    ws.close();
                                }

                                // Open the gate
                                new Gate(null).open("fade", null, false);
                            }
                        });
                        // CANCEL gets no callback, unlike CONFIRM.
                        addButton("CANCEL", 0, null);
                    }
                });
            }
        })).height(60).growX();

        add(bTable).colspan(2).growY();
    }

    /**
     * Text longer than 90 characters is cut to its first 88 plus "..", so a 100-character
     * description becomes exactly 90 characters; the NOT_AVAILABLE text is passed to nvlEx as the
     * alternative.
     */
    private Cell addAttr(Table table, String imageName, String data) {
        final int maxDataLength = 90;
        Cell r = App.addIconLabel(
            table,
            imageName,
            -1,
            StringUtil.nvlEx(
                data != null && data.length() > maxDataLength ? (data.substring(0, maxDataLength - 2) + "..") : data,
                App.getString("NOT_AVAILABLE")
            ),
            -1
        ).growX();
        ((VisLabel) r.getActor()).setWrap(true);
        // Ending the row puts each attribute on its own line; the returned cell lets callers reach
        // the label.
        table.row();
        return r;
    }

    protected Cell addDataCell(Table table, String text, String style) {
        VisLabel label = new VisLabel(text, style);
        label.setAlignment(Align.center);
        // growX with fill lets the cells in a row share the table's width.
        return table.add(label).growX().fill();
    }

    private static String getString(String key) {
        // Keys are prefixed so this panel's texts live under CPLAYER_PROFILE.
        return App.getString("CPLAYER_PROFILE." + key);
    }

    /**
     * Plain holder for one parsed game record, filled field by field in the reply processor.
     */
    private static class GameRecord {
        public String gameId;
        public String gameName;
        public String levelName;
        public int currency;
        public int win;
        public int lost;
        public int draw;
        public short level;
        public long score;
        public long previousScore;
        public long nextScore;
    }
}
