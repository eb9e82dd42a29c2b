/*
 * Tracks what a rollback must undo after a deployment, and how far the undo has got. The
 * constructor takes the VM, datastore and iSCSI tasks, keeps only those that succeeded, and maps
 * each to NOT_STARTED. Callers then read the lists of items to undo, record each item's status as
 * they work, and poll the counts and isRollbackFinished for progress. Each of the three maps is
 * guarded by its own lock, so different threads can update them.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RollbackData {

    /**
     * These locks are static, so every RollbackData instance shares them. A thread holding one
     * map's lock does not block work on the other two maps.
     */
    private static final Object vmsMapLock = new Object();
    private static final Object dsMapLock = new Object();
    private static final Object iscsiMapLock = new Object();
    private Map<VmForRollback, TaskStatus> vmToPerformedMap;
    private Map<DsForRollback, TaskStatus> dsToPerformedMap;
	private Map<IscsiMapTask, TaskStatus> iscsiToPerformedMap;

    /**
     * Tasks with any status other than SUCCEEDED are dropped and never appear in the lists or
     * counts. A null list argument would fail at its loop.
     */
    public RollbackData(List<VmDeploymentTask> vmTasks, List<CreateDSTask> dsTasks, List<IscsiMapTask> iscsiTasks) {
    	synchronized (vmsMapLock) { 
    		this.vmToPerformedMap = new HashMap<>();
	        for (VmDeploymentTask task : vmTasks) {
	            // A VM task also needs a non-null, non-empty vmId; a succeeded task without one is
	            // skipped.
	            if (task.getStatus() == TaskStatus.SUCCEEDED && 
	            		task.getVmId() != null && !task.getVmId().isEmpty()) {
	                this.vmToPerformedMap.put(new VmForRollback(task.getVmId(), task.getHostname(), task.getName())
	                        , TaskStatus.NOT_STARTED);
	            }
	        }
    	}
    	synchronized (dsMapLock) { 
    		this.dsToPerformedMap = new HashMap<>();
	        for (CreateDSTask task : dsTasks) {
	            if (task.getStatus() == TaskStatus.SUCCEEDED) {
	                this.dsToPerformedMap.put(new DsForRollback(task.getHostname(), task.getDsName())
	                        , TaskStatus.NOT_STARTED);
	            }
	        }
    	}
    	synchronized (iscsiMapLock) { 
    		this.iscsiToPerformedMap = new HashMap<>();
	        for (IscsiMapTask task : iscsiTasks) {
	            if (task.getStatus() == TaskStatus.SUCCEEDED) {
	                // The key is a new IscsiMapTask built from the task, not the task itself.
	                // Later lookups and updates find it only through that class's equals and
	                // hashCode, and keys that compare equal collapse into one entry.
	                this.iscsiToPerformedMap.put(new IscsiMapTask(task), TaskStatus.NOT_STARTED);
	            }
	        }
    	}
    }

    /**
     * 
     * @return list of vms to delete 
     */
    public List<VmForRollback> getVmsForRollback() {
    	// Copies the keys into a new list while holding the lock, so callers can iterate it
    	// freely. The order follows the HashMap and is not defined.
    	List<VmForRollback> retList = new ArrayList<>();
    	synchronized (vmsMapLock) {
	    	for(VmForRollback vmData : this.vmToPerformedMap.keySet()) {
	            retList.add(vmData);
	        }
    	}
        return retList;
    }

    /**
     * 
     * @return list of data stores to delete and their corresponding Esx host
     */
    public List<DsForRollback> getDsForRollback() {
    	// Same snapshot approach as getVmsForRollback, under the datastore lock.
    	List<DsForRollback> retList = new ArrayList<>();
    	synchronized (dsMapLock) {
	    	for(DsForRollback dsData : this.dsToPerformedMap.keySet()) {
	            retList.add(dsData);
	        }
    	}
        return retList;
    }
    
    /**
     * 
     * @return list of iSCSI mapping to remove from Esx 
     */
    public List<IscsiMapTask> getIscsiForRollback() {
    	// Same snapshot approach, under the iSCSI lock.
    	List<IscsiMapTask> retList = new ArrayList<>();
    	synchronized (iscsiMapLock) {
	    	for(IscsiMapTask task : this.iscsiToPerformedMap.keySet()) {
	            retList.add(task);
	        }
    	}
        return retList;
    }
    
    
    /**
     * Records the rollback status of a vm
     * @param vm
     * @param status
     */
    public void updateVmRollbackState(VmForRollback vm, TaskStatus status) {
        synchronized (vmsMapLock) {
        	// put adds the vm if it was not tracked yet, which then raises getTotalTasksNum by
        	// one.
        	vmToPerformedMap.put(vm, status);
        }
    }

    /**
     * Records the rollback status of a data store
     * @param ds
     * @param status
     */
    public void updateDsRollbackState(DsForRollback ds, TaskStatus status) {
    	synchronized(dsMapLock) {
    		this.dsToPerformedMap.put(ds, status);
    	}
    }
    
    /**
     * Records the rollback status of an iSCSI mapping
     * @param task
     * @param status
     */
    public void updateIscsiRollbackState(IscsiMapTask task, TaskStatus status) {
    	synchronized(iscsiMapLock) {
    		this.iscsiToPerformedMap.put(task, status);
    	}
    }

    /**
     * @param vm
     * @return the rollback status of the vm, or null if it is not tracked
     */
    public TaskStatus isVmDeletionPerformed(VmForRollback vm) {
    	synchronized (vmsMapLock) {
    		return vmToPerformedMap.get(vm);
    	}
    }

    /**
     * @param ds
     * @return the rollback status of the data store, or null if it is not tracked
     */
    public TaskStatus isDsDeletionPerformed(DsForRollback ds) {
    	synchronized(dsMapLock) {
	    	return dsToPerformedMap.get(ds);
    	}
    }
    
    
    /**
     * Returns the recorded status, or null for a task whose key was never added.
     */
    public TaskStatus isIscsiDeletionPerformed(IscsiMapTask task) {
    	synchronized(iscsiMapLock) {
	    	return iscsiToPerformedMap.get(task);
    	}
    }
    
    /**
     * Each map's size is read under its own lock in turn, so during concurrent updates the sum is
     * not one atomic snapshot of all three maps. For example, 2 VMs, 1 datastore and no iSCSI
     * mappings give 3.
     */
    public int getTotalTasksNum() {
    	int retVal = 0;
    	synchronized(vmsMapLock) {
    		retVal += vmToPerformedMap.size();
    	}
    	synchronized(dsMapLock) {
    		retVal += dsToPerformedMap.size();
    	}
    	synchronized(iscsiMapLock) {
    		retVal += iscsiToPerformedMap.size();
    	} 
    	
    	return retVal;
    }
    
    /**
     * Counts only SUCCEEDED entries; entries with other statuses count toward the total but not
     * here. For example, with statuses SUCCEEDED, STARTED and NOT_STARTED, this returns 1 against
     * a total of 3.
     */
    public int getCompletedTasksNum() {
    	int retVal = 0;
    	synchronized(vmsMapLock) {
    		for(TaskStatus status : vmToPerformedMap.values()) {
    			if(status == TaskStatus.SUCCEEDED) {
    				retVal++;
    			}
    		}
    	}
    	synchronized(dsMapLock) {
    		for(TaskStatus status : dsToPerformedMap.values()) {
    			if(status == TaskStatus.SUCCEEDED) {
    				retVal++;
    			}
    		}
    	}
    	synchronized(iscsiMapLock) {
    		for(TaskStatus status : iscsiToPerformedMap.values()) {
    			if(status == TaskStatus.SUCCEEDED) {
    				retVal++;
    			}
    		}
    	}
    	return retVal;
    }

    
    /**
     * Returns false at the first STARTED or NOT_STARTED entry in any map. Every other status
     * counts as done, so this can return true while getCompletedTasksNum is below
     * getTotalTasksNum. With no tracked items it returns true at once.
     */
    public boolean isRollbackFinished() {
    	
    	synchronized (vmsMapLock) {
    		for(TaskStatus stat : vmToPerformedMap.values()) {
    			if(stat == TaskStatus.STARTED || stat == TaskStatus.NOT_STARTED) {
    				return false;
    			}
    		}
    	}
    	
    	synchronized (dsMapLock) {
    		for(TaskStatus stat : dsToPerformedMap.values()) {
    			if(stat == TaskStatus.STARTED || stat == TaskStatus.NOT_STARTED) {
    				return false;
    			}
    		}
    	}
    	
    	synchronized (iscsiMapLock) {
    		for(TaskStatus stat : iscsiToPerformedMap.values()) {
    			if(stat == TaskStatus.STARTED || stat == TaskStatus.NOT_STARTED) {
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }
    
}
