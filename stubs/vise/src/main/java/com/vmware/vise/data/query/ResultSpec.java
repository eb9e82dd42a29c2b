// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.query;

public class ResultSpec {
    public Integer offset;
    public Integer maxResultCount;
    public OrderingCriteria order;
}
