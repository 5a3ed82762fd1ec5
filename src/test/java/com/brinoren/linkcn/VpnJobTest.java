/*
 * Runs the VPN connect flow from the home screen through ShadowsocksVpnService and the ss-local
 * process that service starts. A test taps the start button, answers the permission request if one
 * appears, and runs the started service through Host. It then waits for a broadcast whose "cmd"
 * extra matches: 1000 after a connect, 1002 after a disconnect and 1003 on failure. After that it
 * reads the written config, the ACL passed to ss-local and the state of the binder. Other tests
 * check each condition before the service starts: a chosen line, a login, a paid account and a
 * line the server knows, plus the release of receivers when home is destroyed during the
 * permission prompt.
 */
package com.brinoren.linkcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.RemoteException;
import android.widget.PopupWindow;

import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.Utils.MyUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import host.Host;
import host.ShadowVpnBuilder;

public class VpnJobTest extends JobTestBase {

    /** Taps connect and plays Android's part: the VPN permission answer and the service start. */
    private ShadowsocksVpnService connect(HomeActivity home) {
        home.findViewById(R.id.startMenu).performClick();
        // Either the service starts at once, because permission was already granted, or the
        // permission activity is started for a result; the test waits for whichever comes first.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null || shadowOf(home).peekNextStartedActivityForResult() != null, 10000);
        if (shadowOf(home).peekNextStartedActivityForResult() != null) {
            // Returns RESULT_OK to the activity, as if the user had granted the VPN permission.
            shadowOf(home).receiveResult(VpnService.prepare(home), Activity.RESULT_OK, null);
        }
        return (ShadowsocksVpnService) Host.runNextService(app);
    }

