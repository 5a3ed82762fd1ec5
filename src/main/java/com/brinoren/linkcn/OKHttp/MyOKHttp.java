/*
 * Wraps one shared OkHttpClient, created lazily under the class lock; the context argument is not
 * used. post builds a form-typed request from content the caller has already encoded and enqueues
 * it on OkHttp's threads. It hands the body, or the error text, to the callback through a Handler
 * on the main looper.
 */
package com.brinoren.linkcn.OKHttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One HTTP client for the process. post() sends its content as a form body without blocking the
 * caller and answers on the main thread.
 */
public class MyOKHttp {
    private static MyOKHttp instance;
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Moves every callback onto the main thread, so callers may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized MyOKHttp getInstance(Context context) {
        if (instance == null) {
            instance = new MyOKHttp();
        }
        return instance;
    }

    public void post(String url, String content, final OKHttpCallBack<String> callBack) {
        // content is sent as given, so the caller must already have URL-encoded the pairs.
        Request request = new Request.Builder().url(url).post(RequestBody.create(content, FORM)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf turns a null exception message into the text "null"
                        // instead of passing null.
                        callBack.onFailure(String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any HTTP status counts as success here. Only a failed read of the body goes
                    // to onFailure.
                    final String body = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(body);
                        }
                    });
                } catch (IOException e) {
                    // A failed body read goes through the same main-thread failure path as a
                    // network error.
                    onFailure(call, e);
                } finally {
                    // Closing frees the connection whether or not the body was read.
                    response.close();
                }
            }
        });
    }
}
