/*
 * Signs the user in either with a username and password or through QQ or WeChat authorization via
 * the Umeng SDK, and stores the session id the backend returns. The login button checks that both
 * fields are non-empty and calls login. login posts the device info, with the credentials added,
 * encoded under a key derived from uid and the current session id. The QQ and WeChat buttons set
 * bindtype and ask UMShareAPI for platform info; authListener.onComplete turns the returned map
 * into JSON and calls register. Both paths decode resp with the old session id and keep a new id
 * only if it is longer than 30 characters. login closes the screen on any ok reply, but register
 * closes it only when such an id arrives.
 */
package com.brinoren.linkcn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Utils.MyUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class UserLoginActivity extends AppCompatActivity {
    UserLoginActivity self;
    Button btnClose;
    Button btnQQ;
    Button btnWx;
    Button btnTw;
    TextView btnLogin;
    EditText edtUsername;
    EditText edtPassword;
    /**
     * Set to "1" by the QQ button or "2" by the WeChat button just before authorization, and read
     * later by register when the callback fires. It is empty until one of them is pressed.
     */
    String bindtype="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        self=this;
        btnClose=findViewById(R.id.btnLoginClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the up2bottom and fade-out animations when this screen closes.
                self.overridePendingTransition(R.anim.up2bottom,android.R.anim.fade_out);
                self.finish();
            }
        });
        edtUsername=findViewById(R.id.etUsername);
        edtPassword=findViewById(R.id.etPassword);
        btnLogin=findViewById(R.id.btnLoginReg);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are trimmed, so input of only spaces counts as empty and shows the
                // fill-in dialog instead of calling login.
                String uname=edtUsername.getText().toString().trim();
                String pass=edtPassword.getText().toString().trim();
                if(uname.equals("")||pass.equals("")){
                    new AlertDialog.Builder(self).setMessage("请正确填写用户名/密码！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                }
                else{
                    login(uname,pass);
                }
            }
        });
        btnQQ=findViewById(R.id.btnLoginQQ);
        btnWx=findViewById(R.id.btnLoginWX);
        btnQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bindtype is set before getPlatformInfo because the callback that later reaches
                // register reads this field rather than receiving it as a parameter.
                bindtype="1";
                UMShareAPI.get(self).getPlatformInfo(self,SHARE_MEDIA.QQ,authListener);
            }
        });
        btnWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindtype="2";
                UMShareAPI.get(self).getPlatformInfo(self,SHARE_MEDIA.WEIXIN,authListener);
            }
        });
        TextView btnForgot=findViewById(R.id.btnLoginForgot);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the password-recovery URL to MyUtil.openByExplorer, with an empty string
                // as the second argument.
                MyUtil.openByExplorer(self, "https://backend.service.example/ty/api/passwdfind","");
            }
        });
    }
    /**
     * The username and password are put into the device-info JSON before uid is derived from it,
     * so genUid receives them too. The same object is then encoded as the info field. For example,
     * info gains "username" and "password" keys and is both the uid source and the encoded
     * payload.
     */
    public void login(String username,String password){
        String url= "https://backend.service.example/ty/api/login_android?from=web&os=android&";
        try {
            JSONObject info= MyUtil.getDeviceInfo(self);
            info.put("username",username);
            info.put("password",password);
            String sessionid= MyUtil.getSessionid(self);
            String uid= MyUtil.genUid(info);
            // key = Util.encode(uid, sessionid) encodes the info field. uid is encoded with
            // sessionid, and sessionid is appended as is.
            String key= Util.encode(uid,sessionid);
            String p="&info="+URLEncoder.encode(Util.encode(key,info.toString()),"UTF-8");
            p+="&uid="+URLEncoder.encode(Util.encode(sessionid,uid),"UTF-8");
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
                                    // The reply is decoded with the session id that was current
                                    // when the request was built. Inside the block below, the name
                                    // sessionid refers to the new value read from re instead.
                                    res= Util.decode(sessionid,res);
                                    JSONObject re=new JSONObject(res);
                                    if(re!=null){
                                        String sessionid=re.getString("sessionid");
                                        // Only an id longer than 30 characters replaces the stored
                                        // one. A shorter id keeps the old session, but the screen
                                        // still closes below.
                                        if(sessionid!=null&&sessionid.length()>30){
                                            MyUtil.setSessionid(self,sessionid);
                                        }
                                        self.overridePendingTransition(R.anim.up2bottom,android.R.anim.fade_out);
                                        self.finish();
                                    }
                                }else{
                                    // A non-ok reply shows its title in a dialog with an error
                                    // prefix. A reply without a title throws and ends in the catch
                                    // as a toast.
                                    String title=t.getString("title");
                                    Util.Log("error","title:"+title);
                                    new AlertDialog.Builder(self).setMessage("错误："+title).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        } catch (Exception e) {
                            // Bad JSON, a missing key or a failed decode all end here as a toast
                            // with the exception message.
                            Toast.makeText(self,"失败："+e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Network failures are ignored, and the form stays open with no message.
                @Override
                public void onFailure(String msg) {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The Umeng SDK calls this after getPlatformInfo. Only onComplete carries on with sign-in, by
     * passing the platform's key/value map to register; error and cancel just show a toast.
     */
    UMAuthListener authListener=  new UMAuthListener(){
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            // The string map becomes a flat JSON object, and it is sent whole as userinfo.
            JSONObject obj = new JSONObject(map);
            Util.Log("tag", "thirdlogin:" + obj.toString());
            register(obj);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            Toast.makeText(self,"失败："+throwable.getMessage(),Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            Toast.makeText(self,"取消了",Toast.LENGTH_LONG).show();

        }
        // Works like login, but without credentials in info and with bindtype and userinfo added;
        // userinfo is the platform JSON encoded with the current session id. bindtype is read from
        // the outer field at this point, so pressing the other button before this callback fires
        // changes the value sent.
        void register(final JSONObject obj){
            String url= "https://backend.service.example/ty/api/register_third?from=web&os=android&";
            try {
                JSONObject info= MyUtil.getDeviceInfo(self);
                Util.Log("url tag","http url:"+info.toString());
                String sessionid= MyUtil.getSessionid(self);
                String uid= MyUtil.genUid(info);
                String key= Util.encode(uid,sessionid);
                String p="&info="+ URLEncoder.encode(Util.encode(key,info.toString()),"UTF-8");
                p+="&uid="+ URLEncoder.encode(Util.encode(sessionid,uid),"UTF-8");
                p+="&sessionid="+sessionid;
                // Appended without URL encoding; it is an empty string if neither button has set
                // it.
                p+="&bindtype="+bindtype;
                p+="&userinfo="+URLEncoder.encode(Util.encode(sessionid,obj.toString()),"UTF-8");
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
                                        JSONObject re=new JSONObject(res);
                                        if(re!=null){
                                            String sessionid=re.getString("sessionid");
                                            // Unlike login, the screen closes only when an id
                                            // longer than 30 characters arrives. Otherwise it
                                            // stays open and shows no message.
                                            if(sessionid!=null&&sessionid.length()>30){
                                                MyUtil.setSessionid(self,sessionid);
                                                self.overridePendingTransition(R.anim.up2bottom,android.R.anim.fade_out);
                                                // The "first" field is stored as the firstregist
                                                // setting; a missing one is stored as "".
                                                String first=re.optString("first");
                                                // The firstregist setting is written before finish,
                                                // so it is stored by the time the screen closes.
                                                MyUtil.setSetting(self,"firstregist",first);
                                                self.finish();
                                            }

                                        }
                                    }else{
                                        String title=t.getString("title");
                                        // The server's title is shown in the dialog without the
                                        // error prefix login adds.
                                        new AlertDialog.Builder(self).setMessage(title).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                                        Util.Log("error","title:"+title);
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(self,"失败："+e.getMessage(),Toast.LENGTH_LONG).show();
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
    };
    /**
     * Adds a 100 by 100 pixel button as a TYPE_SYSTEM_ALERT window through the application's
     * WindowManager. Adding this window type requires the overlay permission; without it, addView
     * throws.
     */
    private void createFloatView() {

        Button btn_floatView = new Button(getApplicationContext());
        btn_floatView.setText("悬浮窗");
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type= WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; //不能抢占聚焦点
        // FLAG_NOT_TOUCH_MODAL is OR-ed in so the NOT_FOCUSABLE flag set just above is kept, and
        // touches outside the button go to the windows behind it.
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        params.width = 100;
        params.height = 100;
        //显示自定义悬浮窗口
        wm.addView(btn_floatView, params);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to UMShareAPI so the QQ and WeChat authorizations started here can call
        // back into authListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

}
