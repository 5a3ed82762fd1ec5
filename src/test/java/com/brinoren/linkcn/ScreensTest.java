/*
 * Drives single screens: the change-line list and its pings, the check marks of LinksAdapter, the
 * proxy mode screen and the unlocked-apps screen. Tests build activities through Robolectric and
 * run any service a screen starts through Host. They then find rows in the RecyclerView by their
 * title text. The row and time helpers search only the children that are laid out at that moment,
 * so each test waits for the expected child count before it uses them.
 */
package com.brinoren.linkcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinoren.linkcn.Activity.ChangeLinkActivity;
import com.brinoren.linkcn.Activity.MyAppsActivity;
import com.brinoren.linkcn.Adapter.LinksAdapter;
import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.Service.GetFastestIntentService;
import com.brinoren.linkcn.Utils.MyUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import host.Host;

public class ScreensTest extends JobTestBase {

    /**
     * Returns the first laid-out row whose title text equals the given title, or fails the test
     * with an AssertionError naming it.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.link_inflate_title)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Reads the time label of the row with the given title, failing through row when no such row
     * is laid out.
     */
    private static String time(RecyclerView list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.link_inflate_time)).getText().toString();
    }

    @Test
    public void changeLineScreenListsPingsAndPicksALine() {
        ChangeLinkActivity screen = Robolectric.buildActivity(ChangeLinkActivity.class).setup().get();
        // The loading dialog shows as soon as the screen opens and stays until the list arrives.
        assertNotNull(find("正在获取服务器列表中... "));
        // Runs the service the screen queued on start; that run fills the list.
        Host.runNextService(app);
        RecyclerView list = screen.findViewById(R.id.common_swipe_recycler);
        // Five lines are expected, and the loading dialog must be gone once they show.
        assertTrue(waitFor(() -> list.getChildCount() == 5, 20000));
        assertNull(dialogMessage());
        // Lines that answered the ping show their time as digits followed by "ms"; the unreachable
        // one shows "超时".
        assertTrue(time(list, "日本 东京").matches("\\d+ms"));
        assertTrue(time(list, "新加坡").matches("\\d+ms"));
        assertEquals("超时", time(list, "德国 法兰克福"));
        // Tapping a timed-out line shows the timeout alert and leaves the screen open.
        row(list, "德国 法兰克福").performClick();
        assertEquals("服务器连接超时,请选择其它线路", dialogMessage());
        // Refresh starts GetFastestIntentService again and shows the loading dialog once more.
        screen.findViewById(R.id.refresh_link).performClick();
        waitFor(() -> false, 100);
        assertEquals(GetFastestIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(find("正在获取服务器列表中... "));
        row(list, "香港 01").performClick();
        assertTrue(waitFor(screen::isFinishing, 2000));
        assertEquals("127.0.0.3", MyUtil.getSelectedLink(app).getServer());
    }

    /**
     * Builds a Link whose title also serves as its server, so each row can be told apart by either
     * value.
     */
    private static Link link(String title, String time, boolean selected) {
        Link l = new Link();
        l.setTitle(title);
        l.setServer(title);
        l.setTime(time);
        l.setSelected(selected);
        return l;
    }

    @Test
    public void linksCheckMarkFollowsFlagsUntilATap() {
        Activity host = Robolectric.buildActivity(MyAppsActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // Row "c" has a null time and is flagged selected together with "b"; the marks follow the
        // flags as given, so two rows can show a check mark at once.
        list.setAdapter(new LinksAdapter(host, Arrays.asList(link("a", "12", false), link("b", "3", true), link("c", null, true))));
        host.setContentView(list, new FrameLayout.LayoutParams(-1, -1));
        // The list is laid out inside MyAppsActivity only so that the adapter has a real host and
        // context.
        waitFor(() -> list.getChildCount() == 3, 2000);
        int[] before = {View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            assertEquals(before[i], list.getChildAt(i).findViewById(R.id.link_inflate_choice).getVisibility());
        }
        // A time of 12 is shown as "12ms", and a null time as "超时".
        assertEquals("12ms", time(list, "a"));
        assertEquals("超时", time(list, "c"));
        // Tapping a timed-out row saves nothing as the selected link.
        row(list, "c").performClick();
        assertNull(MyUtil.getSelectedLink(app));
        // Tapping a reachable row moves the check mark to that row alone and saves it as the
        // selected link.
        row(list, "a").performClick();
        waitFor(() -> list.getChildAt(1).findViewById(R.id.link_inflate_choice).getVisibility() == View.GONE, 2000);
        int[] after = {View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < 3; i++) {
            assertEquals(after[i], list.getChildAt(i).findViewById(R.id.link_inflate_choice).getVisibility());
        }
        assertEquals("a", MyUtil.getSelectedLink(app).getTitle());
    }

    @Test
    public void modeScreenSavesAndMarksTheMode() {
        ProxyStatusActivity screen = Robolectric.buildActivity(ProxyStatusActivity.class).setup().get();
        // On first open, rule mode is marked and global mode is not.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivProxyStatusRuleSelected).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ivProxyStatusGlobalSelected).getVisibility());
        screen.findViewById(R.id.relProxyStatusGlobal).performClick();
        // Tapping the global row stores "global" in Config and moves the mark at once.
        assertEquals("global", Config.getInstance().getProxyStatus());
        assertEquals(View.GONE, screen.findViewById(R.id.ivProxyStatusRuleSelected).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivProxyStatusGlobalSelected).getVisibility());
        // A newly built screen reads the saved mode, so the mark stays on global.
        ProxyStatusActivity again = Robolectric.buildActivity(ProxyStatusActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.ivProxyStatusRuleSelected).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.ivProxyStatusGlobalSelected).getVisibility());
    }

    @Test
    public void unlockedAppsScreenClosesByBackButtonAndKey() {
        MyAppsActivity screen = Robolectric.buildActivity(MyAppsActivity.class).setup().get();
        assertEquals("已解锁APP", text(screen, R.id.common_header_title));
        screen.findViewById(R.id.common_header_back).performClick();
        assertTrue(screen.isFinishing());
        MyAppsActivity other = Robolectric.buildActivity(MyAppsActivity.class).setup().get();
        // The hardware back key finishes the screen just as the header's back button does.
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }
}
