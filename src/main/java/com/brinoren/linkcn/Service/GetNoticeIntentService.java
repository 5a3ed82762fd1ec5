/*
 * Fetches routing rules and then notices from the app's server each time the service handles an
 * intent. Both requests send the same device-info, uid and session-id form fields. getRemoteRules
 * stores a successful "resp" through MyUtil.saveRawRules. getNotices also sends the last seen
 * notice id and broadcasts the raw reply to the "MainActivity" action. Failures are dropped: the
 * failure callbacks are empty and exceptions are only printed.
 */
package com.brinoren.linkcn.Service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brinoren.linkcn.Config;
import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Util;
import com.brinoren.linkcn.Utils.MyUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class GetNoticeIntentService  extends IntentService{

    public GetNoticeIntentService(){
        super("GetNoticeIntentService");
    }
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try{
            // Each method catches its own exceptions, so a failure while building the rules
            // request does not stop the notice request.
            getRemoteRules();
            getNotices();
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    void getNotices(){
        final Context context = Config.getInstance().context;
        final String url = "https://app.vpnservice.example/ty/api/notice?from=web&os=android&";
        try {
            // The last notice id is read from the "Link" preferences; when none is stored, "0" is
            // sent.
            String lastid = getSharedPreferences("Link", Context.MODE_PRIVATE).getString("noticeId", "");
            if(TextUtils.isEmpty(lastid)){
                lastid = "0";
            }
            final JSONObject jsonObject = MyUtil.getDeviceInfo(context);
            Util.Log("url tag", "http url:" + jsonObject.toString());
            final String sessionid = MyUtil.getSessionid(context);
            final String uid = MyUtil.genUid(jsonObject);
            final String key = Util.encode(uid, sessionid);
            // info carries the device JSON encoded with a key derived from uid and session id, and
            // uid is encoded with the session id; both are URL-encoded for the form body.
            String content = "&info=" + URLEncoder.encode(Util.encode(key, jsonObject.toString()), "UTF-8");
            content += "&uid=" + URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
            content += "&sessionid=" + sessionid;
            // Appended after the shared fields; only the notice request sends it.
            content += "&lastid=" + lastid;
            Util.Log("url tag", "http url:" + url);
            final MyOKHttp myOKHttp = MyOKHttp.getInstance(context);
            myOKHttp.post(url, content, new OKHttpCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    // Any non-empty body is broadcast unparsed, and nothing here updates the
                    // stored "noticeId".
                    if (!TextUtils.isEmpty(result)) {
                        Intent intent = new Intent();
                        intent.setAction("MainActivity");
                        intent.putExtra("notice", result);
                        sendBroadcast(intent);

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

    void getRemoteRules() {
        final Context context = Config.getInstance().context;
        final String url = "https://app.vpnservice.example/ty/api/rules_android?from=web&os=android&";
        try {
            final JSONObject jsonObject = MyUtil.getDeviceInfo(context);
            Util.Log("url tag", "http url:" + jsonObject.toString());
            final String sessionid = MyUtil.getSessionid(context);
            final String uid = MyUtil.genUid(jsonObject);
            final String key = Util.encode(uid, sessionid);
            String content = "&info=" + URLEncoder.encode(Util.encode(key, jsonObject.toString()), "UTF-8");
            content += "&uid=" + URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
            content += "&sessionid=" + sessionid;
            Util.Log("url tag", "http url:" + url);
            final MyOKHttp myOKHttp = MyOKHttp.getInstance(context);
            myOKHttp.post(url, content, new OKHttpCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    if(!TextUtils.isEmpty(result)){
                        try{
                            JSONObject resultObject = new JSONObject(result);
                            if(resultObject!=null){
                                // Only status "ok" stores rules; another status logs its title,
                                // and a body that is not JSON or lacks these keys is dropped by
                                // the empty catch.
                                if(resultObject.getString("status").equals("ok")){
                                    String resp = resultObject.getString("resp");
                                    MyUtil.saveRawRules(context, resp);
                                }else{
                                   String title = resultObject.getString("title");
                                    Util.Log("error", "title:" +title);
                                }
                            }
                        }catch (Exception e){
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
}
