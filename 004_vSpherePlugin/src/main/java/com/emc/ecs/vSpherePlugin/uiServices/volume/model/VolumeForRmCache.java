/*
 * Copies a Volume's id, name and cache flag in the constructor and leaves spUsesRmCache null. The
 * caller fills that from the volume's storage pool through setSpUsesRmCache, so until then it
 * reads as null rather than false.
 */
package com.emc.ecs.vSpherePlugin.uiServices.volume.model;

import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;

/**
 * A volume's RAM read cache setting, with whether its storage pool uses the cache at all.
 */
public class VolumeForRmCache {

    private Long id;
    private String name;
    private Boolean useRmCache;
    /**
     * The constructor never sets this field, so it stays null until setSpUsesRmCache runs;
     * toString then prints spUsesRmCache=null.
     */
    private Boolean spUsesRmCache;

    public VolumeForRmCache(Volume volume) {
        this.id = volume.getId();
        this.name = volume.getName();
        this.useRmCache = volume.getUseRmCache();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getUseRmCache() {
        return useRmCache;
    }

    public Boolean getSpUsesRmCache() {
        return spUsesRmCache;
    }

    public void setSpUsesRmCache(Boolean spUsesRmCache) {
        this.spUsesRmCache = spUsesRmCache;
    }

    @Override
    public String toString() {
        return "VolumeForRmCache{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", useRmCache=" + useRmCache +
                ", spUsesRmCache=" + spUsesRmCache +
                '}';
    }
}
