/*
 * Lists the states a deploy task can be in: a normal set, a rollback set, and UNDEFINED last. The
 * two isRollbackStatus methods test membership in the four ROLLBACK_ states.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public enum TaskStatus {
    NOT_STARTED,
    STARTED,
    SUCCEEDED,
    FAILED,
    WARNING,
    ROLLBACK_NOT_STARTED,
    ROLLBACK_STARTED,
    ROLLBACK_SUCCEEDED,
    ROLLBACK_FAILED,
    UNDEFINED;

    /**
     * Matches against each constant's toString, which for an enum without an override is its name.
     * The check is therefore case-sensitive, so "rollback_failed" gives false, and a null argument
     * throws NullPointerException.
     */
    public static boolean isRollbackStatus(String statusAsString){
        return statusAsString.equals(TaskStatus.ROLLBACK_NOT_STARTED.toString()) ||
                statusAsString.equals(TaskStatus.ROLLBACK_STARTED.toString()) ||
                statusAsString.equals(TaskStatus.ROLLBACK_SUCCEEDED.toString()) ||
                statusAsString.equals(TaskStatus.ROLLBACK_FAILED.toString());
    }

    /**
     * Compares by identity, so a null argument simply returns false.
     */
    public static boolean isRollbackStatus(TaskStatus status) {
        return status == TaskStatus.ROLLBACK_NOT_STARTED ||
                status == TaskStatus.ROLLBACK_STARTED ||
                status == TaskStatus.ROLLBACK_SUCCEEDED ||
                status == TaskStatus.ROLLBACK_FAILED;
    }
}
