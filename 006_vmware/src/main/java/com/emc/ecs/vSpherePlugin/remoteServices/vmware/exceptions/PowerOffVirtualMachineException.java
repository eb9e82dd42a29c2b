/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class PowerOffVirtualMachineException extends Exception {

    public PowerOffVirtualMachineException(String message) {
        super(message);
    }

    public PowerOffVirtualMachineException(Exception innerException, String message) {
        // The wrapped exception becomes the cause and can be read back with getCause().
        super(message, innerException);
    }
}
