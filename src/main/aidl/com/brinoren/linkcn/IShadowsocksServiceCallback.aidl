package com.brinoren.linkcn;

interface IShadowsocksServiceCallback {
}
