package com.emc.ecs.ui.taskbar;

import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.UIUtil;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A controller that controls a tasks aggregator panel (each panel is a group or a category in the task bar) and its dialog.
 *
 * @param <T> A task controller class
 */
public class TasksAggregatorController<T extends TaskController> {
	/**
	 * The task objects that need to be kept track of when removing
	 */
	private class TaskObjects {
		public JPanel panel;
		public T controller; 

		public TaskObjects(T ownerController, JPanel panel) {
			this.controller = ownerController;
			this.panel = panel;
		}
	}

	private final MouseAdapter mouseListener;
	// The popup Dialog
	private TasksListDialog tasksListDialog;
	private final HashMap<T, TaskObjects> tasksList;
	private final ScheduledExecutorService executor;
	private TasksAggregatorPanel panel;
	private final TaskbarController taskbarController;
	private final ECSWindowManager manager;
	private final I18Ner i18n;
	
	private static final Logger log = LoggerFactory
            .getLogger(TasksAggregatorController.class);
	
	/**
	 * The popup state is tracked here rather than read from the dialog. Every show and dismiss
	 * path has to keep it in step.
	 */
	private boolean dialogVisible = false;
	
	/**
	 * MouseListener Class that handles mouse events on the task bar.
	 */
	private class MouseListener extends MouseAdapter {
		@Override
		public void mouseExited(MouseEvent e) {
			super.mouseExited(e);
			Rectangle inner = new Rectangle();
			Rectangle taskBarPanelBounds = tasksListDialog.getBounds();
			Point location;
			
			try {
				// This throws IllegalComponentStateException when the dialog is not showing on
				// screen. The popup is then dismissed without any hit test.
				location = tasksListDialog.getLocationOnScreen();
			}
			catch (IllegalComponentStateException ex) {
				// The dialog is not visible because the main window isn't visible (task bar isn't visible)
				UIUtil.dismissPopup(tasksListDialog);
				dialogVisible = false;
				return;
			}
			
			// The hit area is the dialog's rectangle stretched downward by the panel height less 5
			// pixels, so a 28-pixel panel adds 23 pixels. Moving from the dialog onto the group
			// panel then does not close the popup.
			int heightOffset =  panel.getHeight() - 5;
			inner.setBounds(location.x, location.y, taskBarPanelBounds.width, taskBarPanelBounds.height + heightOffset);
			if (dialogVisible && !inner.contains(e.getLocationOnScreen())) {
				UIUtil.dismissPopup(tasksListDialog);
				dialogVisible = false;
			}
		}

		public void mouseEntered(MouseEvent e) {
			super.mouseEntered(e);
			// Hovering opens the popup only when the group has tasks and the popup is not already
			// shown.
			if (!tasksList.isEmpty() && !dialogVisible) {
				updateDialogLocation();
				dialogVisible = true;
			}
		}
		
		private void click() {
			if (!tasksList.isEmpty()) {
				if (!dialogVisible) {
					updateDialogLocation();
				}
				else {
					UIUtil.dismissPopup(tasksListDialog);	
				}
				dialogVisible = !dialogVisible;
			}
		}
	};

	@Inject
	public TasksAggregatorController(ScheduledExecutorService executor, TasksListDialog
			dialog, TaskbarController taskbarController, ECSWindowManager manager, I18Ner i18n) {
		this.executor = executor;
		this.tasksListDialog = dialog;
		this.taskbarController = taskbarController;
		this.manager = manager;
		this.i18n = i18n;
		// The minimum width matches the taskbar panel width of 175. Height is left free so the
		// list can grow with its tasks.
		tasksListDialog.setMinimumSize(new Dimension(TaskbarPanel.PANEL_WIDTH, 0));

		tasksList = new HashMap<T, TaskObjects>();
		mouseListener = new MouseListener();
		tasksListDialog.addMouseListener(mouseListener);
		
		// The dialog calls back into this controller for per-task close and height updates. It
		// must be set before the first addTask.
		tasksListDialog.setController(this);
	}

	/**
	 * Update the Location of the dialog according to the location of the panel on the Task bar.
	 */
	protected void updateDialogLocation() {
		// The popup is dismissed first and shown again on a later event-dispatch turn, so it is
		// placed against the panel's current position. This needs setPanel to have been called.
		UIUtil.dismissPopup(tasksListDialog);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    UIUtil.showPopupFor(tasksListDialog, panel, true, 0, -1);
			}
		});
	}
	
	/**
	 * Check if the dialog is visible and update the location of the dialog according to the location of the panel on the Task bar.
	 */
	protected void updateDialogLocationIfVisible() {
		// Does nothing while hidden, so a layout change never pops the list open.
		if (dialogVisible) {
			UIUtil.dismissPopup(tasksListDialog);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    UIUtil.showPopupFor(tasksListDialog, panel, true, 0, -1);
				}
			});
		}
	}
	
	/**
	 * Close button was pressed on the task bar and all the task controllers need to be closed.
	 */
	public void closePressed() {
		 manager.showConfirmDialog(i18n.x("close-commands-confirm"), new ECSWindowManager.IConfirmCaller(){
			public void refuse() {}

			public void confirm() {
				// close dialog has a listener that removes it from the dialog, so we are copying the set in order not to delete the current objects
				Set<T> objectsToRemove = Sets.newHashSet();
				for (TaskObjects to : tasksList.values()) {
					objectsToRemove.add(to.controller);
				}
				for (T c : objectsToRemove) {
					// Removing through the taskbar controller keeps the group counter in step, and
					// the group panel goes away with the last task.
					taskbarController.removeTask(c.getGroup(),c);
					c.closeDialog();
				}
			}
		 });
	}
	
	public MouseAdapter getMouseListener() {
		return mouseListener;
	}
	
	/**
	 * Add a new task panel to the dialog.
	 * @param newTask The new task controller that is being added.
	 */
	public void addTask(T newTask) {
		JPanel taskPanel = tasksListDialog.addTask(newTask);
		tasksList.put(newTask, new TaskObjects(newTask, taskPanel));
	}
	
	/**
	 * Remove the task panel from the dialog.
	 * @param oldTask The task that needs to be removed from the task bar.
	 */
	public void removeTask(T oldTask) {
		// Unknown tasks are ignored. The cursor is still reset whenever the list ends up empty.
		if (tasksList.containsKey(oldTask)) {
			tasksListDialog.removeTask(tasksList.get(oldTask).panel);
			tasksList.remove(oldTask);
		}
		if (tasksList.isEmpty()) {
			panel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Called from a task row's close button. Tasks not in the map are ignored.
	 */
	public void closePressed(T closeTaskController) {
		if (tasksList.containsKey(closeTaskController)) {
			tasksList.get(closeTaskController).controller.closeDialog();
			tasksList.remove(closeTaskController);
		}
		
	}
	
	/**
	 * Must be set before any popup positioning or removeTask, because both use the panel.
	 * TasksAggregatorPanel's constructor does this.
	 */
	public void setPanel(TasksAggregatorPanel panel) {
		this.panel = panel;
	}
	
	public void renameTask(TaskController taskController, String name) {
		tasksListDialog.renameTask(taskController, name);
	}
}
