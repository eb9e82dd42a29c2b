// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.uri;

import java.net.URI;

public interface ResourceTypeResolver {
    String getResourceType(URI uri);
}
