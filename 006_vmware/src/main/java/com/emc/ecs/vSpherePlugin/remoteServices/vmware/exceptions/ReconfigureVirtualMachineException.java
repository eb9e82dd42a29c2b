/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class ReconfigureVirtualMachineException extends Exception {

    public ReconfigureVirtualMachineException(String message) {
        super(message);
    }

    public ReconfigureVirtualMachineException(Exception innerException, String message) {
        // The wrapped exception becomes the cause and can be read back with getCause().
        super(message, innerException);
    }
}
