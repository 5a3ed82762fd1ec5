/*
 * Drives the home screen and the web view end to end under Robolectric, against the local Backend
 * set up in JobTestBase. Tests launch home, run the services it queues through
 * Host.runNextService, and wait on background work with waitFor. They check what home shows, what
 * it stores in preferences and Config, and which activities it starts. The locale and backend
 * version that some tests change are put back after each test.
 */
package com.brinoren.linkcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinoren.linkcn.Activity.WebViewActivity;
import com.brinoren.linkcn.Service.GetNoticeIntentService;
import com.brinoren.linkcn.Utils.MyUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import backend.Backend;
import host.Host;

public class HomeJobsTest extends JobTestBase {
    /**
     * The locale at construction, restored after each test because one test switches to China.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        // Puts the backend back on version 1, which newVersionOffersUpgrade changes to 2.
        Backend.setVersion(1);
    }

    @Test
    public void launchRegistersDeviceAndShowsLineAndMode() {
        HomeActivity home = launchHome();
        // Registration finishes off the main thread, so the test waits for the stored young value.
        assertTrue(waitFor(() -> "51cnlink".equals(MyUtil.getYoung(app)), 5000));
        String sid = MyUtil.getSessionid(app);
        // After registration the session id differs from the initial one and is longer than 30
        // characters.
        assertNotEquals(MyUtil.getInitSessionid(app), sid);
        assertTrue(sid.length() > 30);
        assertEquals("未连接", text(home, R.id.tvLinkStatus));
        assertEquals(MyUtil.getSelectedLink(app).getTitle(), text(home, R.id.tvDefaultLine));
        assertEquals("智能", text(home, R.id.tvMode));
        // Outside China, launch shows no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launchInChinaShowsCountryHint() {
        // With the China locale set before launch, home shows the country alert instead of going
        // on.
        Locale.setDefault(Locale.CHINA);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("您所在国家不能使用此app！", shadowOf(d).getMessage().toString());
        // The session id stays the initial one, so registration is not completed in this case.
        assertEquals(MyUtil.getInitSessionid(app), MyUtil.getSessionid(app));
    }

    @Test
    public void pickLineFromPopup() {
        HomeActivity home = launchHome();
        home.findViewById(R.id.llLinkArea).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.listLinks);
        ListAdapter adapter = list.getAdapter();
        // The backend offers five lines, and only the Frankfurt one shows a timeout.
        assertEquals(5, adapter.getCount());
        View hk = null;
        List<String> timedOut = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView is called directly with no convertView to read each row's title and time.
            View row = adapter.getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.tvLinkItemTitle)).getText().toString();
            String time = ((TextView) row.findViewById(R.id.tvLinkItemTime)).getText().toString();
            if (time.equals("超时")) timedOut.add(title);
            if (title.equals("香港 01")) hk = row;
        }
        assertEquals(List.of("德国 法兰克福"), timedOut);
        hk.performClick();
        // Idling the main looper lets home handle message 6000 before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The saved choice is the tapped row's line, whose server is 127.0.0.3.
        assertEquals("127.0.0.3", MyUtil.getSelectedLink(app).getServer());
        assertFalse(popup.isShowing());
        assertEquals("香港 01", text(home, R.id.tvDefaultLine));
    }

    @Test
    public void pickModeFromPopup() {
        HomeActivity home = launchHome();
        home.findViewById(R.id.llModeArea).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Each mode tap closes the popup, writes the proxy status to Config and updates the label.
        popup.getContentView().findViewById(R.id.tvModeGlobal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertEquals("global", Config.getInstance().getProxyStatus());
        assertEquals("全局", text(home, R.id.tvMode));
        // The second round checks that switching back to smart works the same way.
        home.findViewById(R.id.llModeArea).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvModeSmart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("smart", Config.getInstance().getProxyStatus());
        assertEquals("智能", text(home, R.id.tvMode));
    }

    @Test
    public void rulesAndNoticesShownWithActions() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        // Starting home queues GetNoticeIntentService, which must run before any notice can
        // appear.
        assertTrue(runServices().contains(GetNoticeIntentService.class.getName()));
        // The first notice is found by its title text in the newest showing dialog.
        assertTrue(waitFor(() -> find("欢迎使用") != null, 15000));
        assertTrue(waitFor(() -> MyUtil.readTextRules(app).contains("video.example.cn,PROXY"), 5000));
        assertNotNull(find("新增香港线路，欢迎体验。"));
        assertNotNull(find("关闭"));
        Dialog first = ShadowDialog.getLatestDialog();
        // This button closes the notice, stores its id as noticeId in the "Link" preferences and
        // opens its url in WebViewActivity.
        find("查看帮助").performClick();
        assertFalse(first.isShowing());
        assertEquals("1", app.getSharedPreferences("Link", 0).getString("noticeId", ""));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.service.example/help.html", web.getStringExtra("url"));

        // Pausing and resuming home queues the notice service again, which this time brings the
        // second notice.
        c.pause().resume();
        assertTrue(runServices().contains(GetNoticeIntentService.class.getName()));
        assertTrue(waitFor(() -> find("服务维护") != null, 15000));
        Dialog second = ShadowDialog.getLatestDialog();
        // The close-only button dismisses the dialog but still records the notice id.
        find("知道了").performClick();
        assertFalse(second.isShowing());
        assertEquals("2", app.getSharedPreferences("Link", 0).getString("noticeId", ""));
    }

    @Test
    public void newVersionOffersUpgrade() {
        // With the backend reporting version 2, home offers an upgrade at launch.
        Backend.setVersion(2);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级新版本", shadowOf(d).getTitle().toString());
        assertEquals("开始更新", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The upgrade opens this page with ACTION_VIEW rather than in the app's web view.
        assertEquals(Uri.parse("https://app.service.example/api/android_upgrade?from=web&os=android&"), open.getData());
    }

    @Test
    public void helpAndFeedbackOpenWebPages() throws Exception {
        // Home is set up without launchHome, so its services are not run before the buttons are
        // tapped.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ivHelp).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("使用帮助", help.getStringExtra("title"));
        assertEquals("https://www.service.example/help.html", help.getStringExtra("url"));

        home.findViewById(R.id.btnFeedback).performClick();
        Intent fb = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), fb.getComponent().getClassName());
        assertEquals("意见反馈", fb.getStringExtra("title"));
        Uri url = Uri.parse(fb.getStringExtra("url"));
        assertEquals("app.service.example", url.getHost());
        assertEquals("/feedback.php", url.getPath());
        String sid = MyUtil.getSessionid(app);
        assertEquals(sid, url.getQueryParameter("sessionid"));
        JSONObject info = MyUtil.getDeviceInfo(app);
        String uid = MyUtil.genUid(info);
        String raw = fb.getStringExtra("url");
        // uid is sent encoded with the session id as key and then URL-encoded. Undoing both layers
        // must give genUid of the device info.
        assertEquals(uid, Util.decode(sid, URLDecoder.decode(param(raw, "uid"), "UTF-8")));
        // info is encoded with the key encode(uid, sid), so decoding with that same derived key
        // gives the JSON back.
        JSONObject sent = new JSONObject(Util.decode(Util.encode(uid, sid), URLDecoder.decode(param(raw, "info"), "UTF-8")));
        assertEquals(info.getString("uuid"), sent.getString("uuid"));
    }

    @Test
    public void webViewShowsTitleAndLoadsUrl() {
        Intent i = new Intent(app, WebViewActivity.class).putExtra("title", "使用帮助")
                .putExtra("url", "https://www.service.example/help.html");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        assertEquals("使用帮助", text(web, R.id.common_header_title));
        WebView wv = web.findViewById(R.id.webview_wv);
        // The shadow records the url the WebView was asked to load.
        assertEquals("https://www.service.example/help.html", shadowOf(wv).getLastLoadedUrl());
        web.findViewById(R.id.common_header_back).performClick();
        // The back view finishes the activity.
        assertTrue(web.isFinishing());
    }

    private static String param(String url, String name) {
        // Scans the pairs after the first "?" and returns the still URL-encoded value of the first
        // pair starting with name=, or null if none does.
        for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
            if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        }
        return null;
    }

    private List<String> runServices() {
        List<String> names = new ArrayList<>();
        // Runs queued services one at a time until none is left, and returns their class names in
        // run order.
        for (android.app.Service s; (s = Host.runNextService(app)) != null; ) names.add(s.getClass().getName());
        return names;
    }
}
