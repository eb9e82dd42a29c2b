/*
 * Holds the display values for one SDS row of the removal table. The Sds reference is fixed, while
 * RemoveSdsPanel's setters overwrite capacity, used amount and device count as updates arrive. It
 * also carries a removed flag and an on-VMware flag.
 */
package com.emc.ecs.ui.commands.removesds;

import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.util.i18n.I18Ner;

public class SdsRowInfo {

    private final Sds sds;
    private long capacity;
    private long used;
    private int devices;
    /**
     * Starts false in the constructor, and only setRemoved changes it.
     */
    private boolean removed;
    /**
     * Boxed, so it can hold null. RemoveSdsPanel passes it to toggleWarning for the state cell.
     */
    private Boolean isOnVmware;
    private final I18Ner i18n;

    public SdsRowInfo(Sds sds, long capacity, long used, int devices, Boolean isOnVmware, I18Ner i18n) {
        this.sds = sds;
        this.capacity = capacity;
        this.used = used;
        this.devices = devices;
        this.removed = false;
        this.isOnVmware = isOnVmware;
        this.i18n = i18n;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public int getDevices() {
        return devices;
    }

    public void setDevices(int devices) {
        this.devices = devices;
    }

    public Sds getSds() {
        return sds;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public Boolean getOnVmware() {
        return isOnVmware;
    }

    public void setOnVmware(Boolean onVmware) {
        isOnVmware = onVmware;
    }
}
