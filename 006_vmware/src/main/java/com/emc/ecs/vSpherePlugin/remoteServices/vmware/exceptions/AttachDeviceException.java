/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class AttachDeviceException extends Exception {

    public AttachDeviceException(String message) {
        super(message);
    }

    public AttachDeviceException(Exception innerException, String message) {
        // The cause goes to Exception's message-and-cause constructor, so it shows in getCause()
        // and in printed stack traces.
        super(message, innerException);
    }
}
