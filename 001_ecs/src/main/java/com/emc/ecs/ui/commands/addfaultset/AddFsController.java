/*
 * Drives the add-fault-set dialog for one protection domain. When a handle is set it resolves the
 * domain from the data model, and initPanelForm shows that domain's virtual name in the panel. The
 * panel pushes each edit of the name field in through setName. On submit it enqueues a single
 * action that sends the handle and the latest name to the command service, then hands the result
 * code back to the panel. setSpecificPanel has to run before initPanelForm or submit, because both
 * read the panel field.
 */
package com.emc.ecs.ui.commands.addfaultset;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddFaultSetResponse;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddFsController extends CommandController {
	private AddFsPanel panel;

	private String name;
	private ProtectionDomain domain;

	private static final Logger log = LoggerFactory.getLogger(AddFsController.class);

	@Inject
	public AddFsController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager,
	                       ActionManager actionManager, Executor executor, CommandService commandService) {
		super(i18n, bus, model, manager, actionManager, executor, commandService);
	}

	@Override
	protected void onHandleSet()
	{
		// The cast assumes the handle points at a ProtectionDomain; any other object type throws
		// ClassCastException here.
		domain = (ProtectionDomain) model.getObject(handle);
	}

	@Override
	protected void onSubmitActionPerformed() {
		SingleAction<AddFaultSetResponse> action = new SingleAction<AddFaultSetResponse>(new IFutureListener<CommandResult<AddFaultSetResponse>>() {
			@Override
			public void onReady(CommandResult<AddFaultSetResponse> result) {
				// Every completed command result goes to the panel, success or failure, so the
				// dialog can show its final state.
				panel.setFinished(result.getResultCode());
			}
		}, false) {
			@Override
			public FutureCommandResult<AddFaultSetResponse> execute() {
				try {
					// Sends whatever name setName last received; this is null if the name field
					// never fired a text change.
					return commandService.addFaultSet(handle, name);
				} catch (Exception e) {
					log.error("Couldn't add fault set", e);
					// No future exists when the call throws, so the listener above cannot report
					// this failure and the panel is marked ERROR here instead.
					panel.setFinished(ResultCode.ERROR);
				}
				return null;
			}
		};
		actionManager.enqueueAndRunActions(action);
	}

	@Override
	protected void setSpecificPanel(CommandPanel panel) {
		this.panel = (AddFsPanel)panel;
	}

	@Override
	protected void initPanelForm() {
		panel.setDomainTitle(NameHelper.getPdName(domain, NameHelper.NameProperty.Virtual));
	}

	public void setName(String name) {
		this.name = name;
	}
}
