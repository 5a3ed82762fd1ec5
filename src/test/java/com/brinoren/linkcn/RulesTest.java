/*
 * Covers the app's rule helpers: picking the fastest line, storing and reading encoded servers and
 * rules, keeping the largest notice id, the encode and decode round trip, IPv4 and CIDR checks,
 * and the thread on which MyOKHttp delivers its callbacks. Tests call the helpers directly with
 * the test application as context. getFastest is private, so it is reached through reflection. The
 * HTTP test waits for two requests at once and stores each result and calling thread in a shared
 * array.
 */
package com.brinoren.linkcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Service.GetFastestIntentService;
import com.brinoren.linkcn.Utils.MyUtil;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RulesTest extends JobTestBase {

    @Test
    public void fastestTakesSmallestTimeSkippingTimeouts() throws Exception {
        // getFastest is private, so it is looked up by reflection and made accessible before each
        // invoke.
        Method m = GetFastestIntentService.class.getDeclaredMethod("getFastest", List.class);
        m.setAccessible(true);
        GetFastestIntentService s = new GetFastestIntentService();
        // Empty and null times count as timeouts and are skipped; "0.5" at index 5 is the
        // smallest, so that same Link object must come back.
        List<Link> l = links("", "5", null, "3", "3", "0.5");
        assertSame(l.get(5), m.invoke(s, l));
        // Here 3 appears at both index 3 and index 4, and index 3 is expected, so a tie keeps the
        // earlier link.
        l = links("", "7", null, "3", "3", "9");
        assertSame(l.get(3), m.invoke(s, l));
        // A list of only timeouts, an empty list and a null list each give null.
        assertNull(m.invoke(s, links("", null)));
        assertNull(m.invoke(s, new ArrayList<Link>()));
        assertNull(m.invoke(s, (Object) null));
    }

    @Test
    public void storedServersAndRulesDecode() {
        String servers = "{\"default\":[{\"title\":\"日本 东京\",\"server\":\"127.0.0.2\",\"port\":\"8381\"}],\"others\":[]}";
        // Servers are saved encoded with the SHA-256 of the device's unique code as key; a stored
        // payload of "{}" reads back as an empty string.
        MyUtil.saveRawServers(app, Util.encode(MyUtil.sha256(MyUtil.getUniqueCode(app)), servers));
        assertEquals(servers, MyUtil.readTextServers(app));
        MyUtil.saveRawServers(app, Util.encode(MyUtil.sha256(MyUtil.getUniqueCode(app)), "{}"));
        assertEquals("", MyUtil.readTextServers(app));

        String km = MyUtil.sha256("key material");
        String rules = "video.example.cn,PROXY\n198.51.100.0/24,PROXY\n";
        // Rules are saved as the encoded text followed by the key material, and the key is the
        // SHA-256 of that trailing material. The material alone, or the material with its first
        // character dropped, reads back as an empty string.
        MyUtil.saveRawRules(app, Util.encode(MyUtil.sha256(km), rules) + km);
        assertEquals(rules, MyUtil.readTextRules(app));
        MyUtil.saveRawRules(app, km);
        assertEquals("", MyUtil.readTextRules(app));
        MyUtil.saveRawRules(app, km.substring(1));
        assertEquals("", MyUtil.readTextRules(app));
    }

    @Test
    public void noticeIdKeepsLargest() {
        String[] seen = {"7", "12", "5", "abc", "", "30"};
        // Each save keeps the larger of the stored and the new id: 5 after 12 leaves 12, the
        // non-numeric "abc" and the empty string leave 12, and 30 replaces it.
        String[] kept = {"7", "12", "12", "12", "12", "30"};
        for (int i = 0; i < seen.length; i++) {
            MyUtil.saveNoticeId(app, seen[i]);
            assertEquals(seen[i], kept[i], app.getSharedPreferences("Link", 0).getString("noticeId", ""));
        }
    }

    @Test
    public void encodeDecodeRoundTrip() {
        String long1 = "日本 东京,香港 01;";
        // Doubling five times gives 32 copies of the text, so long input is covered too.
        for (int i = 0; i < 5; i++) long1 += long1;
        for (String key : new String[]{"k", "", MyUtil.sha256("x"), "会话密钥"}) {
            for (String text : new String[]{"", "abc", "{\"sessionid\":\"a1\"}", long1}) {
                String enc = Util.encode(key, text);
                // Every encoded value must be one line and decode back exactly with the same key.
                assertFalse(enc.contains("\n"));
                assertEquals(text, Util.decode(key, enc));
            }
        }
        // A different key must not recover the text. Text that is not in the encoded form decodes
        // to an empty string, while short ASCII input still yields a non-null result.
        assertNotEquals(long1, Util.decode("other", Util.encode("k", long1)));
        assertEquals("", Util.decode("k", "不是编码的文字!"));
        assertNotNull(Util.decode("k", "plain text"));
        assertNotNull(Util.decode("k", "abcd"));
    }

    @Test
    public void ipAndRangeChecks() {
        // isIp accepts dotted quads whose four parts each run from 0 to 255.
        for (String ip : new String[]{"127.0.0.1", "0.0.0.0", "255.255.255.255", "203.0.113.7"}) {
            assertTrue(ip, Util.isIp(ip));
        }
        // Rejected: null, empty, a part above 255, too few or too many parts, a leading zero,
        // letters, a trailing space, and a host name.
        for (String ip : new String[]{null, "", "256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "a.b.c.d", "1.2.3.4 ", "video.example.cn"}) {
            assertFalse(ip, Util.isIp(ip));
        }
        // isIpRange needs one valid address, one slash and a prefix from 0 to 32.
        for (String r : new String[]{"198.51.100.0/24", "10.0.0.0/8", "0.0.0.0/0", "1.2.3.4/32"}) {
            assertTrue(r, Util.isIpRange(r));
        }
        for (String r : new String[]{null, "1.2.3.4", "1.2.3.4/33", "1.2.3.4/", "1.2.3/24", "1.2.3.4/24/1", "1.2.3.4/x"}) {
            assertFalse(r, Util.isIpRange(r));
        }
    }

    @Test
    public void httpAnswersOnMainThread() {
        Object[] got = new Object[4];
        MyOKHttp http = MyOKHttp.getInstance(app);
        // The first post goes to the app's API with a dummy session and must succeed with an error
        // JSON; the second goes to a .invalid host and must fail.
        http.post("https://app.service.example/api/version?from=web&os=android&", "&sessionid=x", callback(got, 0));
        http.post("https://nowhere.invalid/", "", callback(got, 2));
        assertTrue(waitFor(() -> got[0] != null && got[2] != null, 10000));
        assertEquals("ok:{\"status\":\"error\",\"title\":\"请求无效\"}", got[0]);
        // Both the success and the failure callback must run on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), got[1]);
        assertTrue(String.valueOf(got[2]), String.valueOf(got[2]).startsWith("fail:"));
        assertSame(Looper.getMainLooper().getThread(), got[3]);
    }

    /**
     * Builds a callback that writes the prefixed result into got[at] and the calling thread into
     * got[at + 1], so each request needs two slots of the array.
     */
    private static OKHttpCallBack<String> callback(Object[] got, int at) {
        return new OKHttpCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                got[at] = "ok:" + result;
                got[at + 1] = Thread.currentThread();
            }

            @Override
            public void onFailure(String msg) {
                got[at] = "fail:" + msg;
                got[at + 1] = Thread.currentThread();
            }
        };
    }

    /**
     * Makes one Link for each time value, in the order given, with only the time set.
     */
    private static List<Link> links(String... times) {
        List<Link> l = new ArrayList<>();
        for (String t : times) {
            Link k = new Link();
            k.setTime(t);
            l.add(k);
        }
        return l;
    }
}
