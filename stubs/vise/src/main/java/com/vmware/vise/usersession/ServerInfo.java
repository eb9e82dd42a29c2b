// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.usersession;

/** One vCenter of the session. */
public class ServerInfo {
    public String name;
    public String serviceUrl;
    public String sessionCookie;
}
