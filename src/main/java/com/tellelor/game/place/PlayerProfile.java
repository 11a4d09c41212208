/*
 * Reads a player's profile from one server message in a fixed field order and keeps it for
 * display: base fields go to the PlayerData setters, and the rest go into private fields and lists
 * of nested records. Each list is preceded by a one-byte count, and the friend flag sits between
 * the game records and the achievements. Getters return the stored lists, and
 * toggleFriendOfCPlayer flips the friend flag locally.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class PlayerProfile extends PlayerData {

    /**
     * Code and value pair, both read as ASCII.
     */
    static class Attr {
        String code;
        String value;
    }

    /**
     * Display strings for one item; itemCreated is kept as received text, not parsed.
     */
    static class Item {
        String itemImage;
        String itemName;
        String itemDesc;
        String itemPosition;
        String itemTour;
        String itemCreated;
    }

    /**
     * Per-game statistics; level arrives as a short widened to int, and the scores arrive as
     * longs.
     */
    static class GameRecord {
        String gameCode;
        String zoneName;
        String levelName;
        byte currency;
        int win;
        int lose;
        int draw;
        int level;
        long score;
        long previousScore;
        long nextScore;
    }

    /**
     * Achievement whose time is read as a long and wrapped in a Date.
     */
    static class Achm {
        String achmImage;
        String achmName;
        String achmDesc;
        long achmTransId;
        Date achmTime;
        String achmGameId;
    }

    private String nickName;
    private String dateOfBirth;
    private String message;
    private String phone;
    private String email;
    private String address;
    private boolean localPlayer;
    private String clubCode;
    private String clubName;
    private String path;
    private String pathName;
    private List<Attr> attrs;
    private LinkedList<Item> items = new LinkedList<>();
    private LinkedList<Achm> achms = new LinkedList<>();
    private LinkedList<GameRecord> gameRecords = new LinkedList<>();
    /**
     * Set from the message and changed afterwards only by toggleFriendOfCPlayer.
     */
    private boolean friendOfCPlayer;

    /**
     * Fields carry no tags, so they must be read in exactly this order; reading one out of place
     * shifts every later field. Booleans are a byte equal to 1, and any other value means false.
     */
    public PlayerProfile(long playerId, InboundMessage in) throws Exception {

        setPlayerId(playerId);

        nickName = in.readAscii();
        setFullName(in.readString());

        setAvatar(in.readAscii());
        setMale(in.readByte() == 1);

        dateOfBirth = in.readAscii();
        message = in.readString();

        setChipBalance(in.readLong());
        setStarBalance(in.readLong());

        phone = in.readAscii();
        email = in.readAscii();
        address = in.readString();

        localPlayer = in.readByte() == 1;

        clubCode = in.readAscii();
        clubName = in.readString();

        path = in.readAscii();
        pathName = in.readString();

        // Counts are signed bytes, so each list holds at most 127 entries; a value above 127 reads
        // as negative and the loop runs zero times.
        byte attrCount = in.readByte();

        attrs = new ArrayList<>(attrCount);

        for (int i = 0; i < attrCount; i++) {
            Attr attr = new Attr();
            attr.code = in.readAscii();
            attr.value = in.readAscii();

            attrs.add(attr);
        }

        byte itemCount = in.readByte();

        for (int i = 0; i < itemCount; i++) {
            Item item = new Item();

            item.itemImage = in.readAscii();
            item.itemName = in.readString();
            item.itemDesc = in.readString();
            item.itemPosition = in.readAscii();
            item.itemTour = in.readString();
            item.itemCreated = in.readAscii();

            items.add(item);
        }

        byte gameRecordCount = in.readByte();

        for (int i = 0; i < gameRecordCount; i++) {
            GameRecord gameRecord = new GameRecord();

            gameRecord.gameCode = in.readAscii();
            gameRecord.zoneName = in.readString();
            gameRecord.levelName = in.readString();

            gameRecord.currency = in.readByte();
            gameRecord.win = in.readInt();
            gameRecord.lose = in.readInt();
            gameRecord.draw = in.readInt();
            // Read as a short and widened into the int field.
            gameRecord.level = in.readShort();
            gameRecord.score = in.readLong();
            gameRecord.previousScore = in.readLong();
            gameRecord.nextScore = in.readLong();

            gameRecords.add(gameRecord);
        }

        friendOfCPlayer = in.readByte() == 1;

        byte achmsCount = in.readByte();

        for (int i = 0; i < achmsCount; i++) {
            Achm achm = new Achm();

            achm.achmImage = in.readAscii();
            achm.achmName = in.readString();
            achm.achmDesc = in.readString();
            achm.achmTransId = in.readLong();
            // Date takes the long as milliseconds since the epoch.
            achm.achmTime = new Date(in.readLong());
            achm.achmGameId = in.readAscii();

            achms.add(achm);
        }
    }

    public String getNickName() {
        return nickName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getMessage() {
        return message;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public boolean isLocalPlayer() {
        return localPlayer;
    }

    public String getClubCode() {
        return clubCode;
    }

    public String getClubName() {
        return clubName;
    }

    public String getPath() {
        return path;
    }

    public String getPathName() {
        return pathName;
    }

    /**
     * Returns the stored list itself, so changes made by callers affect this profile.
     */
    public List<Attr> getAttrs() {
        return attrs;
    }

    public LinkedList<Item> getItems() {
        return items;
    }

    public LinkedList<GameRecord> getGameRecords() {
        return gameRecords;
    }

    /**
     * Adds one row of two cells: a 160 px caption looked up by string key and a 360 px wrapped
     * value in the small style.
     */
    private static void addItemRow(Table table, String labelKey, String text) {
        VisLabel valueLabel = new VisLabel(text, "small");
        valueLabel.setWrap(true);
        valueLabel.pack();

        table.add(new VisLabel(App.getString(labelKey))).width(160).center().left();
        table.add(valueLabel).width(360).left().row();
    }

    public boolean isFriendOfCPlayer() {
        return friendOfCPlayer;
    }

    /**
     * Flips only the local flag; nothing is sent to the server here.
     */
    public void toggleFriendOfCPlayer() {
        friendOfCPlayer = !friendOfCPlayer;
    }

    public LinkedList<Achm> getAchms() {
        return achms;
    }
}
