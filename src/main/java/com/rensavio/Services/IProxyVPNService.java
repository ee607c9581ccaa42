/*
 * Implemented by MainActivity, which receives these calls after registering with the bound
 * service.
 */
package com.rensavio.Services;

/**
 * What ProxyVPNService reports to the screen that registered itself: a value and one of the
 * ServiceKeys events.
 */
public interface IProxyVPNService {
    void onProxyVPNServiceMessage(String value, String event);
}
