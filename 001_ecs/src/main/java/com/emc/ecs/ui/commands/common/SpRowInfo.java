/*
 * Mutable row model that pairs a StoragePool with two figures each for capacity and free space,
 * the current and the expected values. Only the expected pair can also be reduced relative to
 * itself, through the decrease methods. The i18n reference is stored but not read by any code
 * here.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.util.i18n.I18Ner;

public class SpRowInfo {

    private final StoragePool storagePool;

    /**
     * Set only by the constructor or the setters; the decrease methods change only expCapacity and
     * expFree.
     */
    private long capacity;

    private long free;

    private long expCapacity;

    private long expFree;

    private final I18Ner i18n;

    public SpRowInfo(StoragePool storagePool, long capacity, long free, long expCapacity, long expFree, I18Ner i18n) {
        this.storagePool = storagePool;
        this.capacity = capacity;
        this.free = free;
        this.expCapacity = expCapacity;
        this.expFree = expFree;
        this.i18n = i18n;
    }

    public StoragePool getStoragePool() {
        return storagePool;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }

    public long getExpCapacity() {
        return expCapacity;
    }

    public void setExpCapacity(long expCapacity) {
        this.expCapacity = expCapacity;
    }

    /**
     * Decrease the expected free capacity of the SP
     *
     * @param decreaseBy the size to decrease
     */
    public void decreaseExpFreeCapacity(long decreaseBy) {
        // Plain subtraction with no lower bound. expFree of 100 reduced by 150 gives -50, and a
        // negative argument raises it.
        expFree -= decreaseBy;
    }

    /**
     * Decrease the expected capacity of the SP
     *
     * @param decreaseBy the size to decrease
     */
    public void decreaseExpCapacity(long decreaseBy) {
        expCapacity -= decreaseBy;
    }

    public long getExpFree() {
        return expFree;
    }

    public void setExpFree(long expFree) {
        this.expFree = expFree;
    }
}
