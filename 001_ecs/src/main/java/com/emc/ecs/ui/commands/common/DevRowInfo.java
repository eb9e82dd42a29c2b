/*
 * Mutable table row record that pairs an SDS with one device. The SDS and device are fixed at
 * construction. Capacity, used amount, the removed flag and the VMware flag can change later
 * through setters.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.util.i18n.I18Ner;

public class DevRowInfo {
    private final Sds sds;
    private final Device device;
    private long capacity;
    private long used;
    private boolean removed;
    private boolean isOnVmware;
    private final I18Ner i18n;


    public DevRowInfo(Sds sds, Device device, long capacity, long used, boolean isOnVmware, I18Ner i18n) {
        this.sds = sds;
        this.capacity = capacity;
        this.used = used;
        this.device = device;
        this.isOnVmware = isOnVmware;
        // Every row starts as not removed, whatever the caller passes.
        removed = false;
        this.i18n = i18n;
    }

    public boolean isOnVmware() {
        return isOnVmware;
    }

    public void setOnVmware(boolean onVmware) {
        isOnVmware = onVmware;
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

    public Device getDevice() {
        return device;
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
}
