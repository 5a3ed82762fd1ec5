/*
 * Implements both service-connection callbacks with empty bodies, so a binding made with it reacts
 * to neither connecting nor disconnecting.
 */
package com.brinoren.linkcn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ShadowsocksConnection implements ServiceConnection {
  ShadowsocksConnection() {}

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {}

  @Override
  public void onServiceDisconnected(ComponentName componentName) {}
}
