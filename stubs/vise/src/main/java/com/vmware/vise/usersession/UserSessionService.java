// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.usersession;

public interface UserSessionService {
    UserSession getUserSession();
}
