package com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model;

/**
 * Progress of a running add-devices command in percent, taken from the tasks' own progress or,
 * when that cannot be read, from the share of finished tasks.
 */
public class AddSdsDevicesCmdStatus {

    private int percentFinished;

    public AddSdsDevicesCmdStatus(int percentFinished) {
        this.percentFinished = percentFinished;
    }

    public AddSdsDevicesCmdStatus(int totalTasks, int completedTasks) {
        this(totalTasks == 0 ? 0 : completedTasks * 100 / totalTasks);
    }

    public int getPercentFinished() {
        return percentFinished;
    }

    @Override
    public String toString() {
        return "AddSdsDevicesCmdStatus{percentFinished=" + percentFinished + '}';
    }
}
