package com.solsarex.zhifutong.entity;

/**
 * An EventBus event told apart by its type (1 the show-amount flag changed, with the flag in
 * msgObje; 2 a payment message arrived). Java, because it is set both as type = and setType().
 */
public class BaseEvent {

    /**
     * 0 until set, which is neither of the types above.
     */
    private int type;
    /**
     * Untyped, so receivers cast it according to type.
     */
    private Object msgObje;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getMsgObje() {
        return msgObje;
    }

    public void setMsgObje(Object msgObje) {
        this.msgObje = msgObje;
    }
}
