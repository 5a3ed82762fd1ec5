/*
 * Each @JavascriptInterface method runs on a WebView thread, not the UI thread, so most calls move
 * their work there. pageExec posts on the WebView, and the showStep calls use runOnUiThread.
 * checkPayStatus stores the order id on the activity and sends message 1000 to its handler. go2
 * calls the activity directly on the page's thread.
 */
package com.brinoren.linkcn;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The pay page's bridge ("MyJS"): hands the page's calls to PayActivity on its UI thread.
 */
public class MyJS {
    private final PayActivity activity;
    /**
     * Must be set through setWebView before the page calls pageExec, which posts on it.
     */
    private WebView webView;

    /**
     * @param page the activity class the page belongs to
     */
    public MyJS(PayActivity activity, Class<? extends Activity> page) {
        // The page argument is not stored.
        this.activity = activity;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void go2(String url) {
        activity.go2(url);
    }

    @JavascriptInterface
    public void pageExec(final String orderid, final String func) {
        // Posting on the WebView runs the call on the UI thread, after any work already queued
        // there.
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.pageExec(orderid, func);
            }
        });
    }

    /**
     * Asks for the payment result of an order.
     */
    @JavascriptInterface
    public void checkPayStatus(String orderid) {
        activity.orderid = orderid;
        // The order id is stored before the message is sent, so it is in place when the handler
        // runs.
        activity.handler.sendEmptyMessage(1000);
    }

    @JavascriptInterface
    public void showStep1() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showStep1();
            }
        });
    }

    @JavascriptInterface
    public void showStepWait() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showStepWait();
            }
        });
    }

    @JavascriptInterface
    public void showStepSucc() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showStepSucc();
            }
        });
    }

    @JavascriptInterface
    public void showStepFail() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showStepFail();
            }
        });
    }
}
