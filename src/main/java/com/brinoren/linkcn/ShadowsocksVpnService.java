package com.brinoren.linkcn;

/**
 * The VPN service under the name its callers use: INEService with the channel to home.
 * It reports 1000 (connected) or 1003 (failed) after the runner's start, and stops on 1001.
 */
public class ShadowsocksVpnService extends INEService {
    MyReceiver myReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        myReceiver = new MyReceiver(this);
        myReceiver.setCallback(new MyServiceCallback(this));
        myReceiver.register();
    }

    @Override
    public boolean startExecutables() {
        boolean started = super.startExecutables();
        myReceiver.send(started ? 1000 : 1003, "");
        return started;
    }

    public void stopRunner(boolean stopService, String msg) {
        stopRunner(stopService);
        if (stopService) {
            stopSelf();
        }
    }
}
