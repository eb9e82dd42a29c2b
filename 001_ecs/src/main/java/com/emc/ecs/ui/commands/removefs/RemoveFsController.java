/*
 * Builds the per-row action for the remove-fault-set dialog: each action asks the command service
 * to remove one fault set and reports the outcome to that row of the panel. The base controller
 * supplies the panel through setSpecificPanel before it requests row actions through getRowAction.
 * A completed call marks the row with the returned result code, and a thrown exception marks it
 * ERROR.
 */
package com.emc.ecs.ui.commands.removefs;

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

public class RemoveFsController extends MultiCommandController {
	/**
	 * Assigned in setSpecificPanel; the callbacks in each row action use it, so it has to be set
	 * before any action runs.
	 */
	private RemoveFsPanel panel;
	private static final Logger log = LoggerFactory.getLogger(RemoveFsController.class);

	@Inject
	public RemoveFsController(final I18Ner i18n, @Core final IEventBus bus, final IDataModel model,
			final ECSWindowManager manager, final ActionManager actionManager, final Executor executor,
			final CommandService commandService) {         		
		super(i18n, bus, model, manager, actionManager, executor, commandService);
	}

	@Override
	protected ECSAction getRowAction(final Handle handle, final int row) {
		// Called when the asynchronous removal finishes, with the result code for this row only.
		SingleAction<Response> action = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
			@Override
			public void onReady(CommandResult<Response> result) {
				panel.setFinishedRow(row, result.getResultCode());
			}
		}, false) {

			@Override
			public FutureCommandResult<Response> execute() {
				// On an exception, the error is logged with its stack trace, the row is marked
				// ERROR and null is returned in place of a future.
				try{
					return commandService.removeFaultSet(handle);
				}catch (Exception e) {
					log.error("Could not execute remove fault set for handle " + handle,e);
					panel.setFinishedRow(row, ResultCode.ERROR);
				}
				return null;
			}
		};
		
		return action;
	}

	@Override
	protected void setSpecificPanel(CommandPanel panel) {
		this.panel = (RemoveFsPanel) panel;		
	}

	@Override
	protected void initPanelForm() {
	}

	@Override
	protected void onHandleSet() {
	}
}
