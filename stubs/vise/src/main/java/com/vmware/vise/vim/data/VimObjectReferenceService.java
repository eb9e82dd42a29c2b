// Stands in for the vSphere Web Client SDK (not served): only the members the plug-in uses.
package com.vmware.vise.vim.data;

public interface VimObjectReferenceService {
    String getResourceObjectType(Object ref);
}
