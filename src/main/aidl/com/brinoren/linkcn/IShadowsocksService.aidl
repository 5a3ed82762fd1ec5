package com.brinoren.linkcn;

import com.brinoren.linkcn.IShadowsocksServiceCallback;

interface IShadowsocksService {
    int getState();
    String getProfileName();
    void registerCallback(IShadowsocksServiceCallback cb);
    void unregisterCallback(IShadowsocksServiceCallback cb);
    void startListeningForBandwidth(IShadowsocksServiceCallback cb);
    void stopListeningForBandwidth(IShadowsocksServiceCallback cb);
    void use(int profileId);
    void useSync(int profileId);
}
