package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

/**
 * Auxiliary exception created if a task ends up in an error state
 */
public class TaskException extends Exception {

    public TaskException(String message) {
        super(message);
    }

    /**
     * Cause first, then message, unlike the standard (String, Throwable) order.
     */
    public TaskException(Exception innerException, String message) {
        super(message, innerException);
    }

}
