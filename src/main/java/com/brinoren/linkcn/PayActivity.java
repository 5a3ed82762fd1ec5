/*
 * Hosts the payment web page in a WebView and drives the native dialogs around it through a
 * Handler keyed by integer message codes. When the pay page finishes loading, init posts device
 * and session parameters to the profile API and stores the decoded user record; fillUserInfo then
 * pushes that record into the page with a JavaScript call. The page can reach the activity and a
 * MyJS bridge through two JavaScript interfaces. pageExec records the order id, and message 1000
 * starts doCheckPayStatus, which polls the status API about three seconds apart for up to thirty
 * seconds and ends in a dialog that closes the activity. Dialog fields and counters are shared
 * between the UI thread, a countdown thread and network callbacks.
 */
package com.brinoren.linkcn;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Utils.MyUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {


    /**
     * Spinner created fresh in doCheckPayStatus on each call; the 1001/1002 handler codes and the
     * buttons on the status dialogs show, hide or dismiss whichever instance was made last.
     */
    ProgressDialog pd;
    /**
     * 全局对象
     */
    WebView wv;
    Config co;
    /**
     * Set once the page reports 100% progress and never cleared.
     */
    boolean webLoaded;
    int wvWidth;
    int wvHeight;
    int screenW;
    int screenH;
    /**
     * Holds the dialog built by the most recent showNotice call; handler codes 100 to 104 dismiss
     * this instance.
     */
    AlertDialog alertDialog;
    /**
     * Seconds elapsed in the wait countdown, written by the countdown thread and read by the
     * handler for message 0.
     */
    int count = 0;
    /**
     * Decoded profile record stored by init and read by fillUserInfo.
     */
    JSONObject userinfo;
    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity;
     * background work and dialog rows post integer codes here instead of touching views
     * themselves.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    doCheckPayStatus();
                    break;
                case 1001:
                    pd.show();
                    break;

                case 1002:
                    pd.hide();
                    break;
                case 0:
                    // After the first tick count is 1, so the text reads 19 seconds; each later
                    // tick lowers the number by one.
                    alertDialog.setMessage("请等待 " + (20 - count) + " 秒后刷新支付结果");

                    break;
                case 50:
                    // Sent by init only after userinfo is set, so the page call runs on the
                    // handler's thread.
                    self.fillUserInfo();
                    break;
                case 51:
                    // Sent when the profile request gives no usable ok reply; confirming the
                    // dialog closes the activity.
                    new AlertDialog.Builder(self)
                            .setMessage("您没有正常登录，请登录以后再进行操作！")
                            .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    self.finish();
                                }
                            }).show();
                    break;


                // Codes 100 to 104 come from the dialog rows built in showNotice: 100, 101 and 104
                // only close the dialog, while 102 and 103 also finish the activity.
                case 100:
                    alertDialog.dismiss();
                    break;
                case 101:
                case 104:
                    alertDialog.dismiss();
                    break;
                case 102:
                    alertDialog.dismiss();
                    self.finish();
                    break;
                case 103:
                    alertDialog.dismiss();
                    self.finish();
                    break;
            }
        }
    };
    /**
     * Start of the current status poll; checkPayStatus measures elapsed time against it to stop
     * after 30 seconds.
     */
    long startTime = 0;
    /**
     * Alias for the activity, used inside anonymous listeners and callbacks where this would name
     * the inner object.
     */
    PayActivity self;


    /**
     * Query string for the status request, built once by doCheckPayStatus and reused on later
     * checks, so it keeps the order id captured on the first build.
     */
    String params = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay);
        self = this;
        co = Config.getInstance();
        screenH = co.screenH;
        screenW = co.screenW;
        // The WebView is configured and its clients attached before the first load, so the
        // callbacks for the initial page reach init.
        initWebview();
        loadurl(wv, "https://app.shop.example/ty/pay_android/pay_play.php?from=web&os=android&");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("JavascriptInterface")
    public void initWebview() {
        wv = findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSupportMultipleWindows(true);
        wv.getSettings().setAllowFileAccess(false);
        wv.getSettings().setSavePassword(false);
        wv.getSettings().setSaveFormData(false);
        // Exposes the activity itself to page script under the name android; MyJS is registered
        // further down under its own name.
        wv.addJavascriptInterface(this, "android");
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDatabaseEnabled(true);
        wv.setHorizontalScrollBarEnabled(false);//水平不显示
        wv.setVerticalScrollBarEnabled(false); //垂直不显示
        wv.getSettings().setAppCacheEnabled(false);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Passing false clears only the in-memory cache and keeps disk files.
        wv.clearCache(false);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Stays false only for a null or empty URL, letting the WebView load it itself;
                // every other URL is handled in this method and true is returned.
                boolean ret = false;
                if (url != null && !url.equals("")) {
                    Util.Log("load url", url);

                    Uri newUrl = Uri.parse(url);
                    String scheme = newUrl.getScheme();
                    if (scheme.equals("http") || scheme.equals("https")) {
                        // Any URL whose lowercase form contains .mp4 after its first character
                        // goes to an external player as video/mp4; the .flv branch below works the
                        // same way.
                        if (url.toLowerCase().indexOf(".mp4") > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "video/mp4");
                            startActivity(intent);
                        } else if (url.toLowerCase().indexOf(".flv") > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "video/flv");
                            startActivity(intent);
                        } else if (!"app.shop.example".equals(newUrl.getHost())) {
                            MyUtil.openByExplorer(self, url, "");
                        } else {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            String referer = "https://app.shop.example";
                            // On releases 4.4.3 and 4.4.4 the header name is sent with a trailing
                            // space, and every other release gets the plain Referer key; same-host
                            // pages are reloaded here so the header is attached.
                            if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                                extraHeaders.put("Referer ", referer);
                            } else {
                                extraHeaders.put("Referer", referer);

                            }
                            view.loadUrl(url, extraHeaders);
                        }
                    } else {
                       // Non-web schemes also go to openByExplorer.
                       MyUtil.openByExplorer(self, url, "");
                    }
                    ret = true;
                }
                return ret;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(self, "内容加载出错！" + description, Toast.LENGTH_SHORT).show();
                view.stopLoading();
                // After the toast, the failed page is replaced with the Config.ERROR page.
                view.loadUrl(Config.ERROR);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // webview 访问到不安全的 ssl 资源时报错 处理方式
                super.onReceivedSslError(view, handler, error);
                // The default handling in the super call cancels the load, so the toast only tells
                // the user about the certificate error.
                Toast.makeText(self, "您访问网站的证书无效！", Toast.LENGTH_SHORT).show();
            }


            //页面加载完成
            @Override
            public void onPageFinished(WebView view, String url) {
                // split always returns at least one element, so arry[0] is the URL without its
                // query, e.g. pay_play.php?from=web becomes pay_play.php; analytics pages are
                // keyed by that path.
                String[] arry = url.split("\\?");

                if (arry != null && arry.length > 0) {
                    String turl = arry[0];
                    MobclickAgent.onPageEnd(turl);
                    MobclickAgent.onPause(self);
                }
                // init also runs from onProgressChanged at 100%, so one load of the pay page can
                // send the profile request twice.
                if (url.contains("pay_play.php")) {
                    init();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String[] arry = url.split("\\?");

                if (arry != null && arry.length > 0) {
                    String turl = arry[0];
                    // Pairs with onPageEnd in onPageFinished, which uses the same key without the
                    // query.
                    MobclickAgent.onPageStart(turl);
                    MobclickAgent.onResume(self);
                }


            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                String url = view.getUrl();
                // Only the final progress event at 100 triggers any work.
                if (progress == 100) {
                    if (url.contains("pay_play.php")) {
                        init();
                    }
                    webLoaded = true;
                }

                super.onProgressChanged(view, progress);
            }


            @Override
            public void onReceivedTitle(WebView v, String title) {

            }

        });
        // Second bridge, given this WebView through setWebView before it is registered.
        MyJS jsInterface = new MyJS(this, PayActivity.class);
        jsInterface.setWebView(wv);

        wv.addJavascriptInterface(jsInterface, "MyJS");


        wvWidth = wv.getWidth();
        wvHeight = wv.getHeight();
    }

    /**
     * Loads a URL with a Referer header set to the site root over http; as in the same-host branch
     * of shouldOverrideUrlLoading, releases 4.4.3 and 4.4.4 get the header name with a trailing
     * space.
     */
    public void loadurl(WebView view, String url) {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        String referer = "http://app.shop.example";
        if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
            extraHeaders.put("Referer ", referer);
        } else {
            extraHeaders.put("Referer", referer);

        }
        view.loadUrl(url, extraHeaders);
    }

    //在UI线程中加载url
    public void go2(final String url) {
        // WebView calls must run on the UI thread, so callers on other threads, such as a
        // JavaScript bridge thread, post the load through here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadurl(wv, url);
            }
        });
    }

    /**
     * Stores the order id that doCheckPayStatus puts into the status query, then runs func as
     * script in the page.
     */
    public void pageExec(String orderid, String func) {
        this.orderid = orderid;
        wv.loadUrl("javascript:" + func);
    }


    /**
     * Session id used to build the status query; checkPayStatus decodes the reply with it.
     */
    String sessionid = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every activity result to the share SDK's handler.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds a dialog with a title, a message and one clickable row per hint, each row framed by
     * 2-pixel separators, then stores it in alertDialog and shows it; a null or empty list shows
     * nothing and leaves alertDialog unchanged.
     */
    private void showNotice(String title, String msg, final ArrayList<Hint> hints) {
        if (hints == null || hints.size() == 0) return;
        LinearLayout linear = new LinearLayout(self);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setGravity(Gravity.CENTER);
        AlertDialog.Builder alert = new AlertDialog.Builder(self);

        TextView tvTitle = new TextView(this);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setText(title);
        alert.setCustomTitle(tvTitle);

        TextView tvMsg = new TextView(this);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setText(msg);
        // The minimum height is three times the common_dimen resource, which getDimension returns
        // in pixels.
        tvMsg.setMinimumHeight((int) this.getResources().getDimension(R.dimen.common_dimen)*3);
        linear.addView(tvMsg);


        alert.setView(linear);

        alertDialog = alert.create();
        // The dialog is created hidden and only shown once every row has been added below.
        alertDialog.hide();
        alertDialog.setCanceledOnTouchOutside(false);

        for (int i = 0; i < hints.size(); i++) {
            final Hint hint = hints.get(i);
            //fix a line
            TextView line = new TextView(self);
            line.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            line.setLayoutParams(layoutParams);
            line.setBackgroundColor(Color.parseColor("#efefef"));
            linear.addView(line);

            TextView textView = new TextView(self);
            textView.setMinimumHeight((int) this.getResources().getDimension(R.dimen.common_dimen)*3);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(hint.getColor());
            textView.setText(hint.getTitle());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A code of 0 just closes the dialog; any other code goes through the handler,
                    // e.g. the 102 row closes the dialog and finishes the activity.
                    if (hint.getMsg() == 0) {
                        alertDialog.dismiss();
                    } else {
                        handler.sendEmptyMessage(hint.getMsg());
                    }
                }
            });
            linear.addView(textView);
            //fix a line
            line = new TextView(self);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            line.setLayoutParams(layoutParams);
            line.setBackgroundColor(Color.parseColor("#efefef"));
            linear.addView(line);

        }
        alertDialog.show();
    }

    /**
     * Asks whether payment is done; both 101 and 100 only close the dialog.
     */
    void showStep1() {
        ArrayList<Hint> hints = new ArrayList<Hint>();
        Hint h2 = new Hint("已完成支付", 101);
        h2.setColor(Color.BLUE);
        hints.add(h2);
        Hint h1 = new Hint("取消", 100);
        hints.add(h1);
        showNotice("提醒", "是否已完成支付？", hints);
    }

    /**
     * Resets count, shows the wait dialog and starts a thread that ticks once a second and posts
     * message 0, so the handler rewrites the countdown text.
     */
    void showStepWait() {
        ArrayList<Hint> hints = new ArrayList<Hint>();
        Hint h2 = new Hint("刷新支付结果", 102);
        h2.setColor(Color.BLUE);
        hints.add(h2);
        Hint h1 = new Hint("取消", 100);
        hints.add(h1);
        count = 0;
        showNotice("支付延迟", "请等待20秒后刷新支付结果", hints);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs while count is at most 20: count goes 0 to 21, which is 21 ticks of
                    // about one second each before the thread ends.
                    while (count <= 20) {
                        Thread.sleep(1000);
                        count++;
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    Util.Log("error", e.toString());
                }
            }
        }).start();
    }

    /**
     * Single button with code 103, which closes the dialog and finishes the activity.
     */
    void showStepSucc() {
        ArrayList<Hint> hints = new ArrayList<Hint>();
        Hint h2 = new Hint("立即体验", 103);
        h2.setColor(Color.BLUE);
        hints.add(h2);

        showNotice("支付成功", "您的支付已经到账啦！", hints);
    }

    /**
     * Single button with code 104, which only closes the dialog.
     */
    void showStepFail() {
        ArrayList<Hint> hints = new ArrayList<Hint>();
        Hint h2 = new Hint("我知道了", 104);
        h2.setColor(Color.BLUE);
        hints.add(h2);
        showNotice("支付失败", "您的支付暂时没有成功！\n如果您确认已支付，请稍后在“用户中心”查询\n", hints);
    }


    String orderid;

    /**
     * Restarts the 30-second window, shows a fresh spinner, builds the query on the first call and
     * starts polling; any exception while building is swallowed.
     */
    void doCheckPayStatus() {
        startTime = System.currentTimeMillis();
        pd = new ProgressDialog(this);
        //显示样式  STYLE_SPINNER:圆形进度条   STYLE_HORIZONTAL:条形进度条
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //设置标题进度条信息
        pd.setMessage("正在查询订单状态，请稍后....");
        //设置点击对话框外不会消失
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        try {
            // Built only on the first call; later calls reuse params, including its order_id, even
            // if pageExec has since stored a new one.
            if (params.equals("")) {
                JSONObject info = MyUtil.getDeviceInfo(co.context);
                Util.Log("url tag", "http url:" + info.toString());
                // The session id is kept on the activity because checkPayStatus needs it to decode
                // the reply.
                final String sessionid2 = MyUtil.getSessionid(co.context);
                self.sessionid = sessionid2;
                String uid = MyUtil.genUid(info);
                // The key for info comes from uid and the session id; uid itself is encoded with
                // the session id, while sessionid and order_id are sent as they are.
                String key = Util.encode(uid, sessionid2);
                String p = "&info=" + URLEncoder.encode(Util.encode(key, info.toString()), "UTF-8");
                p += "&uid=" + URLEncoder.encode(Util.encode(sessionid2, uid), "UTF-8");
                p += "&sessionid=" + sessionid2;
                p += "&order_id=" + self.orderid;
                params = p;//写到全局变量
            }
            checkPayStatus(params);
        } catch (Exception ex) {

        }

    }

    /**
     * True while a status request is in flight; each outcome path sets it back to false.
     */
    boolean running = false;

    /**
     * Posts p to the status API only when an order id is set and does nothing otherwise; replies
     * are decoded with sessionid.
     */
    void checkPayStatus(final String p) {
        if (orderid != null) {

            String url = "https://app.shop.example/ty/api/mypayment_status_android?from=web&os=android&";
            try {
                running = true;

                MyOKHttp myOKHttp = MyOKHttp.getInstance(co.context);
                myOKHttp.post(url, p, new OKHttpCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {

                        running = false;
                        if (!TextUtils.isEmpty(result)) {
                            Util.Log("http", "res:" + result);
                            try {
                                JSONObject t = new JSONObject(result);
                                if (t != null) {
                                    if (t.getString("status").equals("ok")) {
                                        String resp = t.getString("resp");
                                        resp = Util.decode(self.sessionid, resp);
                                        JSONObject t2 = new JSONObject(resp);
                                        if (t2 != null) {
                                            String status = t2.getString("status");
                                            Util.Log("tag", "url:" + status);
                                            // Only this exact decoded status counts as paid and
                                            // opens the success dialog, whose button dismisses the
                                            // spinner and finishes the activity.
                                            if (status != null && status.equals("已支付")) {
                                                running = false;

                                                new AlertDialog.Builder(self)
                                                        .setMessage("支付成功啦！！！")
                                                        .setPositiveButton("立即体验", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                pd.dismiss();
                                                                dialogInterface.dismiss();
                                                                self.finish();
                                                            }
                                                        }).show();

                                            } else {
                                                //判断时间是否有30秒以上，如果超过就提示支付失败
                                                long now = System.currentTimeMillis();
                                                // Whole seconds since doCheckPayStatus: a reply at
                                                // 31.5 s gives 31 and shows the failure dialog,
                                                // while 30.9 s gives 30 and polls again.
                                                long delt = (now - startTime) / 1000;
                                                if (delt > 30) {
                                                    new AlertDialog.Builder(self)
                                                            .setMessage("支付失败！！！如果您确定已付款，请稍后在“用户中心”查询")
                                                            .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    pd.dismiss();
                                                                    dialogInterface.dismiss();
                                                                    self.finish();
                                                                }
                                                            }).show();
                                                    running = false;
                                                } else {
                                                    // Waits three seconds inside the callback and
                                                    // re-posts the same query, so each poll starts only
                                                    // after the previous reply; with the 30-second cap
                                                    // that is at most about ten attempts, fewer when
                                                    // requests are slow.
                                                    Thread.sleep(3000);
                                                    checkPayStatus(p);
                                                }

                                            }
                                        }
                                    } else {
                                        // Any top-level status other than ok is an error: the
                                        // spinner closes and a dialog offers to leave the
                                        // activity.
                                        String title = t.getString("title");
                                        Util.Log("error", "title:" + title);
                                        pd.dismiss();
                                        running = false;
                                        new AlertDialog.Builder(self)
                                                .setMessage("出错了，请重试！")
                                                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        pd.dismiss();
                                                        dialogInterface.dismiss();
                                                        self.finish();
                                                    }
                                                }).show();
                                    }

                                }
                            } catch (Exception e) {
                                // A parse or decode error stops polling without any dialog.
                                running = false;
                            }
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed request only clears running; no retry or dialog follows.
                        running = false;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                running = false;
            }
        }
    }

    /**
     * Requests the user profile with the same device and session parameters as the status check,
     * minus the order id.
     */
    void init() {
        String url = "https://app.shop.example/ty/api/profile?from=web&os=android&";
        try {
            JSONObject info = MyUtil.getDeviceInfo(co.context);
            Util.Log("url tag", "http url:" + info.toString());
            final String sessionid = MyUtil.getSessionid(co.context);
            String uid = MyUtil.genUid(info);
            String key = Util.encode(uid, sessionid);
            String p = "&info=" + URLEncoder.encode(Util.encode(key, info.toString()), "UTF-8");
            p += "&uid=" + URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
            p += "&sessionid=" + sessionid;
            MyOKHttp myOKHttp = MyOKHttp.getInstance(co.context);
            myOKHttp.post(url, p, new OKHttpCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    boolean ret = false;
                    if (!TextUtils.isEmpty(result)) {
                        Util.Log("http", "res:" + result);
                        try {
                            JSONObject t = new JSONObject(result);

                            if (t != null) {
                                if (t.getString("status").equals("ok")) {
                                    String resp = t.getString("resp");
                                    // The reply is decoded with the session id read at the start
                                    // of this call, captured as a final local.
                                    resp = Util.decode(sessionid, resp);
                                    userinfo = new JSONObject(resp);
                                    // Hands off to the handler so fillUserInfo runs on the main
                                    // thread.
                                    handler.sendEmptyMessage(50);
                                    ret = true;
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                    // An empty reply, a status other than ok or any parse error all lead to the
                    // login-required dialog; onFailure below shows nothing.
                    if (ret == false) {
                        handler.sendEmptyMessage(51);
                    }
                }

                @Override
                public void onFailure(String msg) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the page through its setInfo function; it does nothing until init has stored userinfo,
     * and a missing key or a bad number ends it silently.
     */
    void fillUserInfo() {
        if (userinfo != null) {
            try {
                String username = userinfo.getString("username");
                String exp = userinfo.getString("vip_expired");
                String exptime = userinfo.getString("expiredtime");
                String days = userinfo.getString("leftdays");
                // Remaining days show as 0 when the field is empty or vip_expired is "yes".
                if (days == null || days.equals("") || exp.equals("yes"))
                    days = "0";

                if (!exptime.equals("")) {
                    // expiredtime is in seconds, and multiplying by 1000 gives milliseconds for
                    // Date, e.g. "60" becomes 60000 and formats as one minute past the epoch in
                    // the device time zone; an empty value is passed on as an empty string.
                    long unixTimeStamp = Long.parseLong(exptime) * 1000;
                    String format = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    exptime = sdf.format(new Date(unixTimeStamp));
                }

                // 参数以JS字符串字面量传入，避免注入
                wv.loadUrl("javascript:setInfo(" + JSONObject.quote(username) + "," + JSONObject.quote(exptime) + "," + JSONObject.quote(days) + ")");
            } catch (Exception ex) {

            }
        }
    }


}
