/*
 * Shows the server lines saved in SharedPreferences and lets the user re-run the fastest-line
 * lookup. Each UI step goes through one Handler. Message 9 starts GetFastestIntentService, 10
 * locks the refresh button and shows the spinner dialog, 11 unlocks it, reloads the list and hides
 * the dialog, and 12 only reloads. A receiver registered for the action "ChangeLinkActivity" turns
 * a broadcast into message 11, or closes the screen when the broadcast carries a "what" extra,
 * which LinksAdapter sends after a line is picked.
 */
package com.brinoren.linkcn.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinoren.linkcn.Adapter.LinksAdapter;
import com.brinoren.linkcn.BaseActivity;
import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.R;
import com.brinoren.linkcn.Service.GetFastestIntentService;
import com.brinoren.linkcn.Utils.MyUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换服务器线路界面
 */
public class ChangeLinkActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Spinner dialog shown from onCreate and again on message 10; only message 11 hides it, and
     * onDestroy dismisses it so it does not outlive the window.
     */
    ProgressDialog pd;
    private Context context;
    /**
     * Replaced by a new list on each getData call; the adapter receives this first empty list at
     * construction and later lists through refreshList.
     */
    private List<Link> linkList = new ArrayList<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinksAdapter linksAdapter;
    private ProgressBar progressBar;
    private TextView refresh;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the presence of the "what" key is checked, not its value; any other broadcast
            // on this action counts as new line data and reloads the list on the main thread
            // through message 11.
            if (intent.getExtras() != null && intent.getExtras().containsKey("what")) {
                ChangeLinkActivity.this.finish();
                overridePendingTransition(android.R.anim.fade_in, R.anim.close_activity);
            } else {
                handler.sendEmptyMessage(11);
            }
        }
    };
    /**
     * Created while the activity is built on the main thread, so it uses the main looper. Messages
     * posted from onCreate run only after onCreate returns, in the order sent: 9, then 12.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 9:
                    Intent i = new Intent(context, GetFastestIntentService.class);
                    i.putExtra("activity", "ChangeLinkActivity");
                    startService(i);
                    break;
                case 10:
                    refresh.setClickable(false);
                    pd.show();
                    break;
                case 11:
                    swipeRefreshLayout.setRefreshing(false);
                    refresh.setClickable(true);
                    getData();
                    pd.hide();
                    break;
                case 12:
                    getData();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_link);
        context = ChangeLinkActivity.this;
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // unregisterReceiver throws.
        registerReceiver(broadcastReceiver, new IntentFilter("ChangeLinkActivity"));

        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在获取服务器列表中... ");
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        ((TextView) findViewById(R.id.common_header_title)).setText("高速专线切换");
        LinearLayout linearLayout = findViewById(R.id.common_header_back);
        linearLayout.setOnClickListener(this);

        progressBar = findViewById(R.id.change_progress_bar);

        recyclerView = findViewById(R.id.common_swipe_recycler);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        linksAdapter = new LinksAdapter(context, linkList);
        recyclerView.setAdapter(linksAdapter);

        swipeRefreshLayout = findViewById(R.id.common_swipe);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor(getResources().getString(R.string.colorPrimary)));
        //由于service在后台获取link,如果获取成功就会发送一个广播,所以这里先发送一个获取
        handler.sendEmptyMessage(9);


        refresh = findViewById(R.id.refresh_link);
        refresh.setOnClickListener(this);

        // Shows the already stored list right away so the screen is not blank while the service
        // runs; the dialog shown above stays up until a broadcast triggers message 11.
        handler.sendEmptyMessage(12);
    }

    /**
     * 从sp中获取已存好的link
     */
    private void getData() {
        try {
            linkList = new ArrayList<>();
            SharedPreferences sharedPreferences = getSharedPreferences("Link", Context.MODE_PRIVATE);
            String json = sharedPreferences.getString("link", "");
            linkList = JSON.parseArray(json, Link.class);
            // A null or empty parse result leaves the adapter untouched, so the rows already on
            // screen remain.
            if (linkList != null && linkList.size() > 0) {
                // Lines are matched to the saved choice by title only, and every entry's flag is
                // overwritten. If no line was saved, the flags stay as parsed from the JSON.
                Link link_select = MyUtil.getSelectedLink(context);
                if (link_select != null) {
                    //找到选中的线路
                    for (int i = 0; i < linkList.size(); i++) {
                        Link link = linkList.get(i);
                        if (link.getTitle().equals(link_select.getTitle())) {
                            //修改选中
                            link.setSelected(true);
                        } else {
                            //设置为未选中
                            link.setSelected(false);
                        }
                    }
                }
                linksAdapter.refreshList(linkList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void onDestroy() {
        super.onDestroy();
        pd.dismiss();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_header_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, R.anim.close_activity);
                break;
            case R.id.refresh_link:
                //重新切换服务器
                handler.sendEmptyMessage(10);
                Intent intent = new Intent(context, GetFastestIntentService.class);
                intent.putExtra("activity", "ChangeLinkActivity");
                startService(intent);
                break;
            default:
                break;
        }
    }
}
