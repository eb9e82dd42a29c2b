/*
 * Holds the plan for switching SDC mode, mapping each SDC key to an ordered list of
 * SwitchSdcModeTask steps. Beside that map it keeps a general task list, a status string, the ESX
 * hosts for which LUN comparison is disabled, a switch-mode flag and two VIB file names. Callers
 * fill it through setters, and the copying constructor builds a config whose per-SDC task lists
 * can be changed without touching the source's lists.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SwitchSdcDeploymentConfig {

  /**
   * Keyed by SDC, and the copying constructor names the key svmIp; each value is that SDC's task
   * list, in order.
   */
  private Map<String, List<SwitchSdcModeTask>> sdcToTasksMap;
  private List<SwitchSdcModeTask> generalPreEsxTasks;
  private String status;

  private List<String> esxesToDisableLunComparison;
  private boolean switchMode;

  private String vib55File;
  private String vib60File;

  public List<String> getEsxesToDisableLunComparison() {
    return esxesToDisableLunComparison;
  }

  public void setEsxesToDisableLunComparison(List<String> esxesToDisableLunComparison) {
    this.esxesToDisableLunComparison = esxesToDisableLunComparison;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getVib55File() {
    return vib55File;
  }

  public void setVib55File(String vib55File) {
    this.vib55File = vib55File;
  }

  public String getVib60File() {
    return vib60File;
  }

  public void setVib60File(String vib60File) {
    this.vib60File = vib60File;
  }

  public Map<String, List<SwitchSdcModeTask>> getSdcToTasksMap() {
    return sdcToTasksMap;
  }

  public List<SwitchSdcModeTask> getGeneralPreEsxTasks() {
    return generalPreEsxTasks;
  }

  public void setSdcToTasksMap(Map<String, List<SwitchSdcModeTask>> sdcToTasksMap) {
    this.sdcToTasksMap = sdcToTasksMap;
  }

  public void setGeneralPreEsxTasks(List<SwitchSdcModeTask> generalPreEsxTasks) {
    this.generalPreEsxTasks = generalPreEsxTasks;
  }

  public SwitchSdcDeploymentConfig() {

  }

  /**
   * Copies both VIB file names and shares the LUN-comparison list by reference. Each task list is
   * copied into a new LinkedList, so removing a task here leaves the source's list intact, though
   * the task objects themselves are shared. If the source map is null, this map stays empty rather
   * than null. generalPreEsxTasks, status and switchMode are not copied and keep their defaults.
   */
  public SwitchSdcDeploymentConfig(SwitchSdcDeploymentConfig switchSdcDeploymentConfig) {
    this.vib55File = switchSdcDeploymentConfig.getVib55File();
    this.vib60File = switchSdcDeploymentConfig.getVib60File();
    this.sdcToTasksMap = new HashMap<String, List<SwitchSdcModeTask>>();
    this.esxesToDisableLunComparison = switchSdcDeploymentConfig.getEsxesToDisableLunComparison();
    if (switchSdcDeploymentConfig != null && switchSdcDeploymentConfig.getSdcToTasksMap() != null) {
      // Each SDC gets its own copy of the task list
      for (Map.Entry<String, List<SwitchSdcModeTask>> entry : switchSdcDeploymentConfig.getSdcToTasksMap()
          .entrySet()) {
        String svmIp = entry.getKey();
        List<SwitchSdcModeTask> taskList = entry.getValue();
        this.sdcToTasksMap.put(svmIp, new LinkedList<SwitchSdcModeTask>(taskList));
      }
    }

  }

  @Override
  public String toString() {
    return "SwitchSdcDeploymentConfig{" +
        "sdcToTasksMap=" + sdcToTasksMap +
        ", generalPreEsxTasks=" + generalPreEsxTasks +
        ", status='" + status + '\'' +
        ", esxesToDisableLunComparison=" + esxesToDisableLunComparison +
        '}';
  }

  public void setSwitchMode(boolean b) {
    this.switchMode = b;
  }

  public boolean getSwitchMode() {
    return this.switchMode;
  }
}
