package com.brinoren.linkcn;

import android.graphics.Color;

/**
 * A row of a choice dialog: its title, the handler message it sends (0: only close) and its colour.
 */
public class Hint {
    private final String title;
    private final int msg;
    private int color = Color.BLACK;

    public Hint(String title, int msg) {
        this.title = title;
        this.msg = msg;
    }

    public String getTitle() { return title; }
    public int getMsg() { return msg; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
}
