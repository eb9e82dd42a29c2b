/*
 * Base controller for command dialogs. It holds the injected services, the target handle and its
 * panel, and builds the exit and submit actions that the panel's footer uses. It subscribes itself
 * to the event bus on construction, and CommandPanel.shutdown later unsubscribes it. The panel
 * links itself through setCommandPanel, then setHandle stores the target and calls onHandleSet.
 * Submitting makes the panel non-modal, marks it submitted, disables it and delegates to
 * onSubmitActionPerformed.
 */
package com.emc.ecs.ui.commands.abstractcommand;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.frames.ExitAction;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.event.ActionEvent;
import java.util.concurrent.Executor;

public abstract class CommandController {
	// Controller/model
	protected Handle handle;
	protected CommandPanel commandPanel;
	
	// Passed-in services, cached
	protected final I18Ner i18n;
	protected final IEventBus bus;
	protected final IDataModel model;
	protected final ECSWindowManager manager;
	protected final ActionManager actionManager;
	protected final Executor executor;
	protected final CommandService commandService;
	
	protected final ExitAction exitAction;
	protected final ToggleAction submitAction;

	public CommandController(I18Ner i18n, IEventBus bus, IDataModel model, ECSWindowManager manager, ActionManager actionManager, Executor executor,
						 CommandService commandService) {
		this.i18n = i18n;
		this.bus = bus;
		this.model = model;
		this.manager = manager;
		this.actionManager = actionManager;
		this.executor = executor;
		this.commandService = commandService;
		// Registration happens here and is undone only by CommandPanel.shutdown.
		this.bus.subscribe(this);

		// Both factory methods are overridable and run inside this constructor, before any
		// subclass field initializers. An override must therefore not read subclass fields while
		// building its action, only later when the action fires.
		this.exitAction = createExitAction();
		this.submitAction = createSubmitAction();
	}
	
	/**
	 * getPanel reads commandPanel when the action asks for it, so the field may still be null when
	 * the action is created.
	 */
	protected ExitAction createExitAction() {
		ExitAction exitAction = new ExitAction(i18n, manager, "close-tooltip", "button", false, true) {
			@Override
			public ECSPanel getPanel() {
				return commandPanel;
			}

			@Override
			public void onActionPerformed(ActionEvent arg0) {
				// The exit() hook runs first, so subclass cleanup happens before ExitAction's own
				// handling.
				exit();
				super.onActionPerformed(arg0);
			}
		};
		return exitAction;
	}

	/**
	 * Empty by default, so closing does nothing extra unless a subclass overrides it.
	 */
	protected void exit() { }

	public ToggleAction getExitAction() {
		return exitAction;
	}

	public ToggleAction getSubmitAction() {
		return submitAction;
	}

	protected abstract void initPanelForm();
	
	/**
	 * Called from CommandPanel.setHandle. The field is stored before the hook runs so that
	 * onHandleSet can read it.
	 */
	protected void setHandle(Handle handle) {
		this.handle = handle;
		onHandleSet();
	}

	protected abstract void onHandleSet();

	/**
	 * Called from the CommandPanel constructor. It keeps the generic reference used by the actions
	 * and lets the subclass keep a typed one.
	 */
	public void setCommandPanel(CommandPanel commandPanel) {
		this.commandPanel = commandPanel;
		setSpecificPanel(commandPanel);
	}

	protected ToggleAction createSubmitAction() {
		ToggleAction submitAction = new ToggleAction(i18n, null, "button", false, true, false) {		
			@Override
			public void onActionPerformed(ActionEvent e) {
				// The panel is released from modality and marked submitted before it is disabled,
				// and only then does the subclass command start.
				manager.setPanelModal(commandPanel, false);
				commandPanel.setSubmitClicked();
				commandPanel.setEnabled(false);
				onSubmitActionPerformed();
			}		
		};
		return submitAction;
	}

	protected abstract void onSubmitActionPerformed();

	protected abstract void setSpecificPanel(CommandPanel commandPanel);


	public IDataModel getModel() { return model; }
	public Handle getHandle() { return handle; }
	
	/**
	 * Defaults to one object; MultiCommandController returns its row count instead.
	 */
	public int getObjectChangedCount() { return 1; }
}
