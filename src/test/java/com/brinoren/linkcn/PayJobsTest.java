/*
 * Exercises the pay screen under Robolectric: its WebView client, the MyJS bridge that the page
 * calls into, the dialogs that bridge raises, and the payment history list with its adapter. Most
 * tests build PayActivity, then take either the client or the registered JavaScript interface from
 * the shadow WebView. They drive one callback by hand and poll with waitFor until the main thread
 * shows the expected URL, dialog or finishing state. Tests that need a signed-in user call login
 * before building the activity. Tests that check an order create one through newOrder first, so
 * the server has an order to report on.
 */
package com.brinoren.linkcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.Backend;

public class PayJobsTest extends JobTestBase {
    /**
     * The page URL the tests pass to onPageFinished, and also the URL the WebView is expected to
     * still show after an outside link is handed to another activity.
     */
    private static final String PAGE = "https://app.shop.example/ty/pay_android/pay_play.php?from=web&os=android&";

    /**
     * Returns the object the activity registered on its WebView under the name "MyJS", so tests
     * can call the bridge methods directly, as the page's script would.
     */
    private MyJS bridge(PayActivity pay) {
        return (MyJS) shadowOf((WebView) pay.findViewById(R.id.wv)).getJavascriptInterface("MyJS");
    }

    @Test
    public void payPageGetsTheUsersInfo() {
        login("bob", "bob456");
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        WebView wv = pay.findViewById(R.id.wv);
        // Robolectric's WebView never loads pages itself, so the test fires onPageFinished by hand
        // to start the push of user info into the page.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, PAGE);
        // With bob signed in, the last load should be a javascript: URL that calls setInfo with
        // the quoted user name as its first argument.
        assertTrue(waitFor(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:setInfo(\"bob\","), 5000));
    }

    @Test
    public void onlyThePaySitesPagesLoadBesideTheBridges() {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        WebView wv = pay.findViewById(R.id.wv);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A host outside the pay site is overridden (true is returned) and opened as a new
        // activity carrying that URI, while the WebView stays on PAGE.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://www.example.org/news"));
        assertEquals(Uri.parse("https://www.example.org/news"), shadowOf(pay).getNextStartedActivity().getData());
        assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());
        // A page on the pay site's own path is loaded into the WebView itself instead of being
        // handed off.
        client.shouldOverrideUrlLoading(wv, "https://app.shop.example/ty/pay_android/help.php");
        assertEquals("https://app.shop.example/ty/pay_android/help.php", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void payPageSendsAStrangerAway() {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        WebView wv = pay.findViewById(R.id.wv);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, PAGE);
        // With nobody logged in, a finished page leads to the not-logged-in alert; pressing its
        // positive button must then finish the activity.
        assertTrue(waitFor(() -> "您没有正常登录，请登录以后再进行操作！".equals(dialogMessage()), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(pay::isFinishing, 1000));
    }

    @Test
    public void paidOrderIsReported() throws Exception {
        login("bob", "bob456");
        String order = newOrder();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        MyJS js = bridge(pay);
        js.showStep1();
        // A condition that never holds makes waitFor just pump the main looper for about 100 ms,
        // so the step dialog posted by showStep1 gets shown.
        waitFor(() -> false, 100);
        assertNotNull(find("是否已完成支付？"));
        js.checkPayStatus(order);
        // The order is marked paid only after the status check has started, so the check must see
        // the change on a later poll, not on its first answer.
        Backend.markPaid(order);
        assertTrue(waitFor(() -> "支付成功啦！！！".equals(dialogMessage()), 10000));
    }

    @Test
    public void failureDialogClosesOnItsButton() {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        bridge(pay).showStepFail();
        waitFor(() -> false, 100);
        assertNotNull(find("支付失败"));
        Dialog fail = ShadowDialog.getLatestDialog();
        find("我知道了").performClick();
        assertTrue(waitFor(() -> !fail.isShowing(), 1000));
    }

    @Test
    public void unpaidOrderFailsAfterThirtySeconds() throws Exception {
        login("bob", "bob456");
        String order = newOrder();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        // Runs every task queued during setup, so the single runOneTask that follows runs only
        // what checkPayStatus posted.
        shadowOf(Looper.getMainLooper()).idle();
        bridge(pay).checkPayStatus(order);
        shadowOf(Looper.getMainLooper()).runOneTask(); // starts the check, before any answer
        // Moving startTime back 31 s makes the next poll count more than thirty seconds since the
        // check began, so the failure dialog appears without a real wait.
        pay.startTime -= 31000;
        assertTrue(waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("支付失败！！！"), 10000));
    }

    @Test
    public void paymentHistoryListsTheOrders() throws Exception {
        login("bob", "bob456");
        String order = newOrder();
        PaymentsActivity payments = Robolectric.buildActivity(PaymentsActivity.class).setup().get();
        ListView list = payments.findViewById(R.id.list_view);
        // The list is filled from an asynchronous server call, so the test polls until the first
        // row has been laid out.
        assertTrue(waitFor(() -> list.getChildCount() > 0, 5000));
        View row = list.getChildAt(0);
        assertEquals(order, ((TextView) row.findViewById(R.id.tvOrdernumber)).getText().toString());
        assertEquals("30.00", ((TextView) row.findViewById(R.id.tvOrderfee)).getText().toString());
        // The order time must read as year-month-day hours:minutes:seconds, for example 2000-01-02
        // 03:04:05.
        assertTrue(((TextView) row.findViewById(R.id.tvOrdertime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("未支付", ((TextView) row.findViewById(R.id.tvOrderstatus)).getText().toString());
        // For an unpaid order the status icon is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.ivPaymentstatus).getVisibility());
        payments.findViewById(R.id.ivPaymentBack).performClick();
        assertTrue(payments.isFinishing());
    }

    @Test
    public void statusIconHiddenOnlyForExactlyUnpaid() {
        PaymentAdapter adapter = new PaymentAdapter(app, R.layout.paymentitem, Arrays.asList(
                new Payment("1", "t", "30.00", "未支付"), new Payment("2", "t", "30.00", "已支付"),
                new Payment("3", "t", "30.00", "未支付 "), new Payment("4", "t", "30.00", "")));
        // Only the exact text "未支付" hides the icon: "已支付", the same text with a trailing space,
        // and an empty status all leave it visible.
        int[] expected = {View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], adapter.getView(i, null, null).findViewById(R.id.ivPaymentstatus).getVisibility());
        }
    }
}
