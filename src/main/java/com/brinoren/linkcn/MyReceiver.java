/*
 * Sends and receives in-app broadcasts that carry an int command and a string payload under one
 * action, and hands each received pair to an optional ReceiverCallback. The owner calls register
 * before messages can arrive and unregister when done.
 */
package com.brinoren.linkcn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class MyReceiver extends BroadcastReceiver {

    static final String ACTION_TAG = "AAAAAA";
    ReceiverCallback callback = null;
    Context context = null;
    public MyReceiver(Context c) {
        this.context = c;
    }

    public void setCallback(ReceiverCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // A missing "cmd" extra becomes -1 and a missing "data" extra becomes null.
        String data = intent.getStringExtra("data");
        int cmd = intent.getIntExtra("cmd", -1);
        Util.Log(c.getClass().getName()+" MyReceiver.onReceive", "cmd="+cmd + " data=" + data);
        if (callback != null) {
            callback.processCMD(cmd, data);
        }
    }
    public void send(int cmd, String data) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TAG);
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", cmd);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TAG);
        // From API 33 the not-exported flag keeps other apps from delivering to this receiver;
        // older versions lack this overload.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }
    public void unregister() {
        context.unregisterReceiver(this);
    }
}
