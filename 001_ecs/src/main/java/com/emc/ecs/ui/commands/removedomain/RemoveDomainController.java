/*
 * Builds the per-row action for the remove-protection-domain dialog: each action asks the command
 * service to remove one domain and writes the outcome into that row of the panel. The base
 * controller hands over the panel through setSpecificPanel and requests one action per selected
 * row through getRowAction. Both the completion listener and the exception path report through
 * setFinishedRow, so a row ends up marked either with the server's result code or with ERROR.
 */
package com.emc.ecs.ui.commands.removedomain;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandController;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveDomainController extends MultiCommandController {

	/**
	 * Assigned in setSpecificPanel; the row action's callbacks dereference it, so it must be set
	 * before any row action runs.
	 */
	private RemoveDomainPanel panel;
	private static final Logger log = LoggerFactory.getLogger(RemoveDomainController.class);

	@Inject
	public RemoveDomainController(final I18Ner i18n, @Core final IEventBus bus, final IDataModel model,
			final ECSWindowManager manager, final ActionManager actionManager, final Executor executor,
			final CommandService commandService) {
		super(i18n, bus, model, manager, actionManager, executor, commandService);
	}

	@Override
	protected ECSAction getRowAction(final Handle handle, final int row) {
		// The listener fires once the asynchronous removal completes and marks the row with the
		// result code it returns.
		SingleAction<Response> removeDomainAction = new SingleAction<Response>(
				new IFutureListener<CommandResult<Response>>() {
					@Override
					public void onReady(CommandResult<Response> result) {
						panel.setFinishedRow(row, result.getResultCode());
					}
				}, false) {
			@Override
			public FutureCommandResult<Response> execute() {
				// If the service call throws, the row is marked ERROR right away and null is
				// returned in place of a future.
				try {
					return commandService.removeProtectionDomain(handle);
				} catch (Exception e) {
					log.error("Couldn't remove domain " + handle);
					panel.setFinishedRow(row, ResultCode.ERROR);
					return null;
				}
			}
		};
		return removeDomainAction;
	}

	@Override
	protected void setSpecificPanel(CommandPanel panel) {
		this.panel = (RemoveDomainPanel) panel;
	}

	@Override
	protected void initPanelForm() {
	}

	@Override
	protected void onHandleSet() {
	}

}
