/*
 * Runs an Android VPN that sends device traffic through local helper daemons to a remote server,
 * in one of two modes chosen by the start intent. onStartCommand reads the remote settings from
 * the intent extras, writes config files into the app data directory and launches native daemons.
 * startVPN then establishes the TUN interface, starts libtun2socks against the local SOCKS port
 * and hands it the TUN descriptor over a Unix socket. Fixed loopback ports tie the pieces
 * together, and killProcesses tears everything down using the pid files the daemons write. State
 * changes go to one registered IProxyVPNService callback.
 */
package com.rensavio.Services;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Patterns;

import com.runjva.sourceforge.jsocks.protocol.InetRange;
import com.runjva.sourceforge.jsocks.protocol.ProxyServer;
import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;
import com.rensavio.R;
import com.rensavio.Utils.PerAppTools;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProxyVPNService extends VpnService
{
	private final String mTag = "VPNSERVICE";
	/**
	 * Returned to clients that bind with any action other than VpnService.SERVICE_INTERFACE,
	 * giving them the service instance through getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * TUN interface from establish(), or null when none is up; it is closed before each new
	 * establish and in killProcesses.
	 */
	private ParcelFileDescriptor mConnection = null;
	/**
	 * Set true only after the TUN descriptor reaches tun2socks; it is cleared on handoff failure,
	 * on revoke and in killProcesses.
	 */
	private boolean isConnected = false;
	private LocalProtector mSocketProtector;
	private VpnService.Builder mBuilder;


	/**
	 * Single listener: a new registration replaces the old one, and while it is null
	 * notifyCallback drops events.
	 */
	private IProxyVPNService mCallback;
	/**
	 * Listen port of the local DNS daemon; tun2socks forwards DNS to it through --dnsgw.
	 */
	private final int mDnsPort = 8053;
	/**
	 * Local SOCKS port that tun2socks connects to; libssr serves it in ShadowsocksR mode and
	 * libsoh serves it in stunnel mode.
	 */
	private final int mTun2SocksPort = 5080;
	/**
	 * local_port of the second libssr instance, used as the only upstream of the DNS daemon in
	 * ShadowsocksR mode.
	 */
	private final int mDnsTunnelPort = 7053;
	/**
	 * Loopback port where stunnel accepts plain connections; the SOCKS layer in stunnel mode uses
	 * it as its HTTP upstream.
	 */
	private final int mStunnelPort = 8093;
	/**
	 * Current libsoh process; startJSocksNative replaces it and killProcesses stops it.
	 */
	GuardedProcess mJsocksNative;
	// Config variable
	private String mMode;
	/**
	 * The server slot is wrapped in quotes here, while the other string slots are left bare
	 * because callers pass JSONObject.quote output, which brings its own quotes and escapes. Both
	 * libssr instances share this template and differ only in local_port.
	 */
	private final String mShadowsocksRConfig = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":%s, \"timeout\": 600, \"protocol\": %s, \"obfs\": %s, \"obfs_param\": %s, \"protocol_param\": %s}";
	private int mRemotePort = 0;
	private String mRemoteServer = "", mRemoteEncryption = "", mUsername = "", mPassword = "", mRemotePassword = "", mRemoteProtocol = "", mRemoteProtocolParam = "", mRemoteObfs = "",
			mRemoteObfsParam = "";
	private JSocks mJsocksRunnable;
	private Thread mJsocksThread;

	@Override
	public IBinder onBind(Intent intent)
	{
		String action = intent != null ? intent.getAction() : null;
		// The system binds with SERVICE_INTERFACE to drive the VPN, so that binding must get
		// VpnService's own binder.
		if(VpnService.SERVICE_INTERFACE.equals(action))
		{
			return super.onBind(intent);
		}
		return mBinder;
	}

	/**
	 * Replays the current state at once, so a client that binds late still learns whether the
	 * tunnel is up. cb must be non-null.
	 */
	public void registerCallback(IProxyVPNService cb)
	{
		mCallback = cb;
		if(this.isConnected())
		{
			mCallback.onProxyVPNServiceMessage("", ProxyVPNService.ServiceKeys.EVENT_SUCCESS);
		}
		else
		{
			mCallback.onProxyVPNServiceMessage("", ProxyVPNService.ServiceKeys.EVENT_NOTCONNECTED);
		}
	}

	private void notifyCallback(String value, String Event)
	{
		if(mCallback != null)
		{
			mCallback.onProxyVPNServiceMessage(value, Event);
		}
	}

	public void unregisterCallback()
	{
		mCallback = null;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// An intent without extras, including a null intent, does nothing, and the service still
		// asks to be restarted sticky.
		if(intent != null && intent.getExtras() != null)
		{
			Bundle bundle = intent.getExtras();
			// A missing event key is treated as a disconnect.
			String key = bundle.getString(ProxyVPNService.ServiceKeys.EVENT_KEY, ProxyVPNService.ServiceKeys.EVENT_DISCONNECT);
			if(key.equals(ProxyVPNService.ServiceKeys.EVENT_CONNECT))
			{
				mMode = bundle.getString(ProxyVPNService.ServiceKeys.MODE_KEY, ProxyVPNService.ServiceKeys.MODE_STUNNEL);
				mRemoteServer = bundle.getString(ProxyVPNService.ServiceKeys.REMOTE_SERVER);
				mRemotePort = bundle.getInt(ProxyVPNService.ServiceKeys.REMOTE_PORT);
				// Only the server is checked; on failure the method returns before any daemon is
				// started.
				if(!isHostAddress(mRemoteServer))
				{
					notifyCallback("Invalid server address", ProxyVPNService.ServiceKeys.EVENT_ERROR);
					return START_STICKY;
				}
				// Both libssr instances and the DNS daemon are launched before startVPN points
				// tun2socks at their ports, and the protector starts last. A mode string other
				// than the two known ones starts nothing.
				if(mMode.equals(ProxyVPNService.ServiceKeys.MODE_SHADOWSOCKSR))
				{
					mRemoteEncryption = bundle.getString(ProxyVPNService.ServiceKeys.REMOTE_ENCRYPTION);
					mRemotePassword = bundle.getString(ProxyVPNService.ServiceKeys.REMOTE_PASSWORD);
					mRemoteObfs = bundle.getString(ProxyVPNService.ServiceKeys.REMOTE_OBFS);
					mRemoteObfsParam = bundle.getString(ProxyVPNService.ServiceKeys.REMOTE_OBFS_PARAM);
					mRemoteProtocol = bundle.getString(ProxyVPNService.ServiceKeys.REMOTE_PROTOCOL);
					mRemoteProtocolParam = bundle.getString(ProxyVPNService.ServiceKeys.REMOTE_PROTOCOL_PARAM);
					startSpeedPlusDaemon();
					startSpeedPlusTunnel();
					startTunneledDns();
					startVPN();
					startProtector();
				}
				else if(mMode.equals(ProxyVPNService.ServiceKeys.MODE_STUNNEL))
				{

					mUsername = bundle.getString(ProxyVPNService.ServiceKeys.LOCAL_USERNAME);
					mPassword = bundle.getString(ProxyVPNService.ServiceKeys.LOCAL_PASSWORD);

					// No LocalProtector is started in this mode.
					startStunnelDaemon();
					startStunnelDns();
					startSocksDaemonNative();
					startVPN();
				}
			}
			else if(key.equals(ProxyVPNService.ServiceKeys.EVENT_DISCONNECT))
			{
				killProcesses();
			}
		}
		return START_STICKY;
	}

	private static boolean isHostAddress(String host)
	{
		// Accepts only what Patterns.DOMAIN_NAME matches; null gives false instead of throwing.
		return host != null && Patterns.DOMAIN_NAME.matcher(host).matches();
	}

	/**
	 * Stops any earlier protector, which closes its server socket, before a new one binds the same
	 * path.
	 */
	void startProtector()
	{
		if(mSocketProtector != null)
		{
			mSocketProtector.stopThread();
		}
		mSocketProtector = new LocalProtector();
		mSocketProtector.start();
	}

	public class LocalBinder extends Binder
	{
		public ProxyVPNService getService()
		{
			return ProxyVPNService.this;
		}
	}

	/**
	 * Serves a filesystem Unix socket in the data directory. Each client sends one byte with a
	 * socket descriptor attached; the descriptor goes to VpnService.protect so its traffic
	 * bypasses the TUN. One byte comes back: 0 if protect returned true, 1 if not.
	 */
	public class LocalProtector extends Thread
	{
		private String protect_path = getApplicationInfo().dataDir + "/protect_path";
		volatile LocalServerSocket mServerSocket = null;
		volatile boolean mIsRunning = true;
		private String TAG = "LocalProtector";

		/**
		 * Removes an old socket file first, because binding to an existing path fails. A bind
		 * failure is only logged and leaves mServerSocket null.
		 */
		private void initSocket()
		{
			try
			{
				if(new File(protect_path).exists())
				{
					new File(protect_path).delete();
				}
			}
			catch(Exception ignore)
			{
			}

			try
			{
				LocalSocket socket = new LocalSocket();
				socket.bind(new LocalSocketAddress(protect_path, LocalSocketAddress.Namespace.FILESYSTEM));
				// The server socket is built on the descriptor that is already bound, so it
				// listens on the filesystem path rather than the abstract namespace.
				mServerSocket = new LocalServerSocket(socket.getFileDescriptor());
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind", e);
			}
		}

		@Override
		public void run()
		{
			initSocket();
			// Up to four requests run at once while this loop keeps accepting.
			ExecutorService pool = Executors.newFixedThreadPool(4);
			while(mIsRunning)
			{
				try
				{
					LocalSocket socket = mServerSocket.accept();
					Callable<Object> call = () ->
					{
						try
						{
							InputStream input = socket.getInputStream();
							OutputStream output = socket.getOutputStream();
							// Descriptors arrive alongside data, so a read must come before
							// getAncillaryFileDescriptors can return them.
							input.read();

							FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
							if(fds.length > 0)
							{
								// protect takes an int, so the descriptor's number is read through
								// the hidden getInt$ method by reflection.
								Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
								int fd = (int)getInt.invoke(fds[0]);
								boolean isSocketProtected = protect(fd);
								// protect has already run on the received descriptor before it is
								// passed to jniclose, and the reply is written after both.
								net.android.tunneling.System.jniclose(fd);
								if(isSocketProtected)
								{
									output.write(0);
								}
								else
								{
									output.write(1);
								}
							}
							input.close();
							output.close();
						}
						catch(Exception e)
						{
							Log.e(TAG, "Error when protect socket", e);
						}

						try
						{
							socket.close();
						}
						catch(Exception ignore)
						{
						}
						return null;
					};
					pool.submit(call);
				}
				catch(IOException e)
				{
					Log.e(TAG, "Error when accept socket", e);
					pool.shutdown();
					// stopThread closes the server socket to end accept, so only a protector
					// that is still running is replaced.
					if(mIsRunning)
					{
						stopThread();
						startProtector();
					}
					return;
				}
			}
			pool.shutdown();
		}

		/**
		 * The flag is cleared before the socket is closed, so the IOException this raises in
		 * accept does not trigger a restart.
		 */
		public void stopThread()
		{
			mIsRunning = false;
			closeServerSocket();
		}

		/**
		 * The field is nulled after closing, so a second call does nothing.
		 */
		void closeServerSocket()
		{
			if(mServerSocket != null)
			{
				try
				{
					mServerSocket.close();
				}
				catch(Exception ignore)
				{
				}
				mServerSocket = null;
			}
		}
	}

	class JSocks implements Runnable
	{
		public ProxyServer ProxyServer;
		public int LPort, RPort;
		public String User, Pass;

		public JSocks(int LPort, int RPort, String User, String Pass)
		{
			this.LPort = LPort;
			this.RPort = RPort;
			this.User = User;
			this.Pass = Pass;
		}

		public ProxyServer getProxyServer()
		{
			return ProxyServer;
		}

		/**
		 * Any exception is printed and turned into false, and run discards that result.
		 */
		private boolean startJsocksServer(int LocalPort, int RemotePort, String Username, String Password)
		{
			try
			{
				IdentAuthenticator auth = new IdentAuthenticator();
				InetRange range = new InetRange();
				range.add(".");
				auth.add(range, null);
				ProxyServer = new ProxyServer(auth);
				// Example: user a and password b give the credential a:b.
				String Cred = String.format("%s:%s", Username, Password);
				ProxyServer.setHttpProxy("127.0.0.1", RemotePort, Cred);
				ProxyServer.start(LocalPort);
				return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}


		@Override
		public void run()
		{
			startJsocksServer(LPort, RPort, User, Pass);
		}
	}

	/**
	 * Builds the libsoh config: a SOCKS listener on mTun2SocksPort chained to the HTTP side at
	 * mStunnelPort with the local credentials. Locale.ENGLISH keeps %d as ASCII digits, and
	 * JSONObject.quote escapes the credentials so quotes in them leave the JSON intact.
	 */
	private void startSocksDaemonNative()
	{
		String ConfigContent = String.format(Locale.ENGLISH,
				"{\n" +
						"    \"log\": {\n" +
						"        \"dir\": \"%s\",\n" +
						"        \"level\": \"none\"\n" +
						"    },\n" +
						"    \"settings\": {\n" +
						"        \"readBufferSize\": 4096,\n" +
						"        \"writeBufferSize\": 4096\n" +
						"    },\n" +
						"    \"proxies\": [\n" +
						"        {\n" +
						"            \"socks\": {\n" +
						"                \"address\": \"127.0.0.1\",\n" +
						"                \"port\": %d\n" +
						"            },\n" +
						"            \"http\": {\n" +
						"                \"address\": \"127.0.0.1\",\n" +
						"                \"port\": %d,\n" +
						"                \"user\": %s,\n" +
						"                \"pass\": %s\n" +
						"            }\n" +
						"        }\n" +
						"    ]\n" +
						"}", getCacheDir(), mTun2SocksPort, mStunnelPort, JSONObject.quote(mUsername), JSONObject.quote(mPassword));

		File localEnvironmentFile = new File(getApplicationInfo().dataDir + "/jsocks-vpn.conf");
		printToFile(localEnvironmentFile, ConfigContent);

		startJSocksNative(localEnvironmentFile.getPath());
	}

	/**
	 * Stops the previous GuardedProcess first, so only one libsoh instance is tracked.
	 */
	private void startJSocksNative(String ConfigPath)
	{
		if(mJsocksNative != null)
			mJsocksNative.stop();

		mJsocksNative = new GuardedProcess(
				"JSocksNative",
				getApplicationInfo().nativeLibraryDir + "/libsoh.so",
				"-c", ConfigPath);
		mJsocksNative.start();
	}

	/**
	 * DNS daemon for ShadowsocksR mode: it listens on mDnsPort and sends each query over TCP to
	 * the libssr tunnel at mDnsTunnelPort. It writes the same config and pid file paths as
	 * startStunnelDns, so killProcesses finds whichever one ran.
	 */
	private void startTunneledDns()
	{
		String DNSConfig = String.format(Locale.ENGLISH,
				"global {\n" +
						" perm_cache = 2048;\n" +
						" cache_dir = \"%s\";\n" +
						" server_ip = 0.0.0.0;\n" +
						" server_port = %d;\n" +
						" query_method = tcp_only;\n" +
						" run_ipv4 = on;\n" +
						" min_ttl = 15m;\n" +
						" max_ttl = 1w;\n" +
						" timeout = 10;\n" +
						" daemon = on;\n" +
						" pid_file = \"%s\";\n" +
						"}\n" +
						"server {\n" +
						" label = \"local-server\";\n" +
						" ip = 127.0.0.1;\n" +
						" port = %d;\n" +
						" timeout = 3;\n" +
						"}\n" +
						"rr {\n" +
						" name=localhost;\n" +
						" reverse=on;\n" +
						" a=127.0.0.1;\n" +
						" owner=localhost;\n" +
						" soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
						"}\n", getApplicationInfo().dataDir, mDnsPort, getApplicationInfo().dataDir + "/pdnsd-vpn.pid", mDnsTunnelPort);

		File DNSDaemonConfigFile = new File(getApplicationInfo().dataDir + "/pdnsd-vpn.conf");
		printToFile(DNSDaemonConfigFile, DNSConfig);

		String DaemonCommand = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + getApplicationInfo().dataDir + "/pdnsd-vpn.conf";
		net.android.tunneling.System.exec(DaemonCommand);
		Log.v(mTag, "[+] DNS Daemon has been Started.");
		Log.v(mTag, DaemonCommand);
	}

	/**
	 * stunnel client config: plain connections on loopback port mStunnelPort are forwarded to the
	 * remote host and port taken from the intent.
	 */
	private void startStunnelDaemon()
	{
		String StunnelContent = String.format(Locale.ENGLISH,
				"pid = %s\n" +
						"[proxy]\n" +
						"accept = 127.0.0.1:%d\n" +
						"connect = %s:%d\n" +
						"client = yes\n", getCacheDir() + "/stunnel-vpn.pid", mStunnelPort, mRemoteServer, mRemotePort);

		File StunnelConfigFile = new File(getApplicationInfo().dataDir + "/stunnel-vpn.conf");
		printToFile(StunnelConfigFile, StunnelContent);
		String DaemonCommand = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getApplicationInfo().dataDir + "/stunnel-vpn.conf";
		net.android.tunneling.System.exec(DaemonCommand);
		Log.v(mTag, "[+] Stunnel Daemon has been Started.");
		Log.v(mTag, DaemonCommand);
	}

	/**
	 * DNS daemon for stunnel mode. It uses the same listen port and files as startTunneledDns but
	 * has fixed remote upstreams instead of a local tunnel.
	 */
	private void startStunnelDns()
	{
		String DNSConfig = String.format(Locale.ENGLISH,
				"global {\n" +
						" perm_cache = 2048;\n" +
						" cache_dir = \"%s\";\n" +
						" server_ip = 0.0.0.0;\n" +
						" server_port = %d;\n" +
						" query_method = tcp_only;\n" +
						" run_ipv4 = on;\n" +
						" min_ttl = 15m;\n" +
						" max_ttl = 1d;\n" +
						" timeout = 5;\n" +
						" daemon = on;\n" +
						" pid_file = \"%s\";\n" +
						"}\n" +
						"server {\n" +
						" label =\"opendns\";\n" +
						" ip = 208.67.222.222;\n" +
						" port = 5353;\n" +
						" proxy_only = on; timeout = 5;\n" +
						"}\n" +
						"server {\n" +
						" label =\"adguard\";\n" +
						" ip = 176.103.130.130;\n" +
						" port = 5353;\n" +
						" proxy_only = on; timeout = 5;\n" +
						"}\n" +
						"server {\n" +
						" label =\"special\";\n" +
						" ip = 208.67.220.220;\n" +
						" port = 443;\n" +
						" proxy_only = on; timeout = 5;\n" +
						"}\n" +
						"rr {\n" +
						" name=localhost;\n" +
						" reverse=on;\n" +
						" a=127.0.0.1;\n" +
						" owner=localhost;\n" +
						" soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
						"}\n", getApplicationInfo().dataDir, mDnsPort, getApplicationInfo().dataDir + "/pdnsd-vpn.pid");

		File DNSDaemonConfigFile = new File(getApplicationInfo().dataDir + "/pdnsd-vpn.conf");
		printToFile(DNSDaemonConfigFile, DNSConfig);

		String DaemonCommand = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + getApplicationInfo().dataDir + "/pdnsd-vpn.conf";
		net.android.tunneling.System.exec(DaemonCommand);
		Log.v(mTag, DaemonCommand);
		Log.v(mTag, "[+] DNS Daemon Has been Started.");
	}

	/**
	 * Writes ssr-vpn.conf with local_port mTun2SocksPort, so this libssr instance serves the SOCKS
	 * port that tun2socks uses.
	 */
	private void startSpeedPlusDaemon()
	{
		String ssrconfig = String.format(Locale.ENGLISH, mShadowsocksRConfig, mRemoteServer, mRemotePort, mTun2SocksPort, JSONObject.quote(mRemotePassword), JSONObject.quote(mRemoteEncryption),
				JSONObject.quote(mRemoteProtocol), JSONObject.quote(mRemoteObfs), JSONObject.quote(mRemoteObfsParam), JSONObject.quote(mRemoteProtocolParam));
		File ssrconfigFile = new File(getApplicationInfo().dataDir + "/ssr-vpn.conf");
		printToFile(ssrconfigFile, ssrconfig);

		// makeCommand joins the array into one space-separated string before exec.
		String[] Cmd = new String[]{getApplicationInfo().nativeLibraryDir + "/libssr.so", "-V", "-b", "127.0.0.1", "-t", "600", "--host", mRemoteServer, "-P",
				getApplicationInfo().dataDir, "-c", getApplicationInfo().dataDir + "/ssr-vpn.conf", "-f ", getApplicationInfo().dataDir + "/ssr-vpn.pid"};
		Log.d(mTag, makeCommand(Cmd));
		net.android.tunneling.System.exec(makeCommand(Cmd));
		Log.v(mTag, "[+] SpeedPlus Has been Started.");
	}

	/**
	 * Second libssr instance, with local_port mDnsTunnelPort. Its pid file name matches the
	 * ssr-tunnel entry in killProcesses.
	 */
	private void startSpeedPlusTunnel()
	{
		String tunnelconfig = String.format(Locale.ENGLISH, mShadowsocksRConfig, mRemoteServer, mRemotePort, mDnsTunnelPort, JSONObject.quote(mRemotePassword), JSONObject.quote(mRemoteEncryption),
				JSONObject.quote(mRemoteProtocol), JSONObject.quote(mRemoteObfs), JSONObject.quote(mRemoteObfsParam), JSONObject.quote(mRemoteProtocolParam));
		File tunnelconfigFile = new File(getApplicationInfo().dataDir + "/ssr-tunnel.conf");
		printToFile(tunnelconfigFile, tunnelconfig);

		String[] Cmd1 = new String[]{getApplicationInfo().nativeLibraryDir + "/libssr.so", "-V", "-u", "-t", "60", "--host", mRemoteServer, "-b", "127.0.0.1", "-P",
				getApplicationInfo().dataDir, "-c", getApplicationInfo().dataDir + "/ssr-tunnel.conf", "-f", getApplicationInfo().dataDir + "/ssr-tunnel-vpn.pid", "-L 1.1.1.1:53"};
		Log.d(mTag, makeCommand(Cmd1));

		net.android.tunneling.System.exec(makeCommand(Cmd1));
		Log.v(mTag, "[+] SpeedPlus Tunnel Has been Started.");
	}

	/**
	 * Stops any running JSocks server and thread before starting a new one on mTun2SocksPort;
	 * errors while stopping are ignored.
	 */
	private void startSocksDaemon()
	{
		try
		{
			if(mJsocksThread != null && mJsocksRunnable != null)
			{
				mJsocksRunnable.getProxyServer().stop();
				mJsocksThread.interrupt();
				mJsocksThread = null;
			}
		}
		catch(Exception ignored)
		{
		}
		mJsocksRunnable = new JSocks(mTun2SocksPort, mStunnelPort, mUsername, mPassword);
		mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
		mJsocksThread.start();
	}

	/**
	 * When the VPN permission is revoked, the daemons and the interface are torn down and the
	 * state is marked disconnected.
	 */
	@Override
	public void onRevoke()
	{
		super.onRevoke();
		killProcesses();
		isConnected = false;
	}

	/**
	 * Establishes the TUN, then starts libtun2socks and passes it the TUN descriptor. isConnected
	 * becomes true only if that handoff succeeds; a failed handoff tears everything down and stops
	 * the service.
	 */
	private void startVPN()
	{
		mBuilder = new VpnService.Builder();
		mBuilder.setSession("FitNet");
		mBuilder.setMtu(1500);
		mBuilder.addAddress("26.26.26.1", 24);
		mBuilder.addDnsServer("4.2.2.4");
		try
		{
			// Both calls need API 21; an exception from either is sent as a log event and the
			// builder is still used.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				mBuilder.addDisallowedApplication(this.getPackageName());
				PerAppTools.configurePerApp(this, mBuilder);
			}
		}
		catch(Exception E)
		{
			notifyCallback(E.getMessage(), ProxyVPNService.ServiceKeys.EVENT_LOG);
		}
		String[] gfwlist = getResources().getStringArray(R.array.gfw_route);
		// A default route is tried first. If that throws, one fixed range is routed and then each
		// "address/prefix" entry of the resource array, split on "/" into the address and the
		// prefix length.
		try
		{
			mBuilder.addRoute("0.0.0.0", 0);
		}
		catch(Exception e)
		{
			mBuilder.addRoute("8.8.0.0", 16);
			for(int i = 0; i < gfwlist.length; i++)
			{
				String[] ips = gfwlist[i].split("/");
				mBuilder.addRoute(ips[0], Integer.parseInt(ips[1]));
			}
		}

		try
		{
			// A second connect replaces the interface that is up, so its descriptor is closed.
			if(mConnection != null)
			{
				mConnection.close();
			}
		}
		catch(IOException ignore)
		{
		}
		try
		{
			// establish returns null when the app is not prepared for VPN use, and that null ends
			// setup without any event.
			mConnection = mBuilder.establish();
		}
		catch(IllegalStateException e)
		{
			notifyCallback(e.getMessage(), ProxyVPNService.ServiceKeys.EVENT_ERROR);
			mConnection = null;
		}

		if(mConnection == null)
		{
			return;
		}
		Log.v(mTag, "[+] tun2socks Daemon has been Started.");
		int vpnFd = mConnection.getFd();
		File sockfile = new File(getApplicationInfo().dataDir, "sock_file");
		// The old socket file is removed so tun2socks can create its socket at this path.
		if(sockfile.exists() && !sockfile.delete())
		{
			net.android.tunneling.System.exec("rm -rf " + sockfile.getAbsolutePath());
		}

		String TUN2SocksCommand[] = new String[]{getApplicationInfo().nativeLibraryDir + "/libtun2socks.so", "--netif-ipaddr 26.26.26.2", "--netif-netmask 255.255.255.0",
				String.format(Locale.ROOT, "--socks-server-addr 127.0.0.1:%d", mTun2SocksPort), String.format(Locale.ROOT, "--tunfd %d", vpnFd), "--tunmtu 1500",
				String.format("--sock-path %s", sockfile.getAbsolutePath()), "--loglevel 3", String.format("--pid %s/tun2socks-vpn.pid", getApplicationInfo().dataDir), "--logger stdout",
				"--enable-udprelay", String.format(Locale.ENGLISH, "--dnsgw %s:%d", "26.26.26.1", mDnsPort)};
		Log.d("Tun2socks", makeCommand(TUN2SocksCommand));

		net.android.tunneling.System.exec(makeCommand(TUN2SocksCommand));

		// sendFd waits and retries because the socket file may not exist yet when exec returns.
		if(sendFd(Collections.singletonList(mConnection.getFileDescriptor()).toArray(new FileDescriptor[0]), sockfile, 5))
		{
			isConnected = true;
			notifyCallback("TUN2SOCKS ESTABLISHED", ProxyVPNService.ServiceKeys.EVENT_SUCCESS);
		}
		else
		{
			isConnected = false;
			notifyCallback("Unable to send FD", ProxyVPNService.ServiceKeys.EVENT_ERROR);
			killProcesses();
			stopSelf();
		}
	}

	/**
	 * Connects to a filesystem Unix socket and sends FDs as ancillary data with one byte, since
	 * descriptors need data to travel with. It returns true on the first successful write. With
	 * maxAttempts 5 it sleeps at least 2.5 s in total before returning false.
	 */
	public static boolean sendFd(FileDescriptor[] FDs, File sockPath, int maxAttempts)
	{
		LocalSocketAddress address = new LocalSocketAddress(sockPath.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);
		LocalSocket localSocket = new LocalSocket();
		int attempt = 0;

		// At most maxAttempts connect attempts, each preceded by a 500 ms sleep.
		while(attempt < maxAttempts)
		{
			try
			{
				Thread.sleep(500);
				localSocket.connect(address);
				localSocket.setFileDescriptorsForSend(FDs);
				OutputStream os = localSocket.getOutputStream();
				os.write(42);
				closeSocket(localSocket);
				return true;
			}
			catch(Exception ignore)
			{
				attempt++;
			}
		}
		closeSocket(localSocket);
		return false;
	}

	private static void closeSocket(LocalSocket socket)
	{
		try
		{
			socket.close();
		}
		catch(IOException ignore)
		{
		}
	}

	/**
	 * For each daemon name it reads <name>-vpn.pid from the data directory, kills that pid with
	 * killProcess and kill -9, and deletes the file. The finally block also runs pkill for the
	 * name, so a missing or unreadable pid file still leads to a kill by name. Then the Java and
	 * libsoh proxies, the TUN and the protector are stopped, and the service stops itself.
	 */
	public void killProcesses()
	{
		String[] daemonNames = new String[]{"pdnsd", "tun2socks", "ssr", "ssr-tunnel", "stunnel"};
		for(int i = 0; i < daemonNames.length; i++)
		{
			String daemonName = daemonNames[i];
			try
			{
				File filepid = new File(getApplicationInfo().dataDir + "/" + daemonName + "-vpn.pid");
				BufferedReader bufferedreader = new BufferedReader(new FileReader(filepid));
				String line = bufferedreader.readLine();
				bufferedreader.close();
				int pid = Integer.parseInt(line);
				android.os.Process.killProcess(pid);
				String proc = "kill -9 " + pid;
				net.android.tunneling.System.exec(proc);
				if(!filepid.delete())
				{
					net.android.tunneling.System.exec("rm -rf " + filepid.getAbsolutePath());
				}
			}
			catch(Exception ignored)
			{
			}
			finally
			{
				net.android.tunneling.System.exec("pkill -9 " + daemonName);
			}
		}
		// Null fields throw inside the try and are ignored; the finally clears them in either
		// case.
		try
		{
			mJsocksRunnable.getProxyServer().stop();
			mJsocksThread.interrupt();
		}
		catch(Exception ignored)
		{
		}
		finally
		{
			mJsocksThread = null;
			mJsocksRunnable = null;
		}
		try
		{
			if(mJsocksNative != null)
				mJsocksNative.stop();
		}
		catch(Exception ignored)
		{
		}
		finally
		{
			mJsocksNative = null;
		}
		try
		{
			if(mConnection != null)
			{
				mConnection.close();
			}
		}
		catch(Exception E)
		{
			E.printStackTrace();
		}
		if(mSocketProtector != null)
		{
			mSocketProtector.stopThread();
		}
		mConnection = null;
		isConnected = false;
		stopSelf();
		// The listener is told even when nothing was running, for example on a plain disconnect
		// request.
		notifyCallback("", ProxyVPNService.ServiceKeys.EVENT_NOTCONNECTED);
	}

	/**
	 * Writes Content with a trailing newline and replaces any earlier file. A
	 * FileNotFoundException is only printed, and the caller carries on.
	 */
	private void printToFile(File file, String Content)
	{
		PrintWriter w = null;
		try
		{
			w = new PrintWriter(file);
			w.println(Content);
			w.close();
		}
		catch(FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Adds a space after every element, so {"a","-c","b"} becomes "a -c b " with a trailing space.
	 */
	private String makeCommand(String[] cmd)
	{
		String command = "";
		for(int i = 0; i < cmd.length; i++)
		{
			command = command + cmd[i] + " ";
		}
		return command;
	}

	/**
	 * Bundle keys for the start intent, plus the event names passed to the callback.
	 */
	public static class ServiceKeys
	{
		public static final String EVENT_KEY = "EVENT_KEY", MODE_KEY = "MODE_KEY";
		public static final String EVENT_CONNECT = "CONNECT", EVENT_DISCONNECT = "DISCONNECT";
		public static final String MODE_SHADOWSOCKSR = "CONNECT_SPEEDPLUS", MODE_STUNNEL = "CONNECT_STUNNEL";
		public static final String REMOTE_SERVER = "REMOTE_SERVER", REMOTE_ENCRYPTION = "REMOTE_ENCRYPTION", REMOTE_PASSWORD = "REMOTE_PASSWORD", REMOTE_PORT = "REMOTE_PORT",
				REMOTE_PROTOCOL_PARAM = "REMOTE_PROTOCOL_PARAM", REMOTE_PROTOCOL = "REMOTE_PROTOCOL", REMOTE_OBFS_PARAM = "REMOTE_OBFS_PARAM", REMOTE_OBFS = "REMOTE_OBFS";
		public static final String LOCAL_USERNAME = "LOCAL_USERNAME", LOCAL_PASSWORD = "LOCAL_PASSWORD";
		public static final String EVENT_SUCCESS = "EVENT_SUCCESS", EVENT_ERROR = "EVENT_ERROR", EVENT_LOG = "EVENT_LOG", EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";
	}
}
