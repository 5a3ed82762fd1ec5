// Stand-in for the native helper that hands the VPN descriptor over to tun2socks, a device matter:
// it reports success (0) and sends nothing.
package com.github.shadowsocks;

public class JniHelper {
    public static int sendFd(int fd, String path) {
        return 0;
    }
}
