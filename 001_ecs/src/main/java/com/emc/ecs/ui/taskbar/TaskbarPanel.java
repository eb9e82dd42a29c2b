package com.emc.ecs.ui.taskbar;

import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class TaskbarPanel extends JPanel {
	private final I18Ner i18n;
	public static final int PANEL_WIDTH = 175;
	public static final int PANEL_HEIGHT = 26;

	@Inject
	public TaskbarPanel(I18Ner i18n) {
		// MigLayout constraints. A "!" marks a fixed gap that does not stretch.
		super(new MigLayout("wmin 180", "5![]5![]5!", "3![]0!"));
		this.i18n = i18n;
		setBackground(i18n.getColor("ecs-bg-color"));
	}

	/**
	 * Add a new tasks aggregator panel in the task bar.
	 */
	public void addTasksAggregator(TasksAggregatorPanel panel) {
		add(panel);
		this.revalidate();
		this.repaint();
	}

	/**
	 * Remove the tasks aggregator panel from the task bar.
	 */
	public void removeTasksAggregator(TasksAggregatorPanel panel) {
		remove(panel);
		this.revalidate();
		this.repaint();
	}

	/**
	 * Update the Location of the dialogs according to the current location of the task bar.
	 */
	public void revalidateTaskBar() {
		// Runs later on the event dispatch thread. Every child is cast to TasksAggregatorPanel, so
		// only such panels may be added to this bar.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (Component c : getComponents()) {
					TasksAggregatorPanel tap = (TasksAggregatorPanel)c;
					tap.getController().updateDialogLocationIfVisible();
					
				}
			}
		});
	}
}
