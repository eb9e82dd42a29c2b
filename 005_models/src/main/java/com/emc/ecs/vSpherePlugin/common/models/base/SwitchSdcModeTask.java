/*
 * Pairs one SdcDetails with a step of the mode switch, the step's status and its error code. The
 * step kinds are listed in TaskType. The two-argument-plus-SDC constructor leaves errorCode null
 * until setErrorCode is called. toString prints the SDC through its own toString and the three
 * strings in quotes.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * One step of switching an SDC's mode. Type, status and error code are kept as the names of
 * TaskType, TaskStatus and ErrorCode constants, so the task is stored as plain strings.
 */
public class SwitchSdcModeTask {

    /**
     * Tasks hold these constants as strings. Turning one back with TaskType.valueOf needs the
     * exact constant name and throws IllegalArgumentException for any other string, so renaming a
     * constant breaks names already stored.
     */
    public enum TaskType {
        GetInitialDetails,
        GetSvmInformation,
        ConfigureVibAndCheckAdapter,
        DisableLunComparison,
        MapVolumesToNewSdcAndRescanAdapters,
        CheckNewPathForVolumes,
        SetVolumesPathToEsxSdc,
        RemoveVolumesFromEsxScsiInitiator,
        RemoveScsiInitiatorFromMdm,
        RemoveScsiTargetIpsOfSdcsFromEsx,
        ReplaceScsiTargetsToEsxesThatWillLoseCurrentSdc,
        MapOriginalSvmVolumesToNewSvms,
        UnmapVolumesFromSvm,
        UninstallOrDeleteSvm,
        RescanStorageAdaptersForEsxesAffected,
        RefreshGraphAfterRemovingSvm
    }

    private SdcDetails sdc;
    private String taskType;
    private String taskStatus;
    /**
     * This field is null after either constructor and is only set through setErrorCode.
     */
    private String errorCode;

    public SwitchSdcModeTask() {
    }

    public SwitchSdcModeTask(SdcDetails sdc, String taskType, String taskStatus) {
        this.sdc = sdc;
        this.taskType = taskType;
        this.taskStatus = taskStatus;
    }

    public SdcDetails getSdc() {
        return sdc;
    }

    public void setSdc(SdcDetails sdc) {
        this.sdc = sdc;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Null fields do not throw here: a null sdc prints as null, and a null string prints as
        // 'null'.
        return "SwitchSdcModeTask{" +
                "sdc=" + sdc +
                ", taskType='" + taskType + '\'' +
                ", taskStatus='" + taskStatus + '\'' +
                ", errorCode='" + errorCode + '\'' +
                '}';
    }
}
