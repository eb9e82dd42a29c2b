package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * Status of the entire SwitchSDC process.
 */
public enum SwitchSdcProcessStatus {
  /**
   * Declaration order sets ordinal() and compareTo, so reordering the constants changes both.
   */
  NotStarted, Running, Paused, Failed;
}
