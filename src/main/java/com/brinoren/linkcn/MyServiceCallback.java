/*
 * Routes broadcast commands to the VPN service: a stop command stops the runner, sends the reply
 * and then unregisters the receiver. Every command returns false.
 */
package com.brinoren.linkcn;

class MyServiceCallback implements ReceiverCallback{
    static final String TAG = "MyServiceCallback";
    ShadowsocksVpnService service = null;

    public MyServiceCallback(ShadowsocksVpnService _service) {
        super();
        service = _service;
    }

    @Override
    public boolean processCMD(int cmd, String data) {
        Util.Log(TAG, "interface " + cmd + " " + data);
        // 1001: stop request, answered with 1002
        if (cmd == 1001) {
            service.stopRunner(true, null);
            service.myReceiver.send(1002, "");
            service.myReceiver.unregister();
        }
        return false;
    }
}
