// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.query;

import com.vmware.vise.data.ResourceSpec;

public class QuerySpec {
    public String name;
    public ResourceSpec resourceSpec;
    public ResultSpec resultSpec;
}
