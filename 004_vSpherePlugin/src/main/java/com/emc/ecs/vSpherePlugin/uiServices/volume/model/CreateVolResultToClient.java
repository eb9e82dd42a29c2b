/*
 * Collects three lists of messages, one each for volume creation, mapping and rescan, and reports
 * whether any of them holds an entry.
 */
package com.emc.ecs.vSpherePlugin.uiServices.volume.model;

import java.util.List;

public class CreateVolResultToClient {

    private List<String> createVolResult;
    private List<String> mappingResult;
    private List<String> rescanResult;

    /**
     * True when any list is non-empty; for example, empty create and rescan lists with one mapping
     * message give true. All three lists must be set first.
     */
    public boolean hasErrors() {
        return createVolResult.size() > 0 || mappingResult.size() > 0 || rescanResult.size() > 0;
    }


    public List<String> getCreateVolResult() {
        return createVolResult;
    }

    public void setCreateVolResult(List<String> createVolResult) {
        this.createVolResult = createVolResult;
    }

    public List<String> getMappingResult() {
        return mappingResult;
    }

    public void setMappingResult(List<String> mappingResult) {
        this.mappingResult = mappingResult;
    }

    public List<String> getRescanResult() {
        return rescanResult;
    }

    public void setRescanResult(List<String> rescanResult) {
        this.rescanResult = rescanResult;
    }


}
