/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class PowerOnVirtualMachineException extends Exception {
    public PowerOnVirtualMachineException(String message) {
        super(message);
    }

    public PowerOnVirtualMachineException(Exception innerException, String message) {
        // The wrapped exception becomes the cause and can be read back with getCause().
        super(message, innerException);
    }
}
