/*
 * Drives ProxyVPNService through onStartCommand with connect and disconnect intents. It checks the
 * config files written to the app's data directory, the native commands logged under NativeSystem,
 * and the events sent to a registered callback. Under Robolectric the native daemons can't run, so
 * commands are read from the logs and the guarded daemon is expected to fail to start. connect()
 * is also used by PerAppActivityTest to get a VPN built.
 */
package com.rensavio.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.rensavio.Screens;
import com.rensavio.Services.ProxyVPNService.ServiceKeys;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProxyVPNServiceTest {

    /**
     * A copy-on-write list lets events be appended while a test reads or iterates it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ProxyVPNService service;

    @Before
    public void setUp() {
        service = Robolectric.setupService(ProxyVPNService.class);
        // Each event is stored as its event key, a space and its value, so an empty value leaves
        // the trailing space seen in the assertions.
        service.registerCallback((value, event) -> events.add(event + " " + value));
    }

    /**
     * Every connect uses remote port 8388, and callers add the extras their mode needs.
     */
    public static Intent connect(String mode, String server) {
        return new Intent().putExtra(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_CONNECT).putExtra(ServiceKeys.MODE_KEY, mode)
                .putExtra(ServiceKeys.REMOTE_SERVER, server).putExtra(ServiceKeys.REMOTE_PORT, 8388);
    }

    private File dataFile(String name) {
        return new File(service.getApplicationInfo().dataDir, name);
    }

    private String read(String name) throws Exception {
        return Files.readString(dataFile(name).toPath());
    }

    private static String logged(String tag) {
        // Joins every message under the tag with newlines, so one contains() can find any command.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void shadowsocksrConnectWritesTheConfigsAndIssuesTheDaemons() throws Exception {
        service.onStartCommand(connect(ServiceKeys.MODE_SHADOWSOCKSR, "de.test")
                .putExtra(ServiceKeys.REMOTE_ENCRYPTION, "aes-256-cfb").putExtra(ServiceKeys.REMOTE_PASSWORD, "de-secret")
                .putExtra(ServiceKeys.REMOTE_PROTOCOL, "origin").putExtra(ServiceKeys.REMOTE_PROTOCOL_PARAM, "pp")
                .putExtra(ServiceKeys.REMOTE_OBFS, "plain").putExtra(ServiceKeys.REMOTE_OBFS_PARAM, "op"), 0, 1);

        // Both SSR configs share these settings and differ only in local_port: 5080 for the VPN
        // one and 7053 for the tunnel one.
        String settings = "\"password\": \"de-secret\", \"method\":\"aes-256-cfb\", \"timeout\": 600, \"protocol\": \"origin\", \"obfs\": \"plain\", "
                + "\"obfs_param\": \"op\", \"protocol_param\": \"pp\"}";
        assertEquals("{\"server\": \"de.test\", \"server_port\": 8388, \"local_port\": 5080, " + settings + "\n", read("ssr-vpn.conf"));
        assertEquals("{\"server\": \"de.test\", \"server_port\": 8388, \"local_port\": 7053, " + settings + "\n", read("ssr-tunnel.conf"));
        // pdnsd serves on 8053 and is pointed at port 7053, the same local port as the tunnel
        // config.
        assertTrue(read("pdnsd-vpn.conf").contains(" server_port = 8053;\n"));
        assertTrue(read("pdnsd-vpn.conf").contains(" port = 7053;\n"));
        String commands = logged("NativeSystem");
        // Expects two libssr.so commands: one bound to loopback with the configured timeout of
        // 600, and one with -u and a timeout of 60.
        assertTrue(commands, commands.contains("/libssr.so -V -b 127.0.0.1 -t 600 --host de.test"));
        assertTrue(commands, commands.contains("/libssr.so -V -u -t 60 --host de.test"));
        assertTrue(commands, commands.contains("/libpdnsd.so -c " + dataFile("pdnsd-vpn.conf")));
    }

    @Test
    public void stunnelConnectRunsTheGuardedSocksDaemonUntilDisconnect() throws Exception {
        service.onStartCommand(connect(ServiceKeys.MODE_STUNNEL, "fr.test")
                .putExtra(ServiceKeys.LOCAL_USERNAME, "sara").putExtra(ServiceKeys.LOCAL_PASSWORD, "secret"), 0, 1);

        // stunnel accepts on loopback port 8093 and connects to the server on 8388. The socks
        // config uses the same 8093 with the username and password from the intent.
        assertTrue(read("stunnel-vpn.conf").contains("accept = 127.0.0.1:8093\nconnect = fr.test:8388\n"));
        assertTrue(read("jsocks-vpn.conf").contains("\"port\": 8093,\n                \"user\": \"sara\",\n                \"pass\": \"secret\""));
        assertTrue(read("pdnsd-vpn.conf").contains(" server_port = 8053;\n"));
        assertTrue(logged("NativeSystem").contains("/libstunnel.so " + dataFile("stunnel-vpn.conf")));
        // libsoh.so is the phone's, so here the guard logs that it can't run it.
        Screens.waitFor(() -> logged("GuardedProcess").contains("unable to run JSocksNative"));
        assertTrue(logged("GuardedProcess").contains("unable to run JSocksNative"));

        // Disconnect needs only the event key and no server extras.
        service.onStartCommand(new Intent().putExtra(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT), 0, 2);

        // Disconnect kills pdnsd and stunnel with pkill -9 and ends by sending NOTCONNECTED with
        // an empty value.
        assertTrue(logged("NativeSystem").contains("pkill -9 pdnsd"));
        assertTrue(logged("NativeSystem").contains("pkill -9 stunnel"));
        assertEquals(ServiceKeys.EVENT_NOTCONNECTED + " ", events.get(events.size() - 1));
        assertFalse(service.isConnected());
    }

    /** The device's server socket: accept blocks until the socket is closed. */
    static class BlockingServerSocket extends LocalServerSocket {
        /**
         * accepting tells the test that the protector is blocked in accept, and closed is what
         * close() releases.
         */
        final CountDownLatch accepting = new CountDownLatch(1), closed = new CountDownLatch(1);

        BlockingServerSocket() throws IOException {
            // Wraps a new, unopened FileDescriptor; accept and close are overridden, so that
            // descriptor is not read or written here.
            super(new FileDescriptor());
        }

        @Override
        public LocalSocket accept() throws IOException {
            accepting.countDown();
            try {
                closed.await();
            } catch (InterruptedException ignored) {
            }
            // After close, accept throws the way a closed socket does, which is how the
            // protector's loop gets to end.
            throw new IOException("Socket closed");
        }

        @Override
        public void close() {
            // Only releases the blocked accept; nothing else is closed.
            closed.countDown();
        }
    }

    @Test
    public void disconnectStopsTheProtectorForGood() throws Exception {
        // Here the protector can't bind its socket, so it is handed one.
        ProxyVPNService.LocalProtector protector = service.new LocalProtector();
        BlockingServerSocket socket = new BlockingServerSocket();
        protector.mServerSocket = socket;
        // The service holds this protector, so the disconnect below acts on it.
        ReflectionHelpers.setField(service, "mSocketProtector", protector);
        protector.start();
        // Waiting here makes the disconnect arrive while the protector is blocked in accept.
        socket.accepting.await();

        service.onStartCommand(new Intent().putExtra(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT), 0, 1);
        // The 5-second bound makes a protector that keeps running fail the assertion instead of
        // hanging the test.
        protector.join(5000);

        assertFalse(protector.isAlive());
        // The field still refers to the same stopped protector, so disconnect didn't replace it
        // with a new one.
        assertSame(protector, ReflectionHelpers.getField(service, "mSocketProtector"));
    }

    @Test
    public void anInvalidServerAddressIsReportedAndStartsNothing() {
        // A host with a space and "!" must fail validation before anything is written or run.
        service.onStartCommand(connect(ServiceKeys.MODE_STUNNEL, "not a host!"), 0, 1);

        // Exactly two events, in this order, and no config file or logged command, so validation
        // happens before any setup.
        assertEquals(List.of(ServiceKeys.EVENT_NOTCONNECTED + " ", ServiceKeys.EVENT_ERROR + " Invalid server address"), events);
        assertFalse(dataFile("stunnel-vpn.conf").exists());
        assertEquals("", logged("NativeSystem"));
    }
}