    /**
     * True when any broadcast sent so far carries this value in its "cmd" extra.
     */
    private boolean reported(int cmd) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("cmd", -1) == cmd);
    }

    /** The arguments of the ss-local that runs with the service's own config. */
    private static List<String> ssLocalArguments(Service service) {
        // The service's config file path is what tells its ss-local apart from any other ss-local
        // process that may be running.
        String conf = new File(service.getFilesDir(), "com.brinoren.ss-local-vpn.conf").getPath();
        List<String>[] found = new List[1];
        // Polls the JVM's child processes for up to 5 s; when no match appears, found[0] stays
        // null and null is returned.
        waitFor(() -> ProcessHandle.current().children()
                .filter(p -> p.info().command().orElse("").endsWith("/ss-local"))
                .map(p -> Arrays.asList(p.info().arguments().orElse(new String[0])))
                .filter(args -> args.contains(conf)).peek(args -> found[0] = args).count() > 0, 5000);
        return found[0];
    }

    /**
     * Reads the binder state, turning a RemoteException into a test failure so lambdas can call
     * it.
     */
    private static int state(IShadowsocksService binder) {
        try {
            return binder.getState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private HomeActivity homeOfPaidUser() throws Exception {
        return homeOfPaidUser(Robolectric.buildActivity(HomeActivity.class));
    }

    /**
     * Launches home, logs in bob and marks a new order paid, so the account is allowed to connect.
     */
    private HomeActivity homeOfPaidUser(ActivityController<HomeActivity> controller) throws Exception {
        HomeActivity home = launchHome(controller);
        login("bob", "bob456");
        Backend.markPaid(newOrder());
        return home;
    }

    @Test
    public void connectsTheChosenLineAndDisconnects() throws Exception {
        HomeActivity home = homeOfPaidUser();
        ShadowsocksVpnService service = connect(home);
        assertTrue(waitFor(() -> reported(1000), 20000));
        assertEquals("已连接", text(home, R.id.tvLinkStatus));
        Link line = MyUtil.getSelectedLink(app);
        // The config file the service writes must hold the chosen line's server, port and
        // password.
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(new File(service.getFilesDir(), "com.brinoren.ss-local-vpn.conf").toPath())));
        assertEquals(line.getServer(), conf.getString("server"));
        assertEquals(line.getPort(), conf.getString("server_port"));
        assertEquals(line.getPassword(), conf.getString("password"));
        // The VPN builder must be given this one DNS server and no other.
        assertEquals(List.of("202.102.152.3"), ShadowVpnBuilder.establishedDns);
        IShadowsocksService binder = IShadowsocksService.Stub.asInterface(service.onBind(new Intent(Constant.Action.SERVICE)));
        assertTrue(waitFor(() -> state(binder) == Constant.State.CONNECTED, 5000));
        List<String> args = ssLocalArguments(service);
        // The ACL file named after "--acl" lists the proxied domains as anchored regexes, the
        // proxied addresses in CIDR form with single IPs as /32, and a bypass list.
        assertEquals("[bypass_all]\n\n\n[proxy_list]\n(^|\\.)video\\.example\\.cn$\n(^|\\.)music\\.example\\.cn$\n"
                + "203.0.113.7/32\n198.51.100.0/24\n\n\n[bypass_list]\n192.168.0.0/16\n(^|\\.)local\\.example\\.com$\n",
                new String(Files.readAllBytes(new File(args.get(args.indexOf("--acl") + 1)).toPath())));

        // A second tap on start disconnects, reports 1002, stops the service and leaves the binder
        // in STOPPED.
        home.findViewById(R.id.startMenu).performClick();
        assertTrue(waitFor(() -> reported(1002), 5000));
        assertEquals("未连接", text(home, R.id.tvLinkStatus));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Constant.State.STOPPED, state(binder));
    }

    /** Taps connect and waits for the VPN permission prompt. */
    private void askPermission(HomeActivity home) {
        home.findViewById(R.id.startMenu).performClick();
        // Per this test, the status already reads "已连接" while the permission prompt is pending, so
        // the wait checks for both.
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null
                && "已连接".equals(text(home, R.id.tvLinkStatus)), 10000));
    }

    @Test
    public void aRefusedPermissionLeavesHomeDisconnected() throws Exception {
        HomeActivity home = homeOfPaidUser();
        askPermission(home);
        // Cancelling the prompt sets the status back to DISCONNECT and starts no service.
        shadowOf(home).receiveResult(VpnService.prepare(home), Activity.RESULT_CANCELED, null);
        assertTrue(waitFor(() -> "未连接".equals(text(home, R.id.tvLinkStatus)), 1000));
        assertEquals(HomeActivity.Status.DISCONNECT, home.status);
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void homeClosedWhileThePermissionIsAskedLetsGoOfItsReceivers() throws Exception {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity home = homeOfPaidUser(c);
        askPermission(home);
        // Destroying home while the prompt is open must leave no receiver registered for the
        // "MainActivity" action.
        c.destroy(); // a rotation, say
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("MainActivity")).isEmpty());
    }

    @Test
    public void globalModeConnectsWithoutTheRules() throws Exception {
        HomeActivity home = homeOfPaidUser();
        home.findViewById(R.id.llModeArea).performClick();
        // Global mode is picked from the mode popup before connecting; ss-local must then run
        // without an "--acl" argument.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvModeGlobal).performClick();
        ShadowsocksVpnService service = connect(home);
        assertTrue(waitFor(() -> reported(1000), 20000));
        assertFalse(ssLocalArguments(service).contains("--acl"));
    }

    @Test
    public void aRunnerThatCannotStartReportsFailure() throws Exception {
        HomeActivity home = homeOfPaidUser();
        // Deleting the ss-local library means the runner cannot start; the failure is reported as
        // 1003 with the line alert, and the status stays disconnected.
        new File(app.getApplicationInfo().nativeLibraryDir, "libss-local.so").delete();
        connect(home);
        assertTrue(waitFor(() -> reported(1003), 20000));
        assertEquals("线路信息异常，请重新选择线路", dialogMessage());
        assertEquals("未连接", text(home, R.id.tvLinkStatus));
    }

    @Test
    public void aTunnelProgramThatCannotBeCopiedReportsFailure() throws Exception {
        HomeActivity home = homeOfPaidUser();
        // A symbolic link to a path that does not exist sits where the tun2socks copy is written,
        // so the copy fails and 1003 is reported.
        Files.createSymbolicLink(new File(app.getApplicationInfo().dataDir, "libtun2socks.so").toPath(), Paths.get("/nonexistent/libtun2socks.so"));
        connect(home);
        assertTrue(waitFor(() -> reported(1003), 20000));
    }

    @Test
    public void connectStopsBeforeTheRunnerOnEachCheck() throws Exception {
        // Each check stops the connect before the service: with no line chosen the "请选择线路" alert
        // shows, and no login leads to the login screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.startMenu).performClick();
        assertTrue(waitFor(() -> "请选择线路".equals(dialogMessage()), 5000));

        home = launchHome();
        home.findViewById(R.id.startMenu).performClick();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // alice's expired account gets a popup whose image opens PayActivity, and no service is
        // started.
        login("alice", "alice123");
        home.findViewById(R.id.startMenu).performClick();
        assertTrue(waitFor(() -> shadowOf(app).getLatestPopupWindow() != null, 5000));
        PopupWindow hint = shadowOf(app).getLatestPopupWindow();
        hint.getContentView().findViewById(R.id.registaward_img).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aLineTheBackendDoesNotKnowIsRefused() throws Exception {
        HomeActivity home = homeOfPaidUser();
        // The saved line is changed to an address the server is not expected to know, so the
        // connect is refused with the line alert and no service starts.
        Link unknown = MyUtil.getSelectedLink(app);
        unknown.setServer("127.0.0.9");
        MyUtil.saveDefaultLink(app, unknown);
        home.findViewById(R.id.startMenu).performClick();
        assertTrue(waitFor(() -> "线路信息异常，请重新选择线路".equals(dialogMessage()), 10000));
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aBindAnswersStateAndProfileName() throws Exception {
        // A service that is created but never started answers STOPPED and the profile name
        // "proxyservice" through its binder.
        Service service = Robolectric.buildService(ShadowsocksVpnService.class).create().get();
        IShadowsocksService binder = IShadowsocksService.Stub.asInterface(service.onBind(new Intent(Constant.Action.SERVICE)));
        assertNotNull(binder);
        assertEquals(Constant.State.STOPPED, binder.getState());
        assertEquals("proxyservice", binder.getProfileName());
    }
}
