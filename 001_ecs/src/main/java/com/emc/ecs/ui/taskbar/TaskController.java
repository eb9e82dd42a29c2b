package com.emc.ecs.ui.taskbar;

/**
 * An interface that is used as a session for the TasksAggregatorController / TaskbarController 
 * to control the different tasks on the task bar.
 *
 */
public interface TaskController {
	/**
	 * Closes the dialogs opened by this task.
	 */
	public void closeDialog();

	/**
	 * Show the task panel this task opens.
	 */
	public void showPanel();

	/**
	 * Get the name of the task.
	 */
	public String getTaskName();
	
	/**
	 * Get the group of the task, allows to group tasks in a category on the task bar.
	 */
	public TaskbarController.TaskbarGroups getGroup();
}
