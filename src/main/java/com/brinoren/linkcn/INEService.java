/*
 * Runs the VPN: onStartCommand builds a profile from stored settings, then a worker thread stops
 * any previous run and starts a new one. startRunner launches the local proxy binary, establishes
 * the tun interface, starts tun2socks and passes the tun descriptor to it through the sock_path
 * socket, retrying with growing delays. The state field tracks progress and is exposed, with the
 * profile name, through the binder returned for the service action. stopRunner undoes a run, and
 * onRevoke calls it when the system withdraws the VPN.
 */
package com.brinoren.linkcn;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;

import com.brinoren.linkcn.Utils.MyUtil;
import com.github.shadowsocks.JniHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class INEService extends VpnService {

	private BroadcastReceiver closeReceiver;
	/**
	 * Format pattern for the private tun subnet: '1' gives the interface address and 2 the
	 * tun2socks address, both within a /24.
	 */
	private String PRIVATE_VLAN = "26.26.26.%s";
	private String PRIVATE_VLAN6 = "fdfe:dcba:9876::%s";
	private int VPN_MTU = 1500;
	private String activity = "";

	private MyBroadcast mReceiver = null;
	private int smallIcon = 0; // notification icon
	private String TAG = "INEService";
	private ParcelFileDescriptor conn;

	Profile profile = new Profile();
	String sock_path;

	/**
	 * Volatile because the worker thread writes it and binder calls read it.
	 */
	private volatile int state = Constant.State.STOPPED;
	private Process ssLocalProcess;
	private Process ssTunnelProcess;
	private Process tun2socksProcess;
	private Process pdnsdProcess;
	private ShadowsocksVpnThread vpnThread;
	RemoteCallbackList<IShadowsocksServiceCallback> callbacks = new RemoteCallbackList<IShadowsocksServiceCallback>();

	private void registReceiver(Context context) {
		if (mReceiver == null) {
			mReceiver = new MyBroadcast();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
			context.registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Util.Log(TAG, "start vpn service.....");
		try {
			// Any failure, such as a non-numeric ori_port, is only logged and leaves the previous
			// profile in use.
			profile = Profile.init(MyUtil.getSelectedLink(this).getServer(),
					Integer.parseInt(MyUtil.getSetting(this, "ori_port")), MyUtil.getSetting(this, "ori_passwd"));
		} catch (Exception e) {
			Util.Log(TAG, "profile:" + e);
		}

		// Off the main thread because startRunner sleeps while retrying the descriptor handoff.
		new Thread(new Runnable() {
			@Override
			public void run() {
				stopRunner(true);
				startRunner(profile);
			}
		}).start();

		return START_STICKY;
	}
	private boolean startTun2socks(int fd) {
		String ret = NativeHelper.writeTun2Socks(this);
		if (ret == null)
			return false;
		List<String> cmd = new ArrayList<String>();
		cmd.add(ret);
		cmd.add("--netif-ipaddr");
		cmd.add(String.format(Locale.ENGLISH, PRIVATE_VLAN, 2));

		cmd.add("--netif-netmask");
		cmd.add("255.255.255.0");

		cmd.add("--socks-server-addr");
		cmd.add("127.0.0.1"+":" + profile.localPort);

		cmd.add("--tunfd");
		cmd.add(String.valueOf(fd));

		cmd.add("--tunmtu");
		cmd.add(String.valueOf(VPN_MTU));

		cmd.add("--sock-path");
		// sock_path is set here and read by sendFd, so this must run before the handoff.
		sock_path = getFilesDir() + "/";
		sock_path += "sock_path";
		cmd.add(sock_path);

		cmd.add("--loglevel");
		cmd.add("3");

		cmd.add("--enable-udprelay");
		String[] array = new String[cmd.size()];
		cmd.toArray(array);

		try {
			tun2socksProcess = drain(new ProcessBuilder(array)
					.redirectErrorStream(true).start());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Reads and drops what the program prints, so that a full pipe never blocks it. */
	private static Process drain(final Process process) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				try {
					while (process.getInputStream().read(buf) != -1) ;
				} catch (IOException e) {
				}
			}
		}).start();
		return process;
	}

	/**
	 * True only when the proxy daemon starts, the tun interface is established, tun2socks starts
	 * and a descriptor handoff succeeds; the two DNS steps return true unconditionally.
	 */
	public boolean startExecutables() {

		if (startINEDaemon() && startDnsDaemon() && startDnsTunnel()) {
			int fd = startVpn();
			if (fd != -1 && startTun2socks(fd)) {

				// Up to four outer attempts after waits of 1, 2, 3 and 4 seconds; each sendFd call
				// retries ten times on its own.
				for (int i = 1; i < 5; i++) {

					long delay = i * 1000;
					try {
						Thread.sleep(delay);
						if (sendFd(fd)) {
							Util.Log(TAG, "sendfd(" + fd + ") failed");
							return true;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return false;
	}

	public Context getContext() {
		return getBaseContext();
	}

	/**
	 * Destroys each child process that is set and clears its field, so a second call does nothing.
	 */
	public void killProcesses() {
		if (ssLocalProcess != null) {
			ssLocalProcess.destroy();
			ssLocalProcess = null;
		}
		if (ssTunnelProcess != null) {
			ssTunnelProcess.destroy();
			ssTunnelProcess = null;
		}
		if (tun2socksProcess != null) {
			tun2socksProcess.destroy();
			tun2socksProcess = null;
		}
		if (pdnsdProcess != null) {
			pdnsdProcess.destroy();
			pdnsdProcess = null;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// The platform VPN action and any unrecognised action go to the superclass; the service
		// action gets the state interface.
		final String action = intent.getAction();
		return VpnService.SERVICE_INTERFACE.equals(action) ? super.onBind(intent)
				: Constant.Action.SERVICE.equals(action) ? new IShadowsocksService.Stub() {
			@Override
			public int getState() {
				return state;
			}
			@Override
			public String getProfileName() {
				return profile != null ? profile.name : null;
			}
			@Override
			public void registerCallback(IShadowsocksServiceCallback cb) {
				callbacks.register(cb);
			}
			@Override
			public void startListeningForBandwidth(IShadowsocksServiceCallback cb) {
			}
			@Override
			public void stopListeningForBandwidth(IShadowsocksServiceCallback cb) {
			}
			@Override
			public void unregisterCallback(IShadowsocksServiceCallback cb) {
				stopListeningForBandwidth(cb);
				callbacks.unregister(cb);
			}
			@Override
			public void use(int profileId) {
			}
			@Override
			public void useSync(int profileId) {
				use(profileId);
			}
		} : super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onRevoke() {
		stopRunner(true);
		stopBackgroundService();
	}

	public boolean startDnsDaemon() {
		return true;
	}

	public boolean startDnsTunnel() {
		return true;
	}

	public boolean startINEDaemon() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getApplicationInfo().nativeLibraryDir + "/" + NativeHelper.SS_LOCAL_EXECUTE);
		cmd.add("-V");
		cmd.add("-u");
		cmd.add("-b");
		cmd.add("127.0.0.1");
		cmd.add("-l");
		cmd.add(String.valueOf(profile.localPort));
		cmd.add("-t");
		cmd.add("600");
		cmd.add("-c");
		cmd.add(buildShadowsocksConfig("com.brinoren.ss-local-vpn.conf"));
		File acl = new File(getFilesDir(), "ss-local.acl");
		// Unless proxy mode is 'global', the rules file is written and passed with --acl; if
		// writing fails the proxy starts without rules.
		if (!"global".equals(MyUtil.getSetting(this, "proxy")) && NativeHelper.writeAssRulesFile(this, acl)) {
			cmd.add("--acl");
			cmd.add(acl.getPath());
		}

		String[] array = new String[cmd.size()];
		
		cmd.toArray(array);

		try {
			ssLocalProcess = drain(new ProcessBuilder(array)
					.redirectErrorStream(true).start());
		} catch (IOException e) {
			Util.Log(TAG, "startINEDaemon() exception !" + e.toString());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void startRunner(Profile profile) {

		// State goes CONNECTING, then CONNECTED on success; on failure stopRunner(false) sets
		// STOPPED and tears the run down.
		state = Constant.State.CONNECTING;
		vpnThread = new ShadowsocksVpnThread(this);
		vpnThread.start();

		killProcesses();

		if (!startExecutables()) {
			stopRunner(false);
		} else {
			state = Constant.State.CONNECTED;
		}
	}

	public int startVpn() {
		Builder builder = new Builder();
		builder.setSession(profile.name).setMtu(VPN_MTU)
				.addAddress(String.format(Locale.ENGLISH, PRIVATE_VLAN, "1"), 24);
		builder.addRoute("0.0.0.0", 0);
		builder.addRoute("8.8.0.0", 16);
		builder.addDnsServer("202.102.152.3");

		conn = builder.establish();
		// establish returns null when the app is not prepared as a VPN or was revoked; -1 reports
		// that to startExecutables.
		if (conn == null)
			return -1;

		return conn.getFd();
	}

	public void stopBackgroundService() {
		stopSelf();
	}

	/**
	 * Sets STOPPED, stops the VPN thread, kills child processes, then closes the tun descriptor;
	 * each step checks for null, so it also runs cleanly when nothing was started.
	 */
	public void stopRunner(boolean stopService) {
		state = Constant.State.STOPPED;

		if (vpnThread != null) {
			vpnThread.stopThread();
			vpnThread = null;
		}

		killProcesses();

		try {
			if (conn != null)
				conn.close();
			conn = null;
			if (closeReceiver != null) {
				unregisterReceiver(closeReceiver);
				closeReceiver = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the profile's server, port, password and method as JSON under the files directory and
	 * returns that path, or an empty string on failure.
	 */
	protected String buildShadowsocksConfig(String fileName) {
		String ret = "";
		try {
			JSONObject json = new JSONObject();
			json.put("server", profile.host);
			json.put("server_port", profile.remotePort);
			json.put("password", profile.password);
			json.put("method", profile.method);

			String savePath = getFilesDir() + "/" + fileName;
			Util.writeString(new File(savePath), json.toString());
			ret = savePath;

		} catch (Exception e) {
			Util.Log(TAG, "buildShadowsocksConfig:" + e.toString());
		}
		return ret;
	}

	/**
	 * Up to ten tries, sleeping 1 s, 2 s and so on up to 10 s before each (55 s in all); any
	 * return other than -1 is success, and an exception counts as a failed try.
	 */
	boolean sendFd(int fd) {
		int tries = 1;
		while (tries <= 10) {
			try {
				Thread.sleep(tries * 1000);
				int ret = JniHelper.sendFd(fd, sock_path);
				Util.Log(TAG,"sendfd return:" + ret);
				if (ret != -1)
					return true;
			} catch (Exception ex) {
				Util.Log(TAG, "sendfd:" + ex.toString());
			}
			tries++;
		}
		return false;
	}

	private class MyBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
