/*
 * Describes a deploy step that hot-adds memory, in megabytes, to one host identified by hostname
 * and IP; every constructor marks it critical.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class HotAddMemoryTask extends DeployTask {
    private String ip;
    /**
     * Boxed, so it is null when the task is built through the no-arg constructor and never set.
     */
    private Integer memoryInMb;


    public HotAddMemoryTask(TaskStatus status, String hostname, String ip, Integer memoryInMb) {
        this.hostname = hostname;
        this.ip = ip;
        this.memoryInMb = memoryInMb;
        this.status = status;
        this.criticalTask = true;
    }

    /**
     * Copies hostname, ip, memory size, status and error fields. criticalTask is set to true, not
     * copied.
     */
    public HotAddMemoryTask(HotAddMemoryTask hotAddMemoryTask) {
        super(hotAddMemoryTask);
        this.hostname = hotAddMemoryTask.hostname;
        this.ip = hotAddMemoryTask.ip;
        this.memoryInMb = hotAddMemoryTask.memoryInMb;
        this.status = hotAddMemoryTask.status;
        this.criticalTask = true;
    }

    public HotAddMemoryTask() {
        this.criticalTask = true;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getMemoryInMb() {
        return memoryInMb;
    }

    public void setMemoryInMb(Integer memoryInMb) {
        this.memoryInMb = memoryInMb;
    }


    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        if(!(obj instanceof HotAddMemoryTask)) {
            return false;
        }

        HotAddMemoryTask otherObj = (HotAddMemoryTask) obj;
        // Equality uses only hostname and ip, so two tasks for the same host with different memory
        // sizes or statuses are equal. Both fields must be non-null on this object, or the call
        // throws NullPointerException.
        return this.hostname.equals(otherObj.hostname) && this.ip.equals(otherObj.ip);
    }
}
