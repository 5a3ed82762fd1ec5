/*
 * Runs a blocking accept loop on its own thread. Each client sends one byte with a file descriptor
 * attached, and that descriptor goes to the service's protect. The received descriptor is closed,
 * and one result byte is written back before the connection closes. An error on one client is
 * logged and the loop goes on. stopThread clears the flag and closes the server socket, which
 * makes a blocked accept throw and the loop return.
 */
package com.brinoren.linkcn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Serves the "protect_path" socket on which the proxy, started with -V, hands over each of its
 * sockets; the service protects it from the VPN and answers 0 (done) or 1. Ends quietly where the
 * socket can't be made.
 */
public class ShadowsocksVpnThread extends Thread {
    private static final String TAG = "ShadowsocksVpnThread";
    private final INEService service;
    private volatile boolean running = true;
    private LocalServerSocket serverSocket;

    public ShadowsocksVpnThread(INEService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            File path = new File(service.getFilesDir(), "protect_path");
            // A socket file left from an earlier run would make bind fail, so it is removed first.
            path.delete();
            LocalSocket socket = new LocalSocket();
            socket.bind(new LocalSocketAddress(path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            // The server socket is built on the bound socket's descriptor, so it listens at the
            // filesystem path.
            serverSocket = new LocalServerSocket(socket.getFileDescriptor());
        } catch (Throwable e) {
            Util.Log(TAG, "no protect socket: " + e);
            return;
        }
        while (running) {
            LocalSocket client;
            try {
                client = serverSocket.accept();
            } catch (Throwable e) {
                Util.Log(TAG, "protect socket closed: " + e);
                return;
            }
            try {
                // The descriptor arrives with data, so one byte is read before asking for the
                // ancillary descriptors.
                client.getInputStream().read();
                FileDescriptor[] fds = client.getAncillaryFileDescriptors();
                boolean ok = false;
                if (fds != null && fds.length > 0) {
                    // protect gets a duplicate. Both the duplicate and the received descriptor are
                    // then closed, so neither stays open after the connection.
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fds[0]);
                    ok = service.protect(pfd.getFd());
                    pfd.close();
                    Os.close(fds[0]);
                }
                client.getOutputStream().write(ok ? 0 : 1);
                client.close();
            } catch (Throwable e) {
                Util.Log(TAG, "protect: " + e);
            }
        }
    }

    public void stopThread() {
        // The flag alone cannot wake a blocked accept; closing the server socket below does that.
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
            Util.Log(TAG, e.toString());
        }
    }
}
