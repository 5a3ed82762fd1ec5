package com.brinoren.linkcn.OKHttp;

/**
 * Answers of MyOKHttp, always on the main thread.
 */
public interface OKHttpCallBack<T> {
    void onSuccess(T result);

    void onFailure(String msg);
}
