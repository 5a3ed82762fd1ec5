/*
 * Shows the signed-in user's profile and, when MyUtil.isYoung is true, a list of payment records,
 * reloading both from the backend on every onResume. onCreate only binds views and click handlers.
 * onResume calls checkProfile and, in isYoung mode, getPayments. Each posts a form body built from
 * the device info and the stored session id, then decodes the "resp" field of an ok reply with
 * that same session id. checkProfile fills the name and date labels, or opens UserLoginActivity
 * when the status is not ok; getPayments passes the decoded array to initList, which refills the
 * shared datas list and sets a new adapter.
 */
package com.brinoren.linkcn;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Utils.MyUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends AppCompatActivity {
    /**
     * Points at the activity itself, so anonymous listeners and callbacks can use it as a Context;
     * it stays null until onCreate runs.
     */
    UserActivity self;
    TextView tvUsername;
    TextView tvExpiredtime;
    Button btnClose;
    Button btnLogout;
    TextView tvRecharge;

    Button btnRecharge;
    ListView pay_list_view;
    PaymentAdapter adapter;
    /**
     * Backing list for the payment rows. initList clears and refills it, and each new
     * PaymentAdapter is built over this same list object.
     */
    private List<Payment> datas=new ArrayList<Payment>();
    TextView tvMarkTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);
        self=this;
        tvUsername=findViewById(R.id.tvUsername);
        tvExpiredtime=findViewById(R.id.tvExpired);
        btnClose=findViewById(R.id.btnUserClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.finish();
            }
        });
        btnLogout=findViewById(R.id.btnExit);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout overwrites the stored session id with an empty string and closes the
                // screen; no server call is made here.
                MyUtil.setSessionid(self,"");
                self.finish();
            }
        });
        tvRecharge=findViewById(R.id.tvRecharge);
        tvRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recharge link and the VIP button both open PayActivity. On return, onResume
                // reloads the profile and payments.
                Intent intent=new Intent(self,PayActivity.class);
                startActivity(intent);
            }
        });
        Button btnVip=findViewById(R.id.btnVip);
        btnVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(self,PayActivity.class);
                startActivity(intent);
            }
        });
        tvMarkTitle=findViewById(R.id.tvMarkTitle);
        // Only bound here; the list gets its adapter in initList, after the payments reply
        // arrives.
        pay_list_view=findViewById(R.id.pay_list_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The requests run in onResume, so coming back from PayActivity or UserLoginActivity
        // refreshes the data. checkProfile always runs, but payments are fetched only in isYoung
        // mode.
        checkProfile();
        if(MyUtil.isYoung(self)){
            tvMarkTitle.setText("充值记录");
            pay_list_view.setVisibility(View.VISIBLE);
            getPayments();
        }
        else{
            // Outside isYoung mode no payment request is sent. Rows already in datas remain but
            // are hidden with the list.
            tvMarkTitle.setText("");
            pay_list_view.setVisibility(View.GONE);
        }
    }
    public void checkProfile(){
        String url= "https://backend.service.example/ty/api/profile?from=web&os=android&";
        try {
            JSONObject info= MyUtil.getDeviceInfo(self);
            Util.Log("url tag","http url:"+info.toString());
            String sessionid= MyUtil.getSessionid(self);
            String uid= MyUtil.genUid(info);
            // The body has three fields. info is the device-info JSON encoded with key, and key is
            // Util.encode(uid, sessionid). uid is encoded with sessionid, and sessionid itself is
            // appended without URL encoding.
            String key= Util.encode(uid,sessionid);
            String p="&info="+ URLEncoder.encode(Util.encode(key,info.toString()),"UTF-8");
            p+="&uid="+ URLEncoder.encode(Util.encode(sessionid,uid),"UTF-8");
            p+="&sessionid="+sessionid;
            Util.Log("url tag","http url:"+p);
            MyOKHttp myOKHttp= MyOKHttp.getInstance(self);
            myOKHttp.post(url, p, new OKHttpCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    // Empty replies and onFailure are both ignored, so the labels keep whatever
                    // text they had.
                    if(!TextUtils.isEmpty(result)) {
                        Util.Log("http", "res:" + result);
                        try {
                            JSONObject t = new JSONObject(result);
                            if (t != null) {
                                // Any status other than ok opens the login screen. A reply without
                                // a status key throws JSONException, which the empty catch
                                // swallows.
                                if(t.getString("status").equals("ok")) {
                                    String res=t.getString("resp");
                                    // resp is decoded with the session id captured when this
                                    // request was built.
                                    res= Util.decode(sessionid,res);
                                    JSONObject re=new JSONObject(res);
                                    if(re!=null){
                                        // If any of the four keys is missing, getString throws and
                                        // the whole label update is dropped. The server's key is
                                        // "createdate", read into createddate.
                                        String username=re.getString("username");
                                        String id=re.getString("id");
                                        String expireddate=re.getString("expireddate");
                                        String createddate=re.getString("createdate");
                                        tvUsername.setText(username);
                                        if(MyUtil.isYoung(self)){
                                            // expireddate holds either a date or the fixed marker
                                            // string compared here. The marker is drawn red; a
                                            // date is shown after a prefix.
                                            if(expireddate.equals("已过期")){
                                                tvExpiredtime.setTextColor(Color.RED);
                                                tvExpiredtime.setText("已过期");
                                            }
                                            else{
                                                // The colour is copied back from tvUsername each
                                                // time, so an earlier red state does not stay on
                                                // this reused view.
                                                tvExpiredtime.setTextColor(tvUsername.getTextColors());
                                                tvExpiredtime.setText("过期时间："+expireddate);
                                            }
                                            tvRecharge.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            // Outside isYoung mode the registration date is shown
                                            // instead of the expiry, and the recharge link is
                                            // hidden.
                                            tvExpiredtime.setTextColor(tvUsername.getTextColors());
                                            tvExpiredtime.setText("注册时间："+createddate);
                                            tvRecharge.setVisibility(View.GONE);
                                        }
                                    }

                                }else{
                                    showLoginActivity();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                @Override
                public void onFailure(String msg) {
                }
            });
        }catch (Exception e){
            // An exception while building the body means no request is sent; only the stack trace
            // is printed.
            e.printStackTrace();
        }
    }

    /**
     * Replaces datas with one Payment per array element, passing the id, time, price and status
     * strings in that order. It then sets a fresh PaymentAdapter with transparent gaps between
     * rows. A null array still clears datas but sets or notifies no adapter. If an element lacks a
     * key, the rows read before it stay in datas and no new adapter is set.
     */
    public void initList(JSONArray arry){
        datas.clear();
        if(arry!=null){
            try {
                for(int i=0;i<arry.length();i++){
                    JSONObject ob=arry.getJSONObject(i);
                    Payment p=new Payment(ob.getString("id"),ob.getString("time"),ob.getString("price"),ob.getString("status"));
                    datas.add(p);
                }
                adapter=new PaymentAdapter(self, R.layout.paymentitem,datas);
                // Looks the list up again by the same id as pay_list_view.
                ListView listView=findViewById(R.id.pay_list_view);
                listView.setAdapter(adapter);
                listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                // The row gap is Config.getInstance().dip2px(10), and the divider itself is
                // transparent.
                listView.setDividerHeight(Config.getInstance().dip2px(10));
            } catch (Exception e) {
            }
        }
    }
    /**
     * Uses the same request shape as checkProfile against the payments endpoint. An ok reply's
     * resp is decoded with the session id and parsed as a JSON array for initList. A non-ok reply
     * only logs its title, and any parse error is swallowed, so the list keeps its old rows.
     */
    void getPayments(){
        String url= "https://backend.service.example/ty/api/mypayments_pc3?from=web&os=android&";
        try {
            JSONObject info= MyUtil.getDeviceInfo(self);
            Util.Log("url tag","http url:"+info.toString());
            String sessionid= MyUtil.getSessionid(self);
            String uid= MyUtil.genUid(info);
            String key= Util.encode(uid,sessionid);
            String p="&info="+ URLEncoder.encode(Util.encode(key,info.toString()),"UTF-8");
            p+="&uid="+ URLEncoder.encode(Util.encode(sessionid,uid),"UTF-8");
            p+="&sessionid="+sessionid;
            Util.Log("url tag","http url:"+p);
            MyOKHttp myOKHttp= MyOKHttp.getInstance(self);
            myOKHttp.post(url,p, new OKHttpCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    if(!TextUtils.isEmpty(result)) {
                        Util.Log("http", "res:" + result);
                        try {
                            JSONObject t = new JSONObject(result);
                            if (t != null) {
                                if(t.getString("status").equals("ok")) {
                                    String res=t.getString("resp");
                                    res= Util.decode(sessionid,res);
                                    JSONArray re=new JSONArray(res);
                                    if(re!=null){
                                        initList(re);
                                    }

                                }else{
                                    String title=t.getString("title");
                                    Util.Log("error","title:"+title);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                @Override
                public void onFailure(String msg) {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Shows a toast on completion, error or cancellation of an Umeng authorization. Results reach
     * the SDK through onActivityResult below.
     */
    UMAuthListener authListener=  new UMAuthListener(){
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            Toast.makeText(self,"成功了",Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            Toast.makeText(self,"失败："+throwable.getMessage(),Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            Toast.makeText(self,"取消了",Toast.LENGTH_LONG).show();

        }
    };
    /**
     * Opens the login screen on top of this one. This activity stays in the back stack, so its
     * onResume runs checkProfile again when the user returns.
     */
    void showLoginActivity(){
        Intent intent=new Intent(self,UserLoginActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result to UMShareAPI, which the Umeng SDK needs in order to
        // complete an authorization started from this activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

}
