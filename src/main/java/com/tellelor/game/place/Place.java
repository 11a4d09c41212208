/*
 * Base for a screen in a tree of places, each holding an id and a parent link; the parent chain
 * forms the path used by findPlace, getPath and getPathAsString. Opening rebuilds the header
 * buttons and background through destroyUI, createUI and resizeUI(true), which calls the subclass
 * layoutUI, then creates handlers and hands the place to the app UI with a transition. Closing
 * does the reverse on the parent with the opposite transition, passing over parents without UI.
 * Chat, headline, ribbon and notification helpers draw into the shared ui group and return early
 * when it or their widget is absent.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.DataReloadable;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ExitCallback;
import com.tellelor.game.callback.ImCallback;
import com.tellelor.game.callback.ManageFriendCallback;
import com.tellelor.game.callback.MenuCallback;
import com.tellelor.game.callback.ShowGuideCallback;
import com.tellelor.game.callback.ShowUIExampleCallback;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.Zone;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.HeadLine;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class Place {
    /**
     * Identifier of this place; getPathAsString joins the ids of the chain with dots.
     */
    private String id;
    /**
     * Null marks the top of the chain; close then ends the process instead of navigating.
     */
    private Place parent;

    /**
     * Added at index 0 of ui on a landscape change so it sits behind every other actor; rotated 90
     * degrees in portrait.
     */
    private Image bgImage;
    protected VisTable root;
    protected Button exitButton;
    protected Button chatButton;
    protected Button guideButton;
    protected Button menuButton;
    protected Button imButton;
    protected Button friendButton;
    /**
     * Holds root, the header buttons and transient overlays; null between destroyUI and createUI,
     * and several methods return early while it is null.
     */
    protected Group ui;
    /**
     * Created lazily by showChatbox; while it is null or not attached to a parent, incoming
     * broadcasts raise the unread count.
     */
    public ChatBox chatbox;
    public HeadLine headline;
    /**
     * Transition used to open this place; close plays its opposite when returning to the parent.
     */
    private String transition;
    /**
     * Only one notification shows at a time; a new one removes the previous container.
     */
    private Group notificationContainer;
    /**
     * Broadcasts received while the chatbox was hidden; reset to zero when the chat button is
     * pressed.
     */
    private int chatUnreadCount = 0;
    /**
     * Command list replayed when processDebugCommand gets an empty string.
     */
    private List<String> lastDebugCommands;

    /**
     * Channel passed to the ChatBox built by createChatBox.
     */
    public abstract byte getChatChannel();

    /**
     * Null or empty means createUI builds no HeadLine.
     */
    public abstract String getHeadLineChannel();

    /**
     * When false, close passes over this place as a parent and keeps closing upward.
     */
    public boolean hasUI() {
        return true;
    }

    /**
     * Builds the chatbox on first use and reuses it on later calls.
     */
    public void showChatbox() throws Exception {
        if (chatbox == null) {
            chatbox = createChatBox();
        }
        chatbox.show();
    }

    public ChatBox createChatBox() throws Exception {
        return new ChatBox(getChatChannel());
    }

    public Place(String id, Place parent) {
        this.id = id;
        this.parent = parent;
    }

    /**
     * Replaces the background image; resizeUI adds it to ui only when landscapeChanged is true.
     */
    public void setBackground(Drawable drawable) {
        bgImage = new Image(drawable);
        bgImage.setOrigin(Align.center);
    }

    /**
     * Builds a fresh root table and header buttons into a new ui group; resizeUI must run
     * afterwards to position them and fill root through layoutUI.
     */
    public void createUI() throws Exception {
        root = new VisTable();

        exitButton = App.createHeaderButton("ic_exit", new ExitCallback());
        guideButton = App.createHeaderButton("ic_help", new ShowGuideCallback(getGameName()));
        // Opening chat clears the unread badge; updateChatUnreadCount also flashes the button.
        chatButton = App.createHeaderButton("ic_chat", new Callback() {
            @Override
            public void call() throws Exception {
                showChatbox();
                chatUnreadCount = 0;
                updateChatUnreadCount();
            }
        });
        // The tip label gets a name so updateChatUnreadCount can find it later; hidden until a
        // count arrives.
        VisLabel chatUnreadCountLabel = App.addButtonTip(chatButton, "chatUnreadCount", "");
        chatUnreadCountLabel.setVisible(false);
        menuButton = App.createHeaderButton("ic_setting", new MenuCallback());
        imButton = App.createHeaderButton("ic_notification", new ImCallback(null));

        // The mail badge is set once from the current player's count at build time and shown only
        // when above zero.
        int unreadMailCounts = App.getCPlayer().getMailUnreadCount();

        VisLabel notificationCountLabel = App.addButtonTip(imButton, "cplayerMailUnreadCount",
                String.valueOf(unreadMailCounts), true);
        notificationCountLabel.setVisible(unreadMailCounts > 0);

        friendButton = App.createHeaderButton("ic_friend", new ManageFriendCallback());

        // Order of addActor sets draw order: root first, so the header buttons draw above the
        // layout.
        ui = new Group();
        ui.addActor(root);
        ui.addActor(exitButton);
        ui.addActor(guideButton);
        ui.addActor(chatButton);
        ui.addActor(menuButton);
        ui.addActor(imButton);
        ui.addActor(friendButton);

        String headLineChannel = getHeadLineChannel();
        if (headLineChannel != null && !headLineChannel.isEmpty()) {
            headline = new HeadLine(headLineChannel);
        }
    }

    /**
     * Fills root after resizeUI has cleared it; firstLayout carries the landscapeChanged flag,
     * which is true on every open and close.
     */
    protected abstract void layoutUI(boolean firstLayout) throws Exception;

    /**
     * Does nothing before createUI or after destroyUI. Otherwise shows the count, hides the badge
     * at zero, and fades the button to quarter alpha and back three times, 0.6s per cycle, 1.8s in
     * all.
     */
    protected void updateChatUnreadCount() {
        if (chatButton == null) {
            return;
        }
        VisLabel label = chatButton.findActor("chatUnreadCount");
        label.setText(String.valueOf(chatUnreadCount));
        label.setVisible(chatUnreadCount > 0);

        chatButton.addAction(Actions.repeat(3, Actions.sequence(Actions.alpha(.25f, .3f), Actions.alpha(1f, .3f))));
    }

    /**
     * Detaches ui from the stage and drops the widget references; chatbox, headline and bgImage
     * are kept, so a later createUI and resizeUI reuse them.
     */
    public void destroyUI() {
        if (ui != null) {
            ui.remove();
            ui = null;
        }
        root = null;
        exitButton = null;
        guideButton = null;
        chatButton = null;
        menuButton = null;
        imButton = null;
        friendButton = null;
    }

    /**
     * Sizes ui to the client area and centres it, then places the header buttons and lays out root
     * again. Returns at once when ui is null.
     */
    public void resizeUI(boolean landscapeChanged) throws Exception {
        if (ui == null) {
            return;
        }

        ui.setSize(App.clientWidth, App.clientHeight);
        ui.setPosition(App.clientHW, App.clientHH, Align.center);

        // A background is built from the app texture only when none was set; re-adding it at index
        // 0 keeps it behind the rest.
        if (landscapeChanged) {
            if (bgImage == null) {
                bgImage = new Image(App.instance.bgTexture);
                bgImage.setOrigin(Align.center);
            }
            ui.addActorAt(0, bgImage);
        }

        // Portrait rotates the background 90 degrees about its centre origin.
        bgImage.setRotation(App.landscapeMode ? .0f : 90f);
        bgImage.setPosition(App.clientHW, App.clientHH, Align.center);

        // The header row sits 46 px below the top. Exit is left-aligned at x=16; the others chain
        // leftward from the right edge, each right-aligned 16 px left of the previous button's x,
        // e.g. menu ends at clientWidth-16 and im ends at menu.getX()-16.
        exitButton.setPosition(16, App.clientHeight - 46, Align.left);
        menuButton.setPosition(App.clientWidth - 16, App.clientHeight - 46, Align.right);
        imButton.setPosition(menuButton.getX() - 16, App.clientHeight - 46, Align.right);
        friendButton.setPosition(imButton.getX() - 16, App.clientHeight - 46, Align.right);
        guideButton.setPosition(friendButton.getX() - 16, App.clientHeight - 46, Align.right);
        chatButton.setPosition(guideButton.getX() - 16, App.clientHeight - 46, Align.right);

        // Root is cleared first so repeated resizes do not stack children; pack then sizes it to
        // its content before centring.
        root.clearChildren();
        layoutUI(landscapeChanged);
        root.pack();
        root.setPosition(App.clientHW, App.clientHH, Align.center);
    }

    public void inactivate() {

    }

    /**
     * With replace, the app UI switches to this place silently and the callback runs at once, with
     * no UI rebuild or handler change. Otherwise the visible place drops its handlers, this
     * place's UI is rebuilt and laid out, its handlers are created, and the app UI animates the
     * change and runs the callback.
     */
    protected void doOpen(String transition, final Callback callback, boolean replace) throws Exception {
        if (replace) {
            App.getUI().silentChangePlace(this);
            this.transition = transition;
            if (callback != null) {
                callback.call();
            }
            return;
        }

        Place current = App.getUI().currentVisiblePlace;

        if (current != null) {
            current.destroyHandlers();
        }
        destroyUI();
        createUI();
        resizeUI(true);

        createHandlers();

        this.transition = transition;

        App.getUI().changePlace(this, transition, callback);
    }

    /**
     * Defers doOpen to the rendering thread with postRunnable; any exception goes to
     * App.handleException instead of the caller.
     */
    public void open(final String transition, final Callback callback, final boolean replace) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    doOpen(transition, callback, replace);
                } catch (Exception e) {
                    App.handleException(e);
                }
            }
        });
    }


    /**
     * With replace, switches silently to the parent and runs the callback. Otherwise drops this
     * place's handlers, rebuilds the parent's UI and handlers, and animates back with the opposite
     * transition; this place's UI is destroyed only after the change, inside the wrapped callback.
     */
    public void close(final Callback callback, boolean replace) throws Exception {
        if (getParent() == null) {
            System.exit(0);
            return;
        }

        if (replace) {
            App.getUI().silentChangePlace(getParent());

            if (callback != null) {
                callback.call();
            }

            return;
        }

        destroyHandlers();

        Callback cb = new Callback() {
            @Override
            public void call() throws Exception {
                destroyUI();
                if (callback != null) {
                    callback.call();
                }
            }
        };

        // A parent without UI is closed in turn with the wrapped callback, so the walk continues
        // up to the first ancestor that has UI, or exits at the root.
        if (!getParent().hasUI()) {
            getParent().close(cb, false);
            return;
        }

        // Rebuild failures are reported, but handlers and the place change still go ahead.
        try {
            getParent().destroyUI();
            getParent().createUI();
            getParent().resizeUI(true);
        } catch (Exception e) {
            App.handleException(e);
        }

        getParent().createHandlers();

        String inverseTransition = App.getUI().getOppositeTransition(transition);
        App.getUI().changePlace(getParent(), inverseTransition, cb);

    }

    /**
     * Returns the default for a null list or an index past the end; e.g. for
     * ["showRibbonMessage"], index 1 yields the default.
     */
    protected String getArg(List<String> arguments, int index, String defaultValue) {
        if (arguments == null) {
            return defaultValue;
        }

        if (index >= arguments.size()) {
            return defaultValue;
        }

        return arguments.get(index);
    }

    /**
     * Hook for subclasses; the base ignores balance updates.
     */
    public void handleBalanceChange(byte slotId, long chipBalance, long starBalance, long chipHoldBalance, long starHoldBalance) {

    }

    /**
     * When a chatbox exists, the line is added unless a filter below returns first. The unread
     * count rises only when the chatbox is null or detached, and the chat button flashes whenever
     * the method gets past the filters.
     */
    public void showBroadcastMessage(long senderId, String senderName, String message, int channelType) throws Exception {
        if (chatbox != null) {

            // A negative channel type means no channel filter. Otherwise the line is dropped when the
            // chatbox shows another channel.
            if (channelType >= 0) {
                if (chatbox.currentChannelType != channelType) {
                    return;
                }
            }

            Place currentPlace = App.getPlace();
            // At a table whose type is not normal, a seated local player (slot id 0 or above) sees
            // only lines from players seated at that table.
            if (currentPlace instanceof AbstractGameTable && App.getCPlayer().getTableType() != App.TABLE_TYPE_NORMAL) {
                AbstractGameTable table = (AbstractGameTable) currentPlace;
                if (table.getCPlayerSlotId() >= 0) {
                    if (table.getSlotByPlayerId(senderId) == null) {
                        return;
                    }
                }
            }

            chatbox.addLine(senderId, senderName, message, false, true);
        }

        if (chatbox == null || chatbox.getParent() == null) {
            chatUnreadCount++;
            updateChatUnreadCount();
        }

        if (chatButton != null) {
            chatButton.addAction(Actions.repeat(3, Actions.sequence(Actions.alpha(.25f, .3f), Actions.alpha(1f, .3f))));
        }
    }

    /**
     * Splits the input on "||" into commands, each split again by StringUtil into words whose
     * first is the command name; e.g. "a||b" runs a then b, and a later "" runs a and b again.
     */
    public void processDebugCommand(String str) throws Exception {
        List<String> lines = StringUtil.toStringVector(str, "||");
        if (lines.isEmpty()) {
            lines = lastDebugCommands;
        } else {
            lastDebugCommands = lines;
        }

        if (lines != null && !lines.isEmpty()) {
            for (String line : lines) {
                List<String> vector = StringUtil.toStringVector(line);
                if (vector != null && !vector.isEmpty()) {
                    debug(vector);
                }
            }
        }
    }

    /**
     * Dispatches on the first word and ignores unknown names; subclasses can override to add
     * commands.
     */
    protected void debug(List<String> vector) throws Exception {
        switch (vector.get(0)) {
            case "showRibbonMessage":
                debugShowRibbonMessage(vector);
                break;

            case "displayNotification":
                debugDisplayNotification(vector);
                break;

            case "showUIExample":
                new ShowUIExampleCallback().call();
                break;
        }
    }

    /**
     * The second word is the message; a fixed default text is used when it is absent.
     */
    protected void debugShowRibbonMessage(List<String> vector) {
        String msg = getArg(vector, 1, "Rồi dập dìu, mùa xuân theo én về, mùa bình thường");
        showRibbonMessage(msg);
    }

    /**
     * The second word is the notification text, with the same fixed default when absent.
     */
    protected void debugDisplayNotification(List<String> vector) {
        String msg = getArg(vector, 1, "Rồi dập dìu, mùa xuân theo én về, mùa bình thường");
        displayNotification(msg, 640);
    }

    public void createHandlers() throws Exception {

    }

    public void destroyHandlers() {

    }

    public String getId() {
        return id;
    }

    public Place getParent() {
        return parent;
    }

    public Group getUI() {
        return ui;
    }

    public void showRibbonMessage(String msg) {
        // Slides in from off-screen left to the centre in 0.5s, stays 2s, fades in 0.5s and
        // removes itself, 3s in all. A place without UI shows nothing.
        if (ui == null) {
            return;
        }
        VisLabel label = new VisLabel(msg, VisUI.getSkin().get("ribbon", Label.LabelStyle.class));

        label.setOrigin(Align.center);
        // Starts one label width left of x=0, fully off-screen, and vertically centred.
        label.setPosition(-label.getWidth(), App.clientHH - label.getHeight() / 2f);

        SequenceAction action = Actions.sequence();
        action.addAction(Actions.moveTo(App.clientHW - label.getWidth() / 2f, App.clientHH - label.getHeight() / 2f, .5f));
        action.addAction(Actions.delay(2f));
        action.addAction(Actions.alpha(0f, .5f));
        action.addAction(Actions.removeActor());
        label.addAction(action);

        ui.addActor(label);
    }

    /**
     * Refreshes each open dialog that implements DataReloadable, then, when a socket exists, asks
     * the server for the last path and lets the Lobby ancestor navigate there.
     */
    public void reload() {
        try {
            // Iterates over a copy, so dialogs that open or close during reloadData do not disturb
            // the loop.
            ArrayList<NakedDialog> dialogs = new ArrayList<>(NakedDialog.instanceByClass.values());

            for (NakedDialog dialog : dialogs) {
                if (dialog instanceof DataReloadable) {
                    ((DataReloadable) dialog).reloadData();
                }
            }
        } catch (Exception e) {
            App.handleException(e);
        }

        if (App.instance.ws == null) {
            return;
        }

        App.send(new OutboundMessage("GET_LAST_PATH"), new ResponseProcessor() {
            @Override
            public void process(InboundMessage in) throws Exception {
                // finalLastPath keeps the untrimmed path for navigate; lastPath is trimmed only to
                // count its segments.
                String lastPath = in.readAscii();
                final String lastPlaceStr = in.readString();
                final String finalLastPath = lastPath;

                // Trims a leading "Lobby" and then a leading dot, then counts dot-separated parts:
                // two mean a room, three or more a table, fewer mean nothing to restore. E.g.
                // "Lobby.g.r" trims to "g.r", which has two parts, so the type is room.
                if (lastPath.indexOf("Lobby") == 0) {
                    lastPath = lastPath.substring("Lobby".length());
                }

                if (lastPath.indexOf(".") == 0) {
                    lastPath = lastPath.substring(1);
                }

                if (lastPath.isEmpty()) {
                    return;
                }

                String[] vector = StringUtil.toStringArray(lastPath, ".");
                if (vector.length < 2) {
                    return;
                }

                String type;

                if (vector.length == 2) {
                    type = "room";
                } else {
                    type = "table";
                }

                // Navigation goes through the nearest Lobby in the current place's parent chain;
                // if there is none, nothing happens.
                Lobby lobby = null;
                Place currentPlace = App.getPlace();
                if (currentPlace != null) {
                    lobby = currentPlace.findPlace(Lobby.class);
                }

                if (lobby != null) {
                    lobby.navigate(type, finalLastPath, lastPlaceStr, App.getCPlayer().getCurrentMode());
                }
            }
        }, true, true);
    }

    /**
     * With shouldCloseDialog, the button first closes the top window and then runs the callback,
     * which must be non-null because it is called directly. Each item is a 52 px row that fills
     * the table width.
     */
    public Button addMenuItem(Table menuTable, final String divIconId, String text, final Callback callback, boolean shouldCloseDialog) {
        Callback c = callback;

        if (shouldCloseDialog) {
            c = new Callback() {
                @Override
                public void call() throws Exception {
                    App.instance.ui.closeLastWindow();
                    callback.call();
                }
            };
        }

        VisImageButton button = App.createImageButton(App.getDrawable(divIconId), 0xE0E1EEFF,
                App.getDrawable("btn_purple"), c);
        VisLabel label = new VisLabel(text, "b-medium");

        button.defaults().space(16);
        button.add(label).growX();

        menuTable.add(button).height(52).growX().row();

        return button;
    }

    /**
     * Adds sound and battery-saving check boxes set from the current app state; each click writes
     * the new checked state back. Subclasses can override to add rows.
     */
    public void fillMenuItem(Table menuTable) {
        menuTable.defaults().space(16);

        final VisCheckBox soundButton = new VisCheckBox(App.getString("SETTING.SOUND_IN_GAME"));
        final VisCheckBox batterySavingButton = new VisCheckBox(App.getString("SETTING.BATTERY_SAVING_MODE"));
        soundButton.getLabelCell().padLeft(12f);
        batterySavingButton.getLabelCell().padLeft(12f);

        soundButton.setChecked(App.instance.sound.isEnabled());
        batterySavingButton.setChecked(App.instance.isInBatterySavingMode());

        App.addClickCallback(soundButton, new Callback() {
            @Override
            public void call() {
                App.instance.sound.setEnabled(soundButton.isChecked());
            }
        });

        App.addClickCallback(batterySavingButton, new Callback() {
            @Override
            public void call() {
                App.instance.turnBatterySavingMode(batterySavingButton.isChecked());
            }
        });

        menuTable.add(soundButton).left().height(52).expandX().row();
        menuTable.add(batterySavingButton).left().height(52).expandX().row();

    }

    /**
     * The dialog body is filled by fillMenuItem, so overriding that method changes this settings
     * dialog.
     */
    public void showMenu() {
        App.showDialog(new AppDialog(App.getString("SETTING"), true, true, true) {
            @Override
            protected void createUI(Table menuTable) {
                getButtonsTable().pad(.0f);

                fillMenuItem(menuTable);

                getTitleLabel().setColor(new Color(0xFEDE55FF));
            }
        });
    }

    /**
     * Does nothing without ui. The label shows at x=16, 80 px below the top, fades after 5s over
     * 0.5s and is then removed; it ignores touches so input reaches the widgets beneath.
     */
    public void displayNotification(String msg, int width) {
        if (ui == null) {
            return;
        }

        VisLabel label = new VisLabel(msg);
        label.setPosition(0, 0, Align.topLeft);

        if (notificationContainer != null) {
            notificationContainer.remove();
        }

        notificationContainer = new Group();
        notificationContainer.addActor(label);
        notificationContainer.setPosition(16, App.clientHeight - 80);

        ui.addActor(notificationContainer);

        notificationContainer.addAction(Actions.sequence(Actions.delay(5), Actions.alpha(0, .5f),
                Actions.removeActor()));

        notificationContainer.setTouchable(Touchable.disabled);
    }

    /**
     * Id of the nearest Zone in this place's chain, or an empty string when there is none.
     */
    public String getCurrentGameId() {
        Zone zone = findPlace(Zone.class);
        if (zone != null) {
            return zone.getId();
        }

        return "";
    }

    /**
     * Walks from this place up through its parents and returns the first instance of type, this
     * place included; null when none matches.
     */
    public <T extends Place> T findPlace(Class<T> type) {
        Place p = this;

        while (p != null) {
            if (type.isInstance(p)) {
                return (T) p;
            }

            p = p.getParent();
        }

        return null;
    }

    /**
     * Builds the chain root first, then skips the first startAt entries; e.g. root, zone, table
     * with startAt 1 gives [zone, table]. A startAt at or beyond the depth yields an empty list.
     */
    public List<Place> getPath(int startAt) {
        LinkedList<Place> list = new LinkedList<>();

        Place p = this;

        while (p != null) {
            list.addFirst(p);
            p = p.getParent();
        }

        LinkedList<Place> retVal = new LinkedList<>();
        for (int i = startAt; i < list.size(); i++) {
            retVal.add(list.get(i));
        }

        return retVal;
    }


    /**
     * Joins the ids from getPath with dots, e.g. ids a, b, c with startAt 1 give "b.c".
     */
    public String getPathAsString(int startAt) {
        List<Place> list = getPath(startAt);

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append('.');
            }

            sb.append(list.get(i).getId());
        }

        return sb.toString();
    }

    /**
     * Hook for subclasses; the base adds no buttons.
     */
    public void fillPlayerProfileContextButton(Group menuButtonContainer, long playerProfileId, final String playerProfileNickname) {

    }


    /**
     * Re-entering a place repeats reload, refreshing dialogs and asking to restore the last server
     * path.
     */
    public void reactivate() {
        reload();
    }

    /**
     * Ignored when no headline was built for this place.
     */
    public void pushHeadLine(String from, String body) {
        if (headline != null) {
            headline.pushLine(from, body);
        }
    }

    /**
     * Passed to ShowGuideCallback for the help button; null in the base.
     */
    public String getGameName() {
        return null;
    }
}
