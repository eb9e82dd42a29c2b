/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class DetachDeviceException extends Exception {

    public DetachDeviceException(String message) {
        super(message);
    }

    public DetachDeviceException(Exception innerException, String message) {
        super(message, innerException);
    }
}
