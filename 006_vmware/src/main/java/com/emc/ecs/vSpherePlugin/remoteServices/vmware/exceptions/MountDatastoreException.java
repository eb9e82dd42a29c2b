/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class MountDatastoreException extends Exception {

    public MountDatastoreException(String message) {
        super(message);
    }

    public MountDatastoreException(Exception innerException, String message) {
        super(message, innerException);
    }
}
