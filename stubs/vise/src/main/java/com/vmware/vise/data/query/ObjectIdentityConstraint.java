// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class ObjectIdentityConstraint extends Constraint {
    public Object target;
}
