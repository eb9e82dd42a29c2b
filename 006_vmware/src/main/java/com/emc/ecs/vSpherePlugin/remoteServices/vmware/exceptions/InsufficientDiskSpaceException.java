/*
 * Checked exception with only the implicit constructor, so message and cause are null.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions;

public class InsufficientDiskSpaceException extends Exception {

}
