package com.runjva.sourceforge.jsocks.server;

import com.runjva.sourceforge.jsocks.protocol.InetRange;

import java.util.Hashtable;

/**
 * Stand-in for the jsocks library, which no registry serves in this package; it only lets
 * ProxyVPNService.JSocks compile.
 */
public class IdentAuthenticator {
    /**
     * Ignores both, unlike jsocks, which registers them.
     */
    public void add(InetRange range, Hashtable users) {
    }
}
