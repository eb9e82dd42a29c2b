// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

public class OrderingPropertySpec extends PropertySpec {
    // read by reflection and compared as text; "ASCENDING" or "DESCENDING"
    public String orderingType = "ASCENDING";
}
