package com.selveno.qrscanner.adapter;

/**
 * A stored code: one row of the Code table that DbHelper registers with cupboard.
 */
public class Code {
    public Long _id;
    public String text;
    public String type;
    public String icon;
    public Long time;

    public Code() {
    }

    public Code(String text, String type, Long time) {
        this.text = text;
        this.type = type;
        this.time = time;
    }
}
