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

    /**
     * Any two instances are equal: a deployment has one such task, and its stored copy is found
     * this way when its status is updated.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof SetSystemNameTask;
    }

    @Override
    public String toString() {
        return String.format("General - %s: Set system name [%s]", this.getStatusString(), this.name);
    }
}
