/*
 * Runs GetFastestIntentService as a whole: it is started with an intent, run through Host, and
 * checked through the broadcast it sends to the action named in its "activity" extra and through
 * what it saves in the "Link" preferences. Without a "data" extra, the service fetches the server
 * list, stores it, pings each line and selects the fastest recommended one. With a "data" JSON
 * array it pings only those lines, stores no raw server list, and keeps a choice made earlier,
 * choosing from the list only when nothing is chosen yet.
 */
package com.brinoren.linkcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.Service.GetFastestIntentService;
import com.brinoren.linkcn.Utils.MyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import host.Host;

public class ServiceJobsTest extends JobTestBase {

    @Test
    public void fetchesRanksAndChoosesFastestLine() throws Exception {
        // Counts the threads named "Timer-" before the run, so the end of the test can check that
        // the ping timers have all ended.
        long timers = timerThreads();
        app.startService(new Intent(app, GetFastestIntentService.class).putExtra("activity", "X"));
        Host.runNextService(app);
        Intent done = awaitBroadcast("X");
        assertTrue(MyUtil.readRawServers(app).length() > 0);
        assertTrue(MyUtil.readTextServers(app).contains("香港 01"));
        Map<String, String> times = storedTimes();
        assertEquals(5, times.size());
        // The unreachable line's time is stored as an empty string; every line that answered
        // stores its time as plain digits.
        assertEquals("", times.get("德国 法兰克福"));
        for (String t : new String[]{"日本 东京", "香港 01", "美国 洛杉矶", "新加坡"}) {
            assertTrue(t, times.get(t).matches("\\d+"));
        }
        // the fastest recommended line; a tie keeps the first of them
        String fastest = Integer.parseInt(times.get("香港 01")) < Integer.parseInt(times.get("日本 东京")) ? "香港 01" : "日本 东京";
        // Of the two recommended lines, whichever pinged faster must now be the selected link.
        Link chosen = MyUtil.getSelectedLink(app);
        assertEquals(fastest, chosen.getTitle());
        // Each recommended line has its own port, so the port confirms which entry was saved, not
        // just which title.
        assertEquals(fastest.equals("日本 东京") ? "8381" : "8382", chosen.getPort());
        assertEquals(fastest, done.getStringExtra("fastest"));
        // Within two seconds the count of timer threads must fall back to what it was before the
        // run.
        assertTrue("the pings' timers end with them", waitFor(() -> timerThreads() == timers, 2000));
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void pingsGivenListAndChoosesFromItWhenNoneIsChosen() throws Exception {
        String data = new JSONArray()
                .put(new JSONObject().put("title", "新加坡").put("server", "127.0.0.5").put("port", "8384").put("password", "q"))
                .toString();
        app.startService(new Intent(app, GetFastestIntentService.class).putExtra("activity", "X").putExtra("data", data));
        Host.runNextService(app);
        // With no line chosen before the run, the single supplied line is picked, saved and
        // reported.
        assertEquals("新加坡", awaitBroadcast("X").getStringExtra("fastest"));
        assertEquals("127.0.0.5", MyUtil.getSelectedLink(app).getServer());
    }

    @Test
    public void pingsGivenListAndKeepsChoice() throws Exception {
        Link hk = new Link();
        hk.setTitle("香港 01");
        hk.setServer("127.0.0.3");
        // A line chosen before the run must survive a run over a supplied list.
        MyUtil.saveDefaultLink(app, hk);
        String data = new JSONArray()
                .put(new JSONObject().put("title", "美国 洛杉矶").put("server", "127.0.0.4").put("port", "8383").put("password", "p"))
                .put(new JSONObject().put("title", "新加坡").put("server", "127.0.0.5").put("port", "8384").put("password", "q"))
                .toString();
        app.startService(new Intent(app, GetFastestIntentService.class).putExtra("activity", "X").putExtra("data", data));
        Host.runNextService(app);
        Intent done = awaitBroadcast("X");
        Map<String, String> times = storedTimes();
        assertEquals(2, times.size());
        assertTrue(times.get("美国 洛杉矶").matches("\\d+"));
        assertTrue(times.get("新加坡").matches("\\d+"));
        // A supplied list is not written as the raw server list.
        assertEquals("", MyUtil.readRawServers(app));
        assertEquals("127.0.0.3", MyUtil.getSelectedLink(app).getServer());
        // The broadcast reports the kept choice, not either of the two lines that were pinged.
        assertEquals("香港 01", done.getStringExtra("fastest"));
    }

    /**
     * Polls the broadcasts sent so far for up to 30 s and returns the last one whose action
     * matches, failing the test if none appears.
     */
    private Intent awaitBroadcast(String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        }, 30000);
        assertNotNull("no broadcast to " + action, found[0]);
        return found[0];
    }

    /**
     * Maps the title of each saved link to its time, or to null when the time key is absent; an
     * unset preference reads as an empty array.
     */
    private Map<String, String> storedTimes() throws Exception {
        JSONArray a = new JSONArray(app.getSharedPreferences("Link", 0).getString("link", "[]"));
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < a.length(); i++) {
            m.put(a.getJSONObject(i).getString("title"), a.getJSONObject(i).optString("time", null));
        }
        return m;
    }
}
