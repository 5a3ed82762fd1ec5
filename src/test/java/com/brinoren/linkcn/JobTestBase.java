package com.brinoren.linkcn;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Utils.MyUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import backend.Backend;
import host.Host;

/**
 * Shared set-up of the job tests: the backend stand-in up, the native programs installed and the
 * app's Config holding the application, as the launcher activity leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        Host.installNatives(app);
        Config.getInstance().setContext(app);
    }

    /** Ends the native programs that a test left running, so that the next finds its ports free. */
    @After
    public void endNatives() {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    protected static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        return Host.waitFor(cond, timeoutMs);
    }

    /** Launches home and runs the services it starts until it shows a line. */
    protected HomeActivity launchHome() {
        return launchHome(Robolectric.buildActivity(HomeActivity.class));
    }

    protected HomeActivity launchHome(ActivityController<HomeActivity> controller) {
        final HomeActivity home = controller.setup().get();
        waitFor(() -> {
            while (Host.runNextService(app) != null) {
            }
            return text(home, R.id.tvDefaultLine).length() > 0;
        }, 15000);
        return home;
    }

    /** The login screen with both fields filled in. */
    protected static UserLoginActivity loginScreen(String username, String password) {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        return login;
    }

    /** Logs in through the login screen. */
    protected void login(String username, String password) {
        UserLoginActivity login = loginScreen(username, password);
        login.findViewById(R.id.btnLoginReg).performClick();
        waitFor(login::isFinishing, 5000);
    }

    /** Plays the pay page's part: asks the backend for a new order of the session's user. */
    protected String newOrder() throws Exception {
        final String[] order = new String[1];
        JSONObject info = MyUtil.getDeviceInfo(app);
        final String sid = MyUtil.getSessionid(app);
        String uid = MyUtil.genUid(info);
        String p = "&info=" + URLEncoder.encode(Util.encode(Util.encode(uid, sid), info.toString()), "UTF-8")
                + "&uid=" + URLEncoder.encode(Util.encode(sid, uid), "UTF-8") + "&sessionid=" + sid;
        MyOKHttp.getInstance(app).post("https://app.shop.example/ty/api/payment_order_android?from=web&os=android&", p,
                new OKHttpCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            order[0] = new JSONObject(Util.decode(sid, new JSONObject(result).getString("resp"))).getString("order_id");
                        } catch (Exception e) {
                            order[0] = "";
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        order[0] = "";
                    }
                });
        waitFor(() -> order[0] != null, 5000);
        return order[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the newest dialog shown, support or framework, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The view showing text in the newest showing dialog, or null. */
    protected static View find(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    protected static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
