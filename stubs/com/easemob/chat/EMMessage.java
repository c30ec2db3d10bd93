// Stand-in for the Easemob chat SDK (com.easemob.chat.EMMessage): a text message kept in memory.
package com.easemob.chat;

public class EMMessage {
    private final String from;
    private final String to;
    private final String text;
    private final long msgTime;
    private boolean unread;

    public EMMessage(String from, String to, String text, boolean unread) {
        this.from = from;
        this.to = to;
        this.text = text;
        this.unread = unread;
        this.msgTime = System.currentTimeMillis();
    }

    public String getFrom() {
        return from;
    }

    /**
     * The real message holds its text in a message body; here it is a plain field.
     */
    public String getText() {
        return text;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public boolean isUnread() {
        return unread;
    }

    void setUnread(boolean unread) {
        this.unread = unread;
    }
}
