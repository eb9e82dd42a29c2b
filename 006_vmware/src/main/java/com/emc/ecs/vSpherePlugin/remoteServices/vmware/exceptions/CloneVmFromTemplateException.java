/*
 * Checked exception that carries an optional message and, through the last constructor, the
 * exception that caused it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class CloneVmFromTemplateException extends Exception {

    /**
     * With no arguments, both the message and the cause stay null.
     */
    public CloneVmFromTemplateException() {

    }

    public CloneVmFromTemplateException(String message) {
        super(message);
    }

    public CloneVmFromTemplateException(Exception innerException, String message) {
        super(message, innerException);
    }
}
