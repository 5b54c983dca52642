package com.solsarex.zhifutong.entity;

/**
 * The ID card OCR answer, not wrapped in ResponseData. Dates are yyyyMMdd; the end date may be
 * "长期". Java, so the caller can assign end_date to a non-null String.
 */
public class IdCardInfo {

    private String name;
    private String num;
    /**
     * The snake_case names are the answer's keys. There are no setters, and a key missing from the
     * answer leaves its field null.
     */
    private String start_date;
    private String end_date;

    public String getName() {
        return name;
    }

    public String getNum() {
        return num;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }
}
