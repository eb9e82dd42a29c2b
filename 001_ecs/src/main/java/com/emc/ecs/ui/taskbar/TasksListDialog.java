package com.emc.ecs.ui.taskbar;

import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TasksListDialog extends JPanel {
	private final I18Ner i18n;
	/**
	 * Number of task rows currently shown. It drives the list height and never drops below zero.
	 */
	private int numberOfTasks = 0;
	private TasksAggregatorController controller;
	private HashMap<TaskController, JLabel> taskToTitleLabelMap = Maps.newHashMap();

	@Inject
	public TasksListDialog(I18Ner i18n) {
		// Minimum width is 178, the taskbar panel width of 175 plus 3.
		super(new MigLayout("c, wmin " + (TaskbarPanel.PANEL_WIDTH + 3), "0![]2!","4![]0!"));
		this.i18n = i18n;

		setOpaque(false);
		setBorder(new RoundedBorder(i18n.getColor("taskbar-background"), 1, 4, 0, i18n.getColor("taskbar-background")));
	}
	
	/**
	 * Set the Mouse Listener that will be used for registering the mouse events.
	 */
	public void setMouseListener(MouseAdapter mouseListener) {
		addMouseMotionListener(mouseListener);
	}
	
	/**
	 * Set the controller for this class.
	 * @param controller the controller this listener will be part of.
	 */
	public void setController(TasksAggregatorController controller) {
		this.controller = controller;
	}
	
	/**
	 * Add a new task panel.
	 * @param controller the controller this view is controlled by.
	 */
	public JPanel addTask(TaskController controller) {
		return addTask(controller, null);
	}
	
	/**
	 * Rename an existing task panel.
	 * @param taskController the controller this view is controlled by.
	 */
	public void renameTask(TaskController taskController, String title) {
		// The task must have been added here first, since its label is looked up by controller.
		taskToTitleLabelMap.get(taskController).setText(title);
		taskToTitleLabelMap.get(taskController).setToolTipText(title);
	}
	
	/**
	 * Add a new task panel with an optional status component.
	 * @param taskCtrl the controller this view is controlled by.
	 */
	public JPanel addTask(final TaskController taskCtrl, JComponent status) {
		// since the layout is according to the number of components, if there is a status component we need 3 columns and if not we need 2
		String layout = status != null ? "4![grow]5[]5[]4!" : "4![grow]5[]4!";
		// Each row has a fixed height of 26, equal to PANEL_HEIGHT, and is at least 171 wide (175
		// - 4).
		final JPanel taskPanel = new JPanel(new MigLayout("h 26!, wmin " + (TaskbarPanel.PANEL_WIDTH - 4), layout, "6![]2!"));
		taskPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		taskPanel.setOpaque(false);
		
		taskPanel.setBorder(new RoundedBorder(i18n.getColor("task-background"), 1, 4, 0, i18n.getColor("task-background")));
		final JLabel nameLabel = new JLabel(taskCtrl.getTaskName());

		// keep name of title label
		taskToTitleLabelMap.put(taskCtrl, nameLabel);
		
		GuiConfigurator.configLabels(i18n, nameLabel);
		nameLabel.setToolTipText(taskCtrl.getTaskName());
		nameLabel.setBorder(BorderFactory.createEmptyBorder());
		nameLabel.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				taskCtrl.showPanel();
			}
		});
		
		taskPanel.add(nameLabel,"l");
		if (status != null) {
			taskPanel.add(status);
		}
		JButton exitButton = new JButton();
		GuiConfigurator.configIconButton(i18n, exitButton, new ToggleAction(i18n,"taskbar-tooltip","taskbar-close",true,false,false){
			public void onActionPerformed(ActionEvent event) {
				// Relies on setController having been called, which the controller's constructor
				// does.
				controller.closePressed(taskCtrl);
			}
		});
		exitButton.setBorder(BorderFactory.createEmptyBorder());
		taskPanel.add(exitButton, "r");
		// Long names are capped at 125x18 so they cannot push the close button out. The full name
		// stays available in the tooltip.
		nameLabel.setMaximumSize(new Dimension(125, 18));
		add(taskPanel, "gapx 2, wrap, grow");
		numberOfTasks++;
		// The height is recomputed before revalidating, so a visible popup is moved using the new
		// size.
		UpdateListHeight();
		revalidate();
		repaint();
		return taskPanel;
	}
	
	/**
	 * Remove a task panel.
	 * @param taskPanel the task panel to remove.
	 */
	public void removeTask(final JPanel taskPanel) {
		remove(taskPanel);
		if (numberOfTasks > 0) {
			numberOfTasks--;
		}
		UpdateListHeight();
	}
	
	/**
	 * Allow the dialog to grow or shrink according to the number of tasks in it.
	 * Every task takes the panel height plus a 3 pixel gap.
	 */
	private void UpdateListHeight(){
		// Each row takes 29 pixels plus 3 overall. With 0 tasks that is 3, below 26, so the list
		// is hidden; 1 task gives 32 and 2 tasks give 61.
		int requiredHeight = (TaskbarPanel.PANEL_HEIGHT + 3) * numberOfTasks + 3; 
		if (requiredHeight < TaskbarPanel.PANEL_HEIGHT) {
			setVisible(false);
		}
		else {
			// The width passed here is 83 (175 - 92). This branch needs the controller to be set.
			setSize(TaskbarPanel.PANEL_WIDTH - 92, requiredHeight);
			controller.updateDialogLocationIfVisible();
		}
	}
}
