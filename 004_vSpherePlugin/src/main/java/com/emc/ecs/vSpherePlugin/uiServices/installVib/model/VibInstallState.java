/*
 * Four states a VIB installation can be in.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installVib.model;

public enum VibInstallState {
    Started,
    NotStarted,
    Finished,
    Failed,
}
