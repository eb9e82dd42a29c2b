/*
 * Holds one vSphere Task reference, fixed at construction and only readable afterwards.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

import com.vmware.vim25.mo.Task;

public class TaskWrapper {
	private final Task task;

	public Task getTask() {
		return task;
	}

	public TaskWrapper(Task task) {
		this.task = task;

	}

}
