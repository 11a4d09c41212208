/*
 * Holds one chat message, with the sender's id and name, its text and its send time. All four are
 * set once in the constructor and read through getters.
 */
package com.tellelor.game.place;

import java.util.Date;

public class IMMessage {

    private final long senderId;
    private final String senderName;
    private final String content;
    private final Date time;

    public IMMessage(long senderId, String senderName, String content, Date time) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.content = content;
        this.time = time;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getContent() {
        return content;
    }

    public Date getTime() {
        return time;
    }

}
