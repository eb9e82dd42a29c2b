// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.query;

public class RequestSpec {
    public QuerySpec[] querySpec;
}
