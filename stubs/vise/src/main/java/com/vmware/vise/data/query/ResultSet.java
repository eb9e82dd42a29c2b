// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.query;

public class ResultSet {
    public ResultItem[] items;
    public int totalMatchedObjectCount;
    public String queryName;
}
