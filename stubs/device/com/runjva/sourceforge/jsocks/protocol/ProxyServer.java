package com.runjva.sourceforge.jsocks.protocol;

import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;

/**
 * Stand-in for the jsocks library, which no registry serves in this package; it only lets
 * ProxyVPNService.JSocks compile, and serves nothing.
 */
public class ProxyServer {
    public ProxyServer(IdentAuthenticator authenticator) {
    }

    public void setHttpProxy(String host, int port, String credentials) {
    }

    /**
     * Listens on nothing; jsocks serves SOCKS clients here.
     */
    public void start(int port) {
    }

    public void stop() {
    }
}
