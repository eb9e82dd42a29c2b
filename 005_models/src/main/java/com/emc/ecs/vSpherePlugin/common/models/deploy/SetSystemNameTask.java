package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class SetSystemNameTask extends DeployTask {
    private String name;

    public SetSystemNameTask() {
    }

    public SetSystemNameTask(TaskStatus status, String name) {
        this.status = status;
        this.name = name;
    }

    public SetSystemNameTask(SetSystemNameTask setSystemNameTask) {
        super(setSystemNameTask);
        this.name = setSystemNameTask.name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return String.format("General - %s: Set system name [%s]", this.getStatusString(), this.name);
    }
}
