/*
 * Drives the main screen of a proxy VPN client: it runs a startup handshake with a server, lets
 * the user pick a line (server) and a proxy mode, and turns the tunnel on or off with a single
 * start button. Pressing start runs checkStatus on a worker thread. checkStatus posts a validation
 * request, stores the returned port and password, and then calls openSSService, which gets VPN
 * consent and starts ShadowsocksVpnService. Background work reaches the views only through the
 * Handler, whose numeric message codes pick the UI change. The shared fields status, linking and
 * vpnStarted track the connection. Broadcasts from the fastest-line and notice services refresh
 * the line list and show notices.
 */
package com.brinoren.linkcn;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinoren.linkcn.Activity.WebViewActivity;
import com.brinoren.linkcn.Model.Action;
import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.Model.Notice;
import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Service.GetFastestIntentService;
import com.brinoren.linkcn.Service.GetNoticeIntentService;
import com.brinoren.linkcn.Utils.MyUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Connection state held in status. checkVPNNetwork returns OTHERVPN when a tun0 interface is
     * up but lacks this app's address.
     */
    enum Status {
        DISCONNECT,
        CONNECTING,
        CONNECTED,
        OTHERVPN
    }
    /**
     * Dialog built by the hint-list showNotice overload. It is a field because the row listeners
     * read it at click time to dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Adapter behind the line-list popup. It stays null until showLinks finds stored lines, and
     * broadcastReceiver refreshes it only when it is non-null.
     */
    private LinkListAdapter linksAdapter;
    /**
     * Bitmap downloaded by getActions on a worker thread; it is assigned before message 2001 is
     * sent.
     */
    Bitmap img_action_bg;
    String orderid;
    /**
     * Lines parsed from the "link" entry of the "Link" preferences. Each parse reassigns it, so it
     * can become null when the stored JSON is missing or empty.
     */
    private List<Link> linkList = new ArrayList<Link>();
    /**
     * Pending notices. showNotice displays only the first one, and openNotice removes it once one
     * of its known actions is picked.
     */
    private List<Notice> noticeList = new ArrayList<Notice>();
    /**
     * Registered in onCreate for the "MainActivity" action, which is the same string passed to
     * GetFastestIntentService. A single intent may carry both extras, and each extra is handled
     * independently.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "fastest" extra carries the title of the chosen line. The full list is then reread
            // from preferences so the open popup shows the stored lines.
            if (intent.hasExtra("fastest")) {
                String defaultLink = intent.getStringExtra("fastest");
                if (!TextUtils.isEmpty(defaultLink)) {
                    tvDefaultLink.setText(defaultLink);
                }
                if (linksAdapter != null) {
                    SharedPreferences sp = getSharedPreferences("Link", MODE_PRIVATE);
                    // An empty stored string yields no list, and the size check then leaves the
                    // adapter untouched.
                    linkList = JSON.parseArray(sp.getString("link", ""), Link.class);
                    if (linkList != null && linkList.size() > 0) {
                        // The order clear, addAll, then notify replaces the adapter's own contents
                        // before the ListView redraws.
                        linksAdapter.clear();
                        linksAdapter.addAll(linkList);
                        linksAdapter.notifyDataSetChanged();
                    }
                }
            }
            if (intent.hasExtra("notice")) {
                try {
                    // A malformed notice payload throws here and is only logged, so showNotice
                    // never runs with bad data.
                    noticeList = JSON.parseArray(intent.getStringExtra("notice"), Notice.class);
                    showNotice();
                } catch (Exception e) {
                    Util.Log("tag", e.toString());
                }
            }
        }
    };
    private BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The serializable "connection_state" extra is compared by its string form. Only the
            // idle and disconnecting states have branches.
            String state = intent.getSerializableExtra("connection_state").toString();
            if (!state.equals("CONNECTING") && !state.equals("CONNECTED")) {
                if (state.equals("IDLE")) {
                    intent.getIntExtra("err", 0);
                } else if (state.equals("DISCONNECTING")) {
                }
            }
        }
    };
    /**
     * Shared connection state. It is written by the MyReceiver callback, by onResume, and directly
     * by checkStatus's HTTP callback. openSSService and onDestroy read it to decide whether to
     * start or stop the tunnel.
     */
    Status status = Status.DISCONNECT;
    MyReceiver myReceiver;
    /**
     * True once message 0 marks the tunnel as up. The start button uses it to choose between
     * stopping and starting.
     */
    boolean linking = false;
    /**
     * Animation frame counter: even values show menu1 and odd values show menu2, so the sequence
     * 0, 1, 2 shows menu1, menu2, menu1.
     */
    int progress = 0;

    /**
     * Shown for message 1011, which init sends when the server answers "cnip". The dialog cannot
     * be cancelled, and its only button ends the whole process through killSelf.
     */
    void showCNHint() {
        android.app.AlertDialog am = new android.app.AlertDialog.Builder(self)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setIcon(R.mipmap.ty360)
                .setMessage("您所在国家不能使用此app！")
                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        killSelf();
                    }
                }).show();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Action type "1" opens the URL in WebViewActivity, "2" passes it to MyUtil.openByExplorer,
     * and "3" only closes the dialog. Each of these three types also removes the notice from
     * noticeList. Any other type leaves the dialog open.
     */
    private void openNotice(Notice notice, AlertDialog dialog, Action action) {
        try {
            if (action.getType().equals("1")) {
                dialog.dismiss();
                noticeList.remove(notice);
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "通知");
                intent.putExtra("url", action.getUrl());
                startActivity(intent);
            } else if (action.getType().equals("2")) {
                dialog.dismiss();
                noticeList.remove(notice);
                MyUtil.openByExplorer(context, action.getUrl(), "通知");
            } else if (action.getType().equals("3")) {
                dialog.dismiss();
                noticeList.remove(notice);
            }
            // The notice id is saved for every type, unknown ones included. Exceptions such as a
            // null type are printed and swallowed, and in that case the id is not saved.
            MyUtil.saveNoticeId(context, notice.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent that started ShadowsocksVpnService. It is kept so the 1001 and 1002 callbacks
     * stop the same service, and it stays null until a RESULT_OK has been handled here.
     */
    Intent vpnServiceIntent;

    /**
     * Reached from the system VPN consent screen with request code 0, or called directly by
     * openSSService when consent already exists. RESULT_OK starts the service with the SERVICE
     * action and sets CONNECTING. A refusal on request 0 resets the button through message 1.
     * Every result is also forwarded to UMShareAPI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            vpnServiceIntent = new Intent(this, ShadowsocksVpnService.class);
            vpnServiceIntent.setAction(Constant.Action.SERVICE);
            startService(vpnServiceIntent);
            Util.Log("HomeActivity","start vpnServiceIntent..");
            setStatus(Status.CONNECTING);
        } else if (requestCode == 0) {
            setStatus(Status.DISCONNECT);
            backToInitStatus(1);
        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created on the main thread. Worker threads, HTTP callbacks and receiver callbacks change
     * views only by sending a code here, and codes without a case fall to default and do nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0 means the tunnel is up. linking becomes true so the next press stops it,
                // and vpnStarted becomes false so the blinking loop ends on its next tick.
                case 0: {
                    imgStartMenu.setClickable(true);
                    linking = true;
                    vpnStarted = false;
                    tvLinkStatus.setText("已连接");
                    imgStartMenu.setImageResource(R.mipmap.menu_ok);

                    break;
                }
                // Codes 1, 1000, 1001 and 1002 all reset the button first. checkStatus uses 1000
                // for transport, parse and request-building failures, 1001 for a non-ok reply (it
                // also opens login), and 1002 for an expired membership.
                case 1:
                    setInitStatus();
                    break;
                case 1000: {
                    setInitStatus();

                    break;
                }
                case 1001: {
                    setInitStatus();
                    Intent intent = new Intent(context, UserLoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.bottom2up, android.R.anim.fade_out);
                    break;
                }
                case 1002: {
                    setInitStatus();
                    showVipHint();
                    break;
                }
                // Sent by init when the reply body is exactly "cnip".
                case 1011:
                    showCNHint();
                    break;
                // Codes 5000 and 5001 set the two animation frames directly.
                case 5000:
                    imgStartMenu.setImageResource(R.mipmap.menu1);
                    break;
                case 5001:
                    imgStartMenu.setImageResource(R.mipmap.menu2);
                    break;
                // Code 2 means no line is selected. Code 3 means the line data is unusable: either
                // the port or password was missing, or the VPN side reported command 1003.
                case 2: {
                    setInitStatus();
                    AlertDialog.Builder alertb = new AlertDialog.Builder(context).setMessage("请选择线路").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertb.show();
                    break;
                }
                case 3: {
                    setInitStatus();
                    AlertDialog.Builder alertb = new AlertDialog.Builder(context).setMessage("线路信息异常，请重新选择线路").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertb.show();
                    break;
                }
                // Redraws the line title from the stored selection. If nothing is selected, the
                // old title stays.
                case 6000: {
                    Link link = MyUtil.getSelectedLink(context);
                    if (link != null) {
                        tvDefaultLink.setText(link.getTitle());
                    }
                    break;
                }
                // Sent after a mode row in showModes is tapped.
                case 6001:
                    showModeText();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any proxy status other than "global" is shown as the smart mode, so an unset value is also
     * displayed as smart.
     */
    void showModeText() {
        String type = Config.getInstance().getProxyStatus();
        if (type.equals("global")) {
            tvMode.setText("全局");
        } else {
            tvMode.setText("智能");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context and self are assigned before initSS and init use them. The views looked up later
        // in this method are ones the Handler touches, and queued messages run only after onCreate
        // returns on the main thread.
        super.onCreate(savedInstanceState);
        Util.Log("HomeActivity", "oncreated");
        context = this;
        self = this;
        config = Config.getInstance(this);
        setContentView(R.layout.home);
        // Both spinner dialogs ignore taps outside them.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在下载新版本,请耐心等待....");
        pd.setCanceledOnTouchOutside(false);
        loadingpd = new ProgressDialog(this);
        loadingpd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingpd.setMessage("正在加载....");
        loadingpd.setCanceledOnTouchOutside(false);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        status = Status.DISCONNECT;
        // Registered before init and the later getData and showLinks calls start services that
        // broadcast back under this action.
        registerReceiver(broadcastReceiver, new IntentFilter("MainActivity"));
        initSS();
        init();
        tvLinkStatus = findViewById(R.id.tvLinkStatus);
        tvDefaultLink = findViewById(R.id.tvDefaultLine);
        LinearLayout llLinks = findViewById(R.id.llLinkArea);
        llLinks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLinks();
            }
        });

        LinearLayout llModes = findViewById(R.id.llModeArea);
        llModes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModes();
            }
        });
        tvMode = findViewById(R.id.tvMode);
        showModeText();
        imgStartMenu = findViewById(R.id.startMenu);
        imgStartMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While connected, a tap tells the VPN side to disconnect and resets the
                    // button. Otherwise the button is disabled until message 0 or a reset makes it
                    // clickable again, which blocks repeated starts while checkStatus runs.
                    if (linking == true) {
                        linking = false;
                        closeSSService();
                        setInitStatus();
                    } else {
                        imgStartMenu.setClickable(false);
                        startAction();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView ivUser = findViewById(R.id.ivUser);
        ivUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(self, UserActivity.class);
                startActivity(intent);
            }
        });
        ImageView ivHelp = findViewById(R.id.ivHelp);
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(self, WebViewActivity.class);
                intent.putExtra("title", "使用帮助");
                intent.putExtra("url", "https://www.service.example/help.html");
                startActivity(intent);
            }
        });
        Button btnFeedback = findViewById(R.id.btnFeedback);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the same signed query used by init, checkNewVersion and checkStatus. A
                // key derived from uid and session id encodes the device info, the session id
                // encodes the uid, and the session id itself is sent in plain text. Each encoded
                // value is URL-encoded as UTF-8.
                Context context = Config.getInstance().context;
                String url = "https://app.service.example/feedback.php?from=web&os=android&";
                try {
                    JSONObject info = MyUtil.getDeviceInfo(context);
                    String sessionid = MyUtil.getSessionid(context);
                    String uid = MyUtil.genUid(info);
                    String key = Util.encode(uid, sessionid);
                    String p = "&info=" + java.net.URLEncoder.encode(Util.encode(key, info.toString()), "UTF-8");
                    p = p + "&uid=" + java.net.URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
                    p = p + "&sessionid=" + sessionid;
                    Util.Log("feedback url", "http url:" + url);
                    Intent intent = new Intent(self, WebViewActivity.class);
                    intent.putExtra("title", "意见反馈");
                    intent.putExtra("url", url + p);
                    startActivity(intent);
                } catch (Exception e) {
                    // Any failure while building the query is only logged, and no page is opened.
                    Util.Log("feedback exception", e.toString());
                }
            }
        });
    }

    /**
     * Resets the frame counter and posts a runnable that reschedules itself every 300 ms. The
     * worker thread only posts the first tick, so every image change runs on the main thread, and
     * the loop stops on the first tick that finds vpnStarted false.
     */
    void startActionAnimation() {
        progress = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!vpnStarted) {
                            return;
                        }
                        if (progress % 2 == 0)
                            imgStartMenu.setImageResource(R.mipmap.menu1);
                        else {
                            imgStartMenu.setImageResource(R.mipmap.menu2);
                        }
                        progress++;
                        handler.postDelayed(this, 300);
                    }
                });
            }
        }).start();

    }

    /**
     * Its linking branch mirrors the button handler. vpnStarted must be set before the animation
     * starts, or the first tick returns at once. checkStatus runs on its own thread so this method
     * returns immediately.
     */
    void startAction() {
        try {
            if (linking == true) {
                linking = false;
                vpnStarted = false;
                closeSSService();
                setInitStatus();
            } else {

                vpnStarted = true;
                startActionAnimation();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkStatus();
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the stored selected line. With no selection it starts GetFastestIntentService, whose
     * answer comes back as the "fastest" extra in broadcastReceiver.
     */
    private void getData() {
        Link link = MyUtil.getSelectedLink(context);
        if (link != null) {
            tvDefaultLink.setText(link.getTitle());
        } else {
            Intent intent = new Intent(context, GetFastestIntentService.class);
            intent.putExtra("activity", "MainActivity");
            startService(intent);

        }
    }

    /**
     * Shows only the first notice. The dialog is shown and hidden at once so it exists before the
     * action rows capture it, and it is shown again after the rows are added. A divider goes above
     * the first row and below every row, so 3 actions give 4 dividers.
     */
    private void showNotice() {
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        if (noticeList != null && noticeList.size() > 0) {
            Notice notice = noticeList.get(0);
            final List<Action> actions = notice.getAction();

            final AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(notice.getTitle()).setMessage(notice.getContent()).setView(linear).show();
            alertDialog.hide();

            if (actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    if (i == 0) {
                        TextView line = new TextView(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                        line.setLayoutParams(params);
                        line.setBackgroundColor(Color.parseColor("#efefef"));
                        linear.addView(line);
                    }
                    final Action data = actions.get(i);
                    TextView textView = new TextView(context);
                    // The cast applies before the multiply, so a dimension of 10.5 px becomes 10
                    // and then a minimum height of 30.
                    textView.setMinimumHeight((int) getResources().getDimension(R.dimen.common_dimen) * 3);
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(data.getTitle());
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openNotice(notice, alertDialog, data);
                        }
                    });
                    linear.addView(textView);
                    TextView line = new TextView(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                    line.setLayoutParams(params);
                    line.setBackgroundColor(Color.parseColor("#efefef"));
                    linear.addView(line);
                }
            }
            alertDialog.show();
        }

    }

    /**
     * True while the start animation should keep running. startAction sets it; message 0,
     * setInitStatus and the stop branch clear it.
     */
    boolean vpnStarted;
    /**
     * Each resume shows the line title, requests notices, detects whether this app's tunnel is
     * already up, checks for updates and consumes the first-registration flag. If this app's tun0
     * is up, message 0 restores the connected button after the activity returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkOnResume();
        MobclickAgent.onResume(this);
        getData();

        Intent intent = new Intent(this, GetNoticeIntentService.class);
        startService(intent);
        Util.Log("HomeActivity", "onresume status:" + status);

        Status curStatus = checkVPNNetwork();
        if (curStatus == Status.CONNECTED) {
            // The message is queued on the main thread, so status is already CONNECTED when the
            // Handler runs case 0.
            handler.sendEmptyMessage(0);
            status = Status.CONNECTED;
        }
        checkNewVersion();

        checkFirstRegist();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Stops the VPN service only when status says CONNECTED, then unregisters the receivers
     * registered in initSS and onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.Log("HomeActivity", "ondestroied");
        UMShareAPI.get(this).release();
        if (status == HomeActivity.Status.CONNECTED) {
            self.stopService(new Intent(self, ShadowsocksVpnService.class));
        }
        myReceiver.unregister();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Turns a stored "1" into "0" so the flag is consumed once; any other value is left unchanged.
     * It runs on every resume and on every window focus gain.
     */
    void checkFirstRegist() {
        String first = MyUtil.getSetting(self, "firstregist");
        Util.Log("com.brinoren.ss", "first:" + first);
        if (first.equals("1")) {
            MyUtil.setSetting(self, "firstregist", "0");
        }
    }

    /**
     * Idle state: the button is enabled with the plain icon, vpnStarted is cleared so the
     * animation stops, and linking is false so the next press starts a connection.
     */
    void setInitStatus() {
        imgStartMenu.setClickable(true);
        vpnStarted = false;
        linking = false;
        tvLinkStatus.setText("未连接");
        imgStartMenu.setImageResource(R.mipmap.menu);
    }

    ProgressDialog pd;
    ProgressDialog loadingpd;
    TextView tvLinkStatus;
    TextView tvDefaultLink;
    TextView tvMode;
    ImageView imgStartMenu;
    Config config;
    private Context context;
    HomeActivity self;


    /**
     * Sets up the command channel to the VPN side: MyReceiver delivers commands to the callback
     * below, and send issues them. 1000 sets CONNECTED. 1001 and 1002 stop the service and set
     * DISCONNECT; 1001 also finishes the activity when exited is true. 1003 shows the line-error
     * dialog through message 3. The callback returns false for every command.
     */
    void initSS() {
        Config.getInstance(this);
        myReceiver = new MyReceiver(this);
        myReceiver.setCallback(new ReceiverCallback() {
            @Override
            public boolean processCMD(int cmd, String data) {
                Util.Log("HomeActivity", "interface " + cmd + " " + data);

                if (cmd == 1000) {
                    self.setStatus(Status.CONNECTED);
                } else if (cmd == 1001) {
                    Util.Log("HomeActivity", "com.brinoren.ss connected......" + cmd);
                    try {
                        // A failure to stop the service is only logged, so status is still set to
                        // DISCONNECT afterward.
                        self.stopService(vpnServiceIntent);

                    } catch (Exception e) {
                        Util.Log("HomeActivity", e.toString());
                    }
                    self.setStatus(Status.DISCONNECT);
                    if (exited) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    self.finish();
                                } catch (Exception e) {
                                }
                            }
                        }).start();

                    }
                } else if (cmd == 1002) {
                    Util.Log("HomeActivity", "com.brinoren.ss connected......" + cmd);
                    try {
                        self.stopService(vpnServiceIntent);
                    } catch (Exception e) {
                    }
                    self.setStatus(Status.DISCONNECT);
                } else if (cmd == 1003) {
                    Util.Log("HomeActivity", "com.brinoren.ss connected fail......" + cmd);
                    try {
                        Message message = new Message();
                        message.what = 3;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                    }
                    self.setStatus(Status.DISCONNECT);
                }
                return false;
            }
        });
        // Registration happens before any send, so replies to commands issued later are received.
        myReceiver.register();

        // Writes the local proxy file through NativeHelper and logs its path, once per activity
        // creation.
        String file = NativeHelper.writeSsLocal(this);
        Util.Log("HomeActivity", "vpn file:" + file);

    }

    /**
     * Acts in only two states. From DISCONNECT it requires a selected line and then asks for VPN
     * consent. From CONNECTED it sends command 1001 to disconnect. In CONNECTING or OTHERVPN it
     * does nothing.
     */
    void openSSService() {
        if (status == HomeActivity.Status.DISCONNECT) {
            Link selectLink = MyUtil.getSelectedLink(Config.getInstance().context);
            if (selectLink == null) {
                new android.app.AlertDialog.Builder(self)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ty360)
                        .setMessage("线路不能为空，请先选择一条线路！")
                        .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else {
                // prepare returns null when consent was already granted. onActivityResult is then
                // called directly with RESULT_OK so both cases share one start path.
                Intent it = VpnService.prepare(this);
                if (it != null) {
                    startActivityForResult(it, 0);
                } else {
                    onActivityResult(0, RESULT_OK, null);
                }
            }
        } else if (status == HomeActivity.Status.CONNECTED) {
            myReceiver.send(1001, "");
        }
    }

    /**
     * System.exit runs only if the kill call returns.
     */
    void killSelf() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Only sends the disconnect command. Callers update the button, and status changes when the
     * 1001 command comes back through the callback.
     */
    void closeSSService() {
        myReceiver.send(1001, "");

    }

    /**
     * Returns an empty string when no rules have been stored.
     */
    String getLocalRules() {
        SharedPreferences sp = getSharedPreferences("Link", MODE_PRIVATE);
        String rules = sp.getString("rules", "");
        return rules;
    }

    /**
     * Stores and logs the state. The switch has only a default branch, so no view changes happen
     * here.
     */
    public void setStatus(Status newStatus) {
        status = newStatus;
        Util.Log("HomeActivity", "status:" + status);
        switch (status) {
            default:
                break;
        }
    }

    boolean exited = false;


    /**
     * Back moves the task to the background instead of finishing, so onDestroy, which would stop a
     * connected service, is not triggered. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Records the current time as lastCheckTime, then posts the signed device query to the version
     * endpoint. The reply is read as a float and compared with the installed versionCode. A reply
     * of "12" with versionCode 11 shows the upgrade dialog, which cannot be cancelled. A reply of
     * "11", or a non-numeric reply whose parse error is swallowed, shows nothing.
     */
    void checkNewVersion() {
        final String lastCheckTimeS = Config.getInstance().getSetting("lastCheckTime");
        if (!lastCheckTimeS.equals("")) {
            long lastChecktime = Long.parseLong(lastCheckTimeS);
        }
        long currentTime = System.currentTimeMillis();
        Config.getInstance().saveSetting("lastCheckTime", "" + currentTime);
        final String url = "https://app.service.example/api/version?from=web&os=android&";
        Context context = Config.getInstance().context;
        try {
            JSONObject info = MyUtil.getDeviceInfo(context);
            Util.Log("url tag", "http url:" + info.toString());
            final String sessionid = MyUtil.getSessionid(context);
            String uid = MyUtil.genUid(info);
            String key = Util.encode(uid, sessionid);
            String p = "&info=" + URLEncoder.encode(Util.encode(key, info.toString()), "UTF-8");
            p += "&uid=" + URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
            p += "&sessionid=" + sessionid;
            Util.Log("url tag", "http url:" + url);
            MyOKHttp myOKHttp = MyOKHttp.getInstance(context);
            myOKHttp.post(url, p, new OKHttpCallBack<String>() {

                @Override
                public void onSuccess(final String result) {
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            PackageManager packageManager = self.getPackageManager();
                            // versionCode is an int widened to float, so a reply such as "11.5"
                            // counts as newer than 11.
                            float currentVersion = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
                            float newVersion = Float.parseFloat(result);
                            Util.Log("tag", "" + currentVersion + " " + newVersion);
                            if (newVersion > currentVersion) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(self);
                                builder.setTitle("升级新版本").setIcon(R.mipmap.ty360);
                                builder.setMessage("新版本修复了一些BUG，增加了应用稳定性。");
                                builder.setPositiveButton("开始更新", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the upgrade page opens, the check runs again, so
                                        // the dialog reappears for as long as the installed
                                        // version is still older.
                                        MyUtil.openByExplorer(self, "https://app.service.example/api/android_upgrade?from=web&os=android&", "");
                                        try {
                                            Thread.sleep(10);
                                            checkNewVersion();
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(String msg) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens a deep link built from the key. If no app handles it, startActivity throws, an info
     * dialog is shown, and false is returned.
     */
    public boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {

            new AlertDialog.Builder(context)
                    .setMessage("未安装QQ或安装的版本不支持")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        }
        return false;
    }

    /**
     * Each focus gain sets isInitFloatViewLocation and runs checkFirstRegist again.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            isInitFloatViewLocation = true;
            checkFirstRegist();
        }

    }

    boolean isInitFloatViewLocation = false;


    /**
     * Shown for message 1002, an expired membership. The popup takes 80% of the screen in each
     * direction, so 1080×1920 gives 864×1536. The window behind it is dimmed to 0.5 alpha until
     * dismissal, and tapping the image opens PayActivity.
     */
    void showVipHint() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.main_vip_hint, null);

        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Util.Log("width", width + "");
        Util.Log("height", height + "");
        final PopupWindow popupWindow = new PopupWindow(view, (int) (width * 0.8), (int) (height * 0.8));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation((View) self.findViewById(R.id.mainhome), Gravity.CENTER, 0, 10);
        backgroundAlpha(0.5f);
        View img = view.findViewById(R.id.registaward_img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(self, PayActivity.class);
                self.startActivity(intent);
                backgroundAlpha(1.0f);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);
            }
        });
    }

    /**
     * Changes the alpha of the whole activity window. Popups undo the dim by calling it with 1.0
     * from their dismiss listeners.
     */
    void backgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Posts the last seen action id. On a JSON reply it downloads the image on a new thread, and
     * it stores the id only when the image loads, so a failed download leaves the old id and the
     * same action is requested again. A reply without "id" or "image" throws and is only printed.
     */
    void getActions() {
        final String url = "https://app.service.example/api/action_pct?from=web&os=android";
        try {
            String lastid = MyUtil.getSetting(context, "actionid");
            String p = "&lastid=" + lastid;
            Util.Log("url tag", "http url:" + p);
            final MyOKHttp myOKHttp = MyOKHttp.getInstance(context);
            myOKHttp.post(url, p, new OKHttpCallBack<String>() {

                @Override
                public void onSuccess(final String result) {
                    if (!TextUtils.isEmpty(result)) {
                        Util.Log("init_ios", "res:" + result);
                        JSONObject obj;
                        try {
                            obj = new JSONObject(result);
                            if (obj != null) {
                                final String id = obj.getString("id");
                                final String image = obj.getString("image");

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        img_action_bg = Util.getBitmapFromURL(image);
                                        if (img_action_bg != null) {
                                            handler.sendEmptyMessage(2001);
                                            MyUtil.setSetting(context, "actionid", id);
                                        }

                                    }
                                }).start();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(String msg) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The validation step of connecting; it reports back only through Handler messages. With no
     * selected line it sends 2. Otherwise it posts the signed device info plus the encoded server
     * address. On success it decodes "resp" with the session id, updates the stored flag, checks
     * membership and reachability, stores the port and password, and starts the tunnel.
     */
    void checkStatus() {
        final String young = MyUtil.getYoung(self);
        final Context context = Config.getInstance().context;
        try {
            Link selectLink = MyUtil.getSelectedLink(context);
            if (selectLink == null) {
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            } else {
                final String ip = selectLink.getServer();
                JSONObject info = MyUtil.getDeviceInfo(context);
                // The stored flag is added to the device info before genUid runs, so it is part of
                // what the uid is derived from.
                info.put("foreveryoung", young);
                Util.Log("url tag", "http url:" + info.toString());
                final String sessionid = MyUtil.getSessionid(context);
                String uid = MyUtil.genUid(info);
                String key = Util.encode(uid, sessionid);
                String p = "&info=" + URLEncoder.encode(Util.encode(key, info.toString()), "UTF-8");
                p = p + "&uid=" + URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
                // Only this request also carries the line's server address, encoded with the
                // session id.
                p = p + "&ip=" + URLEncoder.encode(Util.encode(sessionid, ip), "UTF-8");
                p = p + "&sessionid=" + sessionid;
                final String url = "https://app.service.example/api/validate_android?from=web&os=android&";
                Util.Log("url tag", "http url:" + url);
                final MyOKHttp myOKHttp = MyOKHttp.getInstance(context);
                myOKHttp.post(url, p, new OKHttpCallBack<String>() {

                    @Override
                    public void onSuccess(final String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject obj = new JSONObject(result);
                                if (obj != null) {
                                    // This local status string shadows the activity's status
                                    // field; the field is set later through self.status.
                                    String status = obj.getString("status");
                                    if (status.equals("ok")) {
                                        String res = obj.getString("resp");
                                        String str = Util.decode(sessionid, res);
                                        JSONObject respval = new JSONObject(str);
                                        if (respval == null) {
                                            HomeActivity.this.backToInitStatus(1);
                                            return;
                                        }
                                        String young = MyUtil.getYoung(context);
                                        String foreveryoung = respval.getString("51cnlink");
                                        if (foreveryoung != null && !foreveryoung.equals("") && !foreveryoung.equals(young)) {
                                            MyUtil.setYoung(context, foreveryoung);
                                        }
                                        // The vip_expired check applies only when MyUtil.isYoung
                                        // is true. A value of "yes" sends 1002 and stops before
                                        // any tunnel work.
                                        if (MyUtil.isYoung(context)) {
                                            String vip_expiredS = respval.getString("vip_expired");
                                            if (vip_expiredS.equals("yes")) {
                                                handler.sendEmptyMessage(1002);
                                                return;
                                            }

                                        }
                                        // When any tunnel is already up, whether this app's or
                                        // another's, the ping is skipped and the line counts as
                                        // reachable. Otherwise an unreachable server sends 1 and
                                        // aborts.
                                        Status curStatus = checkVPNNetwork();
                                        boolean isok = true;
                                        if (curStatus == Status.OTHERVPN || curStatus == Status.CONNECTED) {
                                        } else {
                                            isok = MyUtil.pingData(ip);
                                        }
                                        if (isok) {
                                            String data = respval.getString("port");
                                            String passwd = respval.getString("password");
                                            // Saved as ori_port and ori_passwd in Config. If
                                            // either value is null or empty, message 3 reports bad
                                            // line data and nothing is started.
                                            if (data != null && !data.equals("") && passwd != null && !passwd.equals("")) {
                                                Config.getInstance().saveSetting("ori_port", data);
                                                Config.getInstance().saveSetting("ori_passwd", passwd);
                                            } else {
                                                Message message = new Message();
                                                message.what = 3;
                                                handler.sendMessage(message);
                                                return;
                                            }

                                        } else {
                                            HomeActivity.this.backToInitStatus(1);
                                            return;
                                        }
                                        // openSSService runs before status changes, so it still
                                        // sees the earlier state, normally DISCONNECT, and takes
                                        // the consent-and-start path. Message 0 then marks the
                                        // button as connected without waiting for the service's
                                        // 1000 command.
                                        openSSService();
                                        try {
                                            self.status = Status.CONNECTED;
                                            Message message = new Message();
                                            message.what = 0;
                                            handler.sendMessage(message);
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        // Any status other than "ok" sends 1001, which resets the
                                        // button and opens the login screen.
                                        String title = obj.getString("title");
                                        Util.Log("error", "title:" + title);
                                        HomeActivity.this.backToInitStatus(1001);
                                    }
                                }
                            } catch (Exception e) {
                                // JSON, decode and missing-key errors all send 1000, as do an
                                // empty body and a transport failure below, so the button is
                                // always re-enabled.
                                HomeActivity.this.backToInitStatus(1000);
                            }
                        } else {
                            Util.Log("resp", "resp:");
                            HomeActivity.this.backToInitStatus(1000);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        Util.Log("resp failure", "resp:" + msg);
                        HomeActivity.this.backToInitStatus(1000);
                    }

                });

            }
        } catch (Exception e) {
            // Exceptions while building the request also send 1000, so the disabled button is
            // reset.
            e.printStackTrace();
            backToInitStatus(1000);
        }
    }

    /**
     * Runs only the line and reachability part of checkStatus, without the validation request. A
     * missing line sends 2, an unreachable server sends 1, and success does nothing further.
     */
    void fakeCheckStatus() {

        Link selectLink = MyUtil.getSelectedLink(context);
        if (selectLink == null) {
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        } else {
            final String ip = selectLink.getServer();
            Status curStatus = checkVPNNetwork();
            boolean isok = true;
            if (curStatus == Status.OTHERVPN || curStatus == Status.CONNECTED) {

            } else {
                isok = MyUtil.pingData(ip);
            }
            if (isok) {

            } else {
                HomeActivity.this.backToInitStatus(1);
                return;
            }

        }
    }


    /**
     * The code chooses the reset variant: 1 and 1000 only reset the button, 1001 also opens login,
     * and 1002 also shows the membership popup.
     */
    void backToInitStatus(int msg) {
        Message message = new Message();
        message.what = msg;
        handler.sendMessage(message);
    }

    /**
     * Scans interfaces that are up and have addresses, and decides at the first one named tun0.
     * Only the second address of tun0 is compared, so a tun0 with a single address counts as
     * OTHERVPN. No tun0, or any throwable, gives DISCONNECT, and CONNECTING is never returned.
     */
    Status checkVPNNetwork() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {

                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    Util.Log("HomeActivity", "interface name:" + intf.getDisplayName() + " " + intf.getName());
                    List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
                    // a tun0 carrying our own address is this app's VPN, any other tun0 belongs to another VPN
                    if (intf.getName().equals("tun0")) {
                        if (addrs.size() > 1 && addrs.get(1).getAddress().getHostAddress().equals("26.26.26.1")) {
                            return Status.CONNECTED;
                        } else {
                            return Status.OTHERVPN;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return Status.DISCONNECT;
    }

    void checkOnResume() {
    }

    /**
     * Success and failure send the same code, 3002.
     */
    void init_ok() {
        handler.sendEmptyMessage(3002);
    }

    void init_fail() {
        handler.sendEmptyMessage(3002);

    }

    /**
     * Startup handshake: it sends 3001, then posts the signed device query to the init endpoint. A
     * reply of exactly "cnip" sends 1011. An "ok" reply is decoded with the current session id,
     * and a changed non-empty "51cnlink" value is stored through setYoung. Every other outcome,
     * including empty bodies, parse errors and transport failures, ends in init_fail.
     */
    public void init() {
        handler.sendEmptyMessage(3001);
        final String url = "https://app.service.example/api/init_android?from=web&os=android&";
        try {
            JSONObject info = MyUtil.getDeviceInfo(context);
            Util.Log("url tag", "http url:" + info.toString());
            final String sessionid = MyUtil.getSessionid(context);
            String uid = MyUtil.genUid(info);
            String key = Util.encode(uid, sessionid);
            String p = "&info=" + URLEncoder.encode(Util.encode(key, info.toString()), "UTF-8");
            p += "&uid=" + URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
            p += "&sessionid=" + sessionid;
            Util.Log("url tag", "http url:" + url);
            final MyOKHttp myOKHttp = MyOKHttp.getInstance(context);
            myOKHttp.post(url, p, new OKHttpCallBack<String>() {

                @Override
                public void onSuccess(final String result) {
                    if (!TextUtils.isEmpty(result)) {
                        Util.Log("init_ios", "res:" + result);
                        try {
                            if (result.equals("cnip")) {
                                handler.sendEmptyMessage(1011);
                                return;
                            } else {
                                JSONObject info;
                                info = new JSONObject(result);
                                if (info != null) {
                                    String status = info.getString("status");
                                    if (status.equals("ok")) {
                                        String res = info.getString("resp");
                                        // Decoding uses the session id read before the request,
                                        // even if the reply carries a new one.
                                        res = Util.decode(sessionid, res);
                                        JSONObject re = new JSONObject(res);
                                        if (re != null) {
                                            String sessionid1 = re.getString("sessionid");
                                            // Only a session id longer than 30 characters replaces
                                            // the stored one: a 32-character id is saved, while a
                                            // 20-character id is ignored.
                                            if (sessionid1 != null && sessionid1.length() > 30)
                                                MyUtil.setSessionid(context, sessionid1);
                                            final String young = MyUtil.getYoung(context);
                                            final String foreveryoung = re.getString("51cnlink");
                                            if (foreveryoung != null && !foreveryoung.equals("") && !foreveryoung.equals(young)) {
                                                MyUtil.setYoung(context, foreveryoung);
                                            }

                                            Util.Log("tag", "sessionid received");

                                            init_ok();
                                            return;
                                        }
                                    } else {
                                        String title = info.getString("title");
                                        Util.Log("error", "title:" + title);
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }

                    }
                    init_fail();
                }

                @Override
                public void onFailure(String msg) {
                    init_fail();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a dialog with a centred title and message, then one row per hint with a divider above
     * and below, so n hints give 2n dividers. A hint code of 0 only closes the dialog; any other
     * code is sent to the Handler first. Nothing is shown for a null or empty list.
     */
    private void showNotice(String title, String msg, ArrayList<Hint> hints) {
        if (hints != null && hints.size() != 0) {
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
            tvMsg.setMinimumHeight((int) getResources().getDimension(R.dimen.common_dimen) * 3);
            linear.addView(tvMsg);
            alert.setView(linear);
            // The dialog is created and hidden before the rows are built, since the row listeners
            // read the alertDialog field. It is shown only after every row is added.
            alertDialog = alert.create();
            alertDialog.hide();
            alertDialog.setCanceledOnTouchOutside(false);
            for (int i = 0; i < hints.size(); i++) {
                final Hint hint = hints.get(i);
                TextView line = new TextView(self);
                line.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                line.setLayoutParams(params);
                line.setBackgroundColor(Color.parseColor("#efefef"));
                linear.addView(line);
                TextView textView = new TextView(self);
                textView.setMinimumHeight((int) getResources().getDimension(R.dimen.common_dimen) * 3);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(hint.getColor());
                textView.setText(hint.getTitle());
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (hint.getMsg() == 0) {
                            alertDialog.dismiss();
                        } else {
                            handler.sendEmptyMessage(hint.getMsg());
                            alertDialog.dismiss();
                        }
                    }
                });
                linear.addView(textView);
                TextView line2 = new TextView(self);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                line2.setLayoutParams(params2);
                line2.setBackgroundColor(Color.parseColor("#efefef"));
                linear.addView(line2);
            }
            alertDialog.show();
        }
    }

    /**
     * Contact dialog with three rows: the first two send codes 4002 and 4001 to the Handler, and
     * the last only closes it.
     */
    void showHelp() {
        ArrayList<Hint> hints = new ArrayList<Hint>();
        Hint h2 = new Hint("发起QQ聊天", 4002);
        h2.setColor(Color.BLUE);
        hints.add(h2);
        Hint h3 = new Hint("复制微信", 4001);
        h3.setColor(Color.BLUE);
        hints.add(h3);
        Hint h1 = new Hint("我知道了", 0);
        hints.add(h1);
        showNotice("联系我们", "QQ：10000000\n微信：example_support", hints);
    }

    /**
     * Kept as fields so their own click and dismiss listeners can reach them. Each show call
     * replaces the previous instance.
     */
    PopupWindow linkPopupWindow;
    PopupWindow modePopupWindow;


    /**
     * Bottom popup sized 95% wide and 50% high, so 1080×1920 gives 1026×960. Choosing a mode saves
     * it in Config, closes the popup and sends 6001 to redraw the label.
     */
    void showModes() {
        View view = getLayoutInflater().inflate(R.layout.mode, null);
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Util.Log("width", width + "");
        Util.Log("height", height+"");
        modePopupWindow = new PopupWindow(findViewById(R.id.mainhome), (int) (width * 0.95), (int) (height * 0.5));
        modePopupWindow.setContentView(view);
        modePopupWindow.setFocusable(true);
        modePopupWindow.setOutsideTouchable(true);
        modePopupWindow.showAtLocation((View) findViewById(R.id.mainhome), Gravity.BOTTOM, 0, 10);
        final TextView tvGlobal = view.findViewById(R.id.tvModeGlobal);
        tvGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.getInstance().setProxyStatus("global");
                modePopupWindow.dismiss();
                handler.sendEmptyMessage(6001);
            }
        });
        final TextView tvSmart = view.findViewById(R.id.tvModeSmart);
        tvSmart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.getInstance().setProxyStatus("smart");
                modePopupWindow.dismiss();
                handler.sendEmptyMessage(6001);
            }
        });
        // Shades the row of the current mode; any non-"global" value shades the smart row.
        String type = Config.getInstance().getProxyStatus();
        if (type.equals("global")) {
            tvGlobal.setBackgroundColor(Color.rgb(222, 222, 222));
        } else {
            tvSmart.setBackgroundColor(Color.rgb(222, 222, 222));
        }
        modePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);
            }
        });
    }

    /**
     * Near full-screen popup sized 95% by 95%, so 1080×1920 gives 1026×1824, listing the stored
     * lines. It also starts GetFastestIntentService, whose broadcast then refreshes linksAdapter
     * in place. With no stored lines the list stays empty, and linksAdapter keeps its previous
     * value.
     */
    void showLinks() {
        View view = getLayoutInflater().inflate(R.layout.linklist, null);
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Util.Log("width", width + "");
        Util.Log("height", height+"");
        linkPopupWindow = new PopupWindow(findViewById(R.id.mainhome), (int) (width * 0.95), (int) (height * 0.95));
        linkPopupWindow.setContentView(view);
        linkPopupWindow.setFocusable(true);
        linkPopupWindow.setOutsideTouchable(true);
        try {
            SharedPreferences sp = getSharedPreferences("Link", MODE_PRIVATE);
            // Parse errors are swallowed, and the popup is still shown without a list.
            linkList = JSON.parseArray(sp.getString("link", ""), Link.class);
            if (linkList != null && linkList.size() > 0) {
                linksAdapter = new LinkListAdapter(self, R.layout.linklistitem, linkList);
                ListView listView = view.findViewById(R.id.listLinks);
                listView.setAdapter(linksAdapter);
                listView.setDivider(new ColorDrawable(Color.rgb(96, 96, 96)));
                listView.setDividerHeight(1);
            }
        } catch (Exception e) {

        }

        linkPopupWindow.showAtLocation((View) findViewById(R.id.mainhome), Gravity.CENTER, 0, 10);
        linkPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);
            }
        });
        Intent intent = new Intent(context, GetFastestIntentService.class);
        intent.putExtra("activity", "MainActivity");
        startService(intent);
    }


    /**
     * Same parsing as showLinks, but the list binds to a listLinks view in the activity's own
     * layout with transparent dividers 10 dp high, which dip2px converts to pixels.
     */
    public void initLinkList() {
        try {
            SharedPreferences sp = getSharedPreferences("Link", MODE_PRIVATE);
            linkList = JSON.parseArray(sp.getString("link", ""), Link.class);
            if (linkList != null && linkList.size() > 0) {
                linksAdapter = new LinkListAdapter(self, R.layout.linklistitem, linkList);
                ListView listView = findViewById(R.id.listLinks);
                listView.setAdapter(linksAdapter);
                listView.setDivider(new ColorDrawable(0));
                listView.setDividerHeight(Config.getInstance().dip2px(10));
            }
        } catch (Exception e) {

        }
    }

    final String TAG = "HomeActivity";
}
