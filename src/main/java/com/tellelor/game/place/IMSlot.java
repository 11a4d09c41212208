/*
 * Keeps the conversation with one player: a cached list of messages, plus summary state for the
 * slot list such as last text, last time and a read flag. Messages are fetched from the server in
 * pages through a PM.LIST request and prepended to the cache. They are mirrored into the shared
 * chat panel only while this slot is the selected one. activate replays the cache and triggers the
 * first fetch, and loadMoreMessage then pages further until a short page or a hundred cached
 * messages marks the slot fully loaded.
 */
package com.tellelor.game.place;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;

import java.util.Date;
import java.util.LinkedList;

public class IMSlot {

    private final IM im;
    private final LinkedList<IMMessage> messages = new LinkedList<IMMessage>();
    private final long playerId;
    private final String fullName;
    private final String avatar;
    private final boolean male;

    /**
     * Set once the first reply has been processed; until then, each activate sends another
     * first-page request.
     */
    private boolean loaded = false;
    /**
     * Once true, loadMoreMessage returns at once without sending anything; setFullyLoaded can also
     * set it from outside.
     */
    private boolean fullyLoaded = false;
    private boolean read;
    private String lastContent;
    private Date lastTime;
    private boolean temporary;

    public IMSlot(IM im, long playerId, String fullName, String avatar, boolean male, boolean temporary) {
        this.im = im;
        this.playerId = playerId;
        this.fullName = fullName;
        this.avatar = avatar;
        this.male = male;
        this.temporary = temporary;
    }

    /**
     * Replays every cached message into the panel in list order with loadMore false, then requests
     * a page if no reply has arrived yet. Messages from that page reach the panel through
     * addMessage.
     */
    public void activate() throws Exception {
        for (IMMessage message : messages) {
            addMessageToPanel(message, false);
        }
        if (!loaded) {
            loadMoreMessage();
        }
    }

    public void loadMoreMessage() throws Exception {
        if (fullyLoaded) {
            return;
        }

        // The cached count is written as the page offset and 10 as the page size.
        byte oldSize = (byte) messages.size();
        OutboundMessage request = new OutboundMessage("PM.LIST");
        request.writeByte((byte) 4);
        request.writeLong(getPlayerId());
        request.writeByte(oldSize);
        request.writeByte((byte) 10);
        App.send(request, new ResponseProcessor() {

            @Override
            public void process(InboundMessage message) throws Exception {
                // Each entry is a sender id, a sender name, a trimmed text and a millisecond
                // timestamp. Each one is pushed to the front, so entries a, b, c end up ordered c,
                // b, a ahead of the existing cache.
                byte size = message.readByte();
                for (byte i = 0; i < size; i++) {
                    long senderId = message.readLong();
                    String senderName = message.readString();
                    String content = message.readString().trim();
                    Date time = new Date(message.readLong());
                    addMessage(new IMMessage(senderId, senderName, content, time), true);
                }
                // A page shorter than 10 ends paging, and so does a cache of 100 or more. For
                // example, a full page of 10 that brings the cache from 90 to 100 also ends it.
                fullyLoaded = size < 10 || messages.size() >= 100;
                loaded = true;
            }

        }, true, true);
    }

    /**
     * first true prepends, as fetched pages do, and false appends. Either way the panel is updated
     * if this slot is selected.
     */
    public void addMessage(IMMessage message, boolean first) {
        if (first) {
            messages.addFirst(message);
        } else {
            messages.addLast(message);
        }
        addMessageToPanel(message, first);
    }

    /**
     * Only the selected slot writes to the shared chat panel, so other slots still cache messages
     * without drawing them. loadMore is passed through unchanged.
     */
    public void addMessageToPanel(IMMessage message, boolean loadMore) {
        if (im.slotList.getSelectedSlot() == this) {
            im.chatPanel.addMessage(message, loadMore);
        }
    }

    public long getPlayerId() {
        return playerId;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isMale() {
        return male;
    }

    public String getLastContent() {
        return lastContent;
    }

    public void setLastContent(String lastContent) {
        this.lastContent = lastContent;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

}
