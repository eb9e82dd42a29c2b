/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class UnmountDatastoreException extends Exception {
    public UnmountDatastoreException(String message) {
        super(message);
    }

    public UnmountDatastoreException(Exception innerException, String message) {
        super(message, innerException);
    }
}
