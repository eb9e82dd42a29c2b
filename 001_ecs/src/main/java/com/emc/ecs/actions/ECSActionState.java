/*
 * Action lifecycle: Pending on creation, Running on execute, Completed when finished.
 */
package com.emc.ecs.actions;

public enum ECSActionState {
    Pending,
    Running,
    Completed
}
