package com.emc.ecs.ui.taskbar;

import com.emc.ecs.ui.module.PanelFactory;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the tasks on the task bar. Grouping and removing tasks by category.
 *
 */
public class TaskbarController {

	/**
	 * The groups of tasks, allows to group together similar tasks and show them in one panel.
	 */
	public enum TaskbarGroups {
		PROPERTIES,
		COMMANDS
	}

	/**
	 * Task Counter that includes the number of tasks in the group and the panel of the group.
	 */
	private class TasksCounter {
		/**
		 * Starts at 1 because a TasksCounter is only created when the first task of its group is
		 * added.
		 */
		public Integer counter = new Integer(1);
		public TasksAggregatorPanel panel;

		public TasksCounter(TasksAggregatorPanel panel) {
			this.panel = panel;
		}

	}
	
	private	final HashSet<TaskController> taskControllers = Sets.newHashSet();
	private final TaskbarPanel panel;
	private final I18Ner i18n;
	private final PanelFactory factory;

	private final HashMap<TaskbarGroups, TasksCounter> tasksPerGroup;

	private static final Logger log = LoggerFactory.getLogger(TaskbarController.class);
	
	@Inject
	public TaskbarController(I18Ner i18n, TaskbarPanel panel, PanelFactory factory) {
		this.panel = panel;
		this.factory = factory;
		this.i18n = i18n;
		this.tasksPerGroup = new HashMap<TaskbarGroups, TasksCounter>();
	}

	/**
	 * Only tasks added earlier are renamed. The call relies on the task's group still having an
	 * entry in tasksPerGroup.
	 */
	public synchronized void renameTask(TaskController taskController, String title) {
		if (taskControllers.contains(taskController)) {
			tasksPerGroup.get(taskController.getGroup()).panel.getController().renameTask(taskController, title);
		}
	}
	
	/**
	 * Add the task to the task bar.
	 * If the group the task needs to be added to doesn't exist, create it.
	 * If the group exists, add the task to the list.
	 * @param group The group to add the task to.
	 * @param task The task to add.
	 */
	public synchronized void addTask(TaskbarGroups group, TaskController task) {
		// A task that is already registered is skipped, so each task raises its group counter only
		// once. Adding it to the set again below changes nothing.
		if (!taskControllers.contains(task)) {
			if (tasksPerGroup.containsKey(group)) {
				// group exists, only update the counter
				tasksPerGroup.get(group).counter  = new Integer(tasksPerGroup.get(group).counter + 1);
			}
			else{
				// need to create the new group
				TasksAggregatorPanel p = factory.createTasksAggregatorPanel();
				// The enum constant's name is used as the i18n key for the group title.
				p.setName(i18n.x(group.name()));
				panel.addTasksAggregator(p);
				tasksPerGroup.put(group , new TasksCounter(p));
			}
			// add task to list
			tasksPerGroup.get(group).panel.getController().addTask(task);
		}

		taskControllers.add(task);
	}

	/**
	 * Find and remove a task from the task bar. 
	 * If the task is the last one in the group, remove the group from the task bar.
	 * @param group The group the task is in.
	 * @param task The task to remove.
	 */
	public synchronized void removeTask(TaskbarGroups group, TaskController task) {
		// Unknown tasks are ignored, so removing the same task twice lowers the counter only once.
		if (taskControllers.contains(task)) {
			if (tasksPerGroup.containsKey(group)) {
				tasksPerGroup.get(group).panel.getController().removeTask(task);
				tasksPerGroup.get(group).counter = new Integer(tasksPerGroup.get(group).counter - 1);
				// When the last task leaves, the group panel is taken off the bar and its entry is
				// dropped. The next addTask for that group builds a new panel.
				if (tasksPerGroup.get(group).counter < 1) {
					panel.removeTasksAggregator(tasksPerGroup.get(group).panel);
					tasksPerGroup.remove(group);
				}
			}
			else {
				log.warn("Can't remove a panel from a group that doesn't exist {}", group);
			}
			// The task is forgotten even if its group entry was missing.
			taskControllers.remove(task);
		}
	}
}
