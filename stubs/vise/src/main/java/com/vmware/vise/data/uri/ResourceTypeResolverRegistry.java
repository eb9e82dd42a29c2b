// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.data.uri;

public interface ResourceTypeResolverRegistry {
    void registerSchemeResolver(String scheme, ResourceTypeResolver resolver);
}
