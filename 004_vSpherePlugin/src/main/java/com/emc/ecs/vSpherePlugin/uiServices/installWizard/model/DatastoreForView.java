/*
 * Presents a datastore's name, capacity, free space, read-only flag and local flag for display. An
 * instance is built either from explicit values or by copying from a DataStore through its
 * getters, and is then read and changed through plain accessors.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;

public class DatastoreForView {

   private String name;
   private long capacity;
   private long freeSpace;
   private boolean readOnly;
   private boolean isLocal;

   public DatastoreForView(String name, long capacity, long freeSpace, boolean readOnly, boolean isLocal) {
      this.name = name;
      this.capacity=capacity;
      this.freeSpace=freeSpace;
      this.readOnly=readOnly;
      this.isLocal=isLocal;
   }

    /**
     * Copies each value once at construction, so later changes to ds do not show here. A null ds
     * throws NullPointerException on the first getter call.
     */
    public DatastoreForView(DataStore ds) {
       this.name = ds.getName();
       this.capacity = ds.getCapacity();
       this.freeSpace = ds.getFreeSpace();
       this.readOnly = ds.isReadOnly();
       this.isLocal = ds.isLocal();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

   public long getCapacity() {
      return capacity;
   }

   public void setCapacity(long capacity) {
      this.capacity = capacity;
   }

   public long getFreeSpace() {
      return freeSpace;
   }

   public void setFreeSpace(long freeSpace) {
      this.freeSpace = freeSpace;
   }

   /**
    * Named getReadOnly and getIsLocal, so JavaBeans introspection exposes the properties readOnly
    * and isLocal.
    */
   public boolean getReadOnly() {
      return readOnly;
   }

   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }

   public boolean getIsLocal() {
      return isLocal;
   }

   public void setIsLocal(boolean isLocal) {
      this.isLocal = isLocal;
   }
}
