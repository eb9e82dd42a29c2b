/*
 * Checked exception built only from a message string; it has no constructor that takes a cause.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class NotEnoughMemoryForVmException extends Exception {
    public NotEnoughMemoryForVmException(String errorMsg) {
        super(errorMsg);
    }
}
