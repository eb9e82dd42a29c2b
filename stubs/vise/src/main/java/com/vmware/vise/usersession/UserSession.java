// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.usersession;

public class UserSession {
    public String userName;
    public ServerInfo[] serversInfo;
}
