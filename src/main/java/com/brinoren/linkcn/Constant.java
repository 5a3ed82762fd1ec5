/*
 * Shared names for the native helper binaries, service state codes and intent action strings used
 * by the VPN service.
 */
package com.brinoren.linkcn;

public class Constant
{
    static String REDSOCKS = "redsocks";
    static String PDNSD = "pdnsd";
    static String SS_LOCAL = "com.brinoren.ss-local";
    static String SS_TUNNEL = "com.brinoren.ss-tunnel";
    static String TUN2SOCKS = "tun2socks";
    public final String SOCK_PATH = "/data/data/sock_path/";
    /**
     * Collects every helper binary name above in one array.
     */
    public static String[] EXECUTABLES = { SS_LOCAL, SS_TUNNEL, PDNSD, REDSOCKS, TUN2SOCKS };
    /**
     * Values INEService keeps in its state field and returns from getState.
     */
    class State {
        final static int IDLE = 0;
        final static int CONNECTING = 1;
        final static int CONNECTED = 2;
        final static int STOPPING = 3;
        final static int STOPPED = 4;
    }
    class Action {
        final static String SERVICE = "com.brinoren.ty360.SERVICE";
        final static String CLOSE = "com.github.shadowsocks.CLOSE";
        final static String EXTRA_PROFILE_ID = "com.github.shadowsocks.EXTRA_PROFILE_ID";
    }
}
