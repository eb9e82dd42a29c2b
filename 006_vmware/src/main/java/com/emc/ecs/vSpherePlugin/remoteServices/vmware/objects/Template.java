/*
 * Mutable holder for a VM template's id, name, datacenter name, connection state and annotation.
 * All five are Strings, set by one constructor and changeable through setters.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

/**
 * Holds one VM template; id is its managed object id.
 */
public class Template {

    /**
     * The clone call selects its source template by this id, not by name; VMwareServiceTest passes
     * getId() to cloneVmFromTemplate.
     */
    private String id;
    private String name;
    /**
     * This is the datacenter's name, for example "DC0" for the template in the test model.
     */
    private String datacenter;
    private String connectionState;
    private String annotation;

    /**
     * The five arguments are all Strings, so swapping two of them still compiles; the order is id,
     * name, datacenter, connection state, annotation.
     */
    public Template(String id, String name, String datacenter, String connectionState, String annotation) {
        this.id = id;
        this.name = name;
        this.datacenter = datacenter;
        this.connectionState = connectionState;
        this.annotation = annotation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(String datacenter) {
        this.datacenter = datacenter;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }
}
