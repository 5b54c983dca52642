package com.solsarex.zhifutong.entity;

/**
 * One message of the list. An empty instance posted on the EventBus means "the unread count
 * changed". Java, because the read flag is written as read and read as isRead.
 */
public class MessageItem {

    /**
     * Only read has a setter. The other fields come from the answer: null when absent, and msgType
     * 0.
     */
    private String id;
    /**
     * 1 daily summary, 2 payment received, 3 payment made, 4 link, 5 and 6 refunds.
     */
    private int msgType;
    private String title;
    /**
     * JSON text for the typed messages, plain text for type 4.
     */
    private String content;
    /**
     * JSON text with dateType or billId.
     */
    private String extra;
    private String link;
    private String createTime;
    /**
     * false until set.
     */
    private boolean read;

    public String getId() {
        return id;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public String getLink() {
        return link;
    }

    public String getCreateTime() {
        return createTime;
    }

    public boolean getRead() {
        return read;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
