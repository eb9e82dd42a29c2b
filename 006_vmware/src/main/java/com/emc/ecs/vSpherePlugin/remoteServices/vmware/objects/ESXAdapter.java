/*
 * Mutable holder for one host bus adapter's model, device name and driver. All three are set by
 * the single constructor and can be changed through setters.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

/**
 * Holds one host bus adapter of a host.
 */
public class ESXAdapter {

    private String model;
    private String device;
    private String driver;

    /**
     * Arguments go in the order model, device, driver. All three are Strings, so swapping two of
     * them still compiles and silently stores the wrong values.
     */
    public ESXAdapter(String model, String device, String driver) {
        this.model = model;
        this.device = device;
        this.driver = driver;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }
}
