package com.brinoren.linkcn;

/**
 * Takes a command number and its data; the caller decides what the returned boolean means.
 */
public interface ReceiverCallback {
    public boolean processCMD(int cmd, String data);
}
