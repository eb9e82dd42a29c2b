// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The object types a data adapter answers for, e.g. "ecs:Client". */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface type {
    String value();
}
