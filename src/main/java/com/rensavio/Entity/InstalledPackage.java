/*
 * One installed app as listed on the per-app screen: its label, package name and per-app flag.
 */
package com.rensavio.Entity;

public class InstalledPackage {
    public String appname;
    public String packageName;
    // Checked apps go through the VPN.
    public boolean checked;
}
