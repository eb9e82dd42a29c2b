/*
 * Builds one rounded group tile for the task bar, with a name label on the left and a close button
 * on the right, bound to a TasksAggregatorController. The constructor registers itself with the
 * controller, so the controller can place its popup task list under this tile. The close button
 * sends the whole group to the controller's confirm-then-close path, and mouse entry and exit on
 * the tile show and hide that popup.
 */
package com.emc.ecs.ui.taskbar;

import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that represents a tasks aggregator (group or category) on the task bar.
 */
public class TasksAggregatorPanel extends JPanel {
	private final I18Ner i18n;
	private final TasksAggregatorController controller;

	private final JLabel nameLabel;

	@Inject
	public TasksAggregatorPanel(I18Ner i18n, String tasksName, TasksAggregatorController controller) {
		super(new MigLayout("ins 0 7 0 8, w 179!", "[grow]10[]","0[28!, c, fill]0"));
		this.i18n = i18n;
		this.controller = controller;
		// Must run before any mouse event, because the controller's listener and popup placement
		// read this panel.
		controller.setPanel(this);
		setOpaque(false);

		setBorder(new RoundedBorder(i18n.getColor("taskbar-border-color"), 1, 4, 0, i18n.getColor("taskbar-background")));
		//first label is the name of the tasks aggregator
		nameLabel = new JLabel(tasksName);
		GuiConfigurator.configLabels(i18n, nameLabel);
		add(nameLabel,"l");
		nameLabel.setBorder(BorderFactory.createEmptyBorder());

		JButton exitButton = new JButton();
		GuiConfigurator.configIconButton(i18n, exitButton, new ToggleAction(i18n,"taskbar-tooltip","taskbar-close",true,false,false){
			public void onActionPerformed(ActionEvent event) {
				controller.closePressed();
			}
		});
		add(exitButton ,"r");
		exitButton.setBorder(BorderFactory.createEmptyBorder());
		
		addMouseListener(controller.getMouseListener());
		addMouseMotionListener(controller.getMouseListener());
	}
	
	@Override
	public void setName(String name) {
		// Only the label text changes; without a super call the component's name property stays
		// unset.
		nameLabel.setText(name);
	}
	
	public TasksAggregatorController getController(){
		return controller;
	}

}
