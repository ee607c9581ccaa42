package com.runjva.sourceforge.jsocks.protocol;

/**
 * Stand-in for the jsocks library, which no registry serves in this package; it only lets
 * ProxyVPNService.JSocks compile.
 */
public class InetRange {
    /**
     * Ignores the host, unlike jsocks, which adds it to the range.
     */
    public void add(String host) {
    }
}
