/*
 * Shows the user's payment history. onCreate wires the back button and calls getPayments, which
 * posts encoded device and session data to the payments endpoint. On an ok reply, getPayments
 * decodes the response with the session id and hands the resulting JSON array to initList.
 * initList refills the shared datas list and binds a new PaymentAdapter to the list view. Request
 * or parsing failures are logged or dropped, so the list stays as it was.
 */
package com.brinoren.linkcn;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Utils.MyUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentsActivity extends  AppCompatActivity {

    PaymentAdapter adapter;

    private List<Payment> datas = new ArrayList<Payment>();
    WebView wv;
    Config config;
    PaymentsActivity self;
    ImageView ivBack;

    int screenH, screenW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payments);
        self = this;
        config = Config.getInstance();
        screenH = config.screenH;
        screenW = config.screenW;
        ivBack = findViewById(R.id.ivPaymentBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.finish();
            }
        });
        getPayments();
    }

    public void initList(JSONArray arry) {
        datas.clear();//清除原有的list,准备获取新的
        // A null array only empties datas; no adapter is created or set.
        if (arry != null) {
            try {
                // Each element must carry id, time, price and status. getString throws on a
                // missing key and jumps to the empty catch, so entries added before it stay in
                // datas but no adapter is set on this call.
                for (int i = 0; i < arry.length(); i++) {
                    JSONObject ob = arry.getJSONObject(i);
                    Payment p = new Payment(ob.getString("id"), ob.getString("time"), ob.getString("price"), ob.getString("status"));
                    datas.add(p);
                }
                adapter = new PaymentAdapter(self, R.layout.paymentitem, datas);
                ListView listView = findViewById(R.id.list_view);
                listView.setAdapter(adapter);
                listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                // The divider is invisible but still takes 10 dp of height, converted to pixels
                // through Config, which spaces the rows apart.
                listView.setDividerHeight(Config.getInstance().dip2px(10));
            } catch (Exception e) {

            }
        }
    }


    void getPayments() {
        String url = "https://api.example/ty/api/mypayments_pc3?from=web&os=android&";
        String sessionid;
        try {
            JSONObject info = MyUtil.getDeviceInfo(self);
            Util.Log("url tag", "http url:" + info.toString());
            sessionid = MyUtil.getSessionid(self);
            String uid = MyUtil.genUid(info);
            // key depends on both uid and the session id and keys the encoding of the device
            // info, so the info parameter changes when either changes.
            String key = Util.encode(uid, sessionid);
            // Info is encoded with key and uid with the raw session id, and both results are
            // URL-encoded as UTF-8 before joining the parameters.
            String params = "&info=" + URLEncoder.encode(Util.encode(key, info.toString()), "UTF-8");
            params += "&uid=" + URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
            params += "&sessionid=" + sessionid;//sessionid不加密，直接附在请求参数中
            Util.Log("url tag", "http url:" + url);

            MyOKHttp myOKHttp = MyOKHttp.getInstance(self);
            myOKHttp.post(url, params, new OKHttpCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    // TextUtils.isEmpty also covers null, so a missing or empty body is ignored
                    // with no feedback.
                    if (!TextUtils.isEmpty(result)) {
                        Util.Log("http", "res:" + result);
                        JSONObject t = null;
                        try {
                            t = new JSONObject(result);
                            if (t!=null)
                            {
                                String status = t.getString("status");
                                // Only an ok status is decoded. Any other status just logs the
                                // reply's title field.
                                if (status.equals("ok"))
                                {
                                    String res=t.getString("resp");
                                    // The payload is decoded with the session id sent in this
                                    // request. If the result is not JSON array text, the
                                    // constructor throws into the empty catch and the list is left
                                    // untouched.
                                    String resp=Util.decode(sessionid, res);
                                    JSONArray re=new JSONArray(resp);
                                    if (re!=null)
                                    {
                                       initList(re);
                                    }
                                }else
                                {
                                    String title=t.getString("title");
                                    Util.Log("error","title:"+title);
                                }
                            }

                        } catch (Exception e) {

                        }


                    }
                }

                // Transport failures are ignored, so the screen keeps whatever list it already
                // had.
                @Override
                public void onFailure(String msg) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
