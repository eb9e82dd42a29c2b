/*
 * Controls a dialog that edits RAM cache settings on several SDSs at once. The panel reports edits
 * through setRamEnabled, and through setRamSize via the size validator's callback. Each records
 * the new value, marks it as changed when the user initiated it, and recomputes whether submit is
 * allowed. On submit, getRowAction builds one aggregated action per SDS that holds only the
 * changes that apply and reports each row's result to the panel. onHandleSet gathers the SDSs that
 * initPanelForm later passes to the panel.
 */
package com.emc.ecs.ui.commands.editsdsram;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Sds;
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
import com.emc.ecs.ui.commands.common.FieldValidator;
import com.emc.ecs.ui.commands.common.IntegerFieldValidator;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditSdsRamController extends MultiCommandController {
	/**
	 * Inclusive size bounds applied by the validator: 128 through 2097151.
	 */
	public static final int RAM_MAX_SIZE = 2097151;
	public static final int RAM_MIN_SIZE = 128;

	private EditSdsRamPanel panel;
	private Set<Sds> sdses;

	private static final Logger log = LoggerFactory.getLogger(EditSdsRamController.class);
	private Integer changedRamSize;
	private Boolean changedRamEnabled;
	/**
	 * Set only by user-initiated updates, so values written while the panel fills itself are not
	 * sent.
	 */
	private boolean isRamSizeChanged = false;
	private boolean isRamEnabledChanged = false;
	/**
	 * Built during construction, before the panel is set; the callback reads panel only when it
	 * fires.
	 */
	private FieldValidator ramSizeValidator = createRamSizeValidator();

	@Inject
	public EditSdsRamController(I18Ner i18n, @Core IEventBus bus, IDataModel model,
		ECSWindowManager manager, ActionManager actionManager, Executor executor,
		CommandService commandService) {
		super(i18n, bus, model, manager, actionManager, executor, commandService);
	}

	private FieldValidator createRamSizeValidator() {
		return new IntegerFieldValidator(new Function<Integer, List<WarningUtil.WarningCause>>() {
			@Nullable
			@Override
			public List<WarningUtil.WarningCause> apply(@Nullable Integer input) {
				List<WarningUtil.WarningCause> warningCauses = Lists.newLinkedList();
				// Null counts as below the minimum. For example, 100 yields SizeLessThanMinimum,
				// 3000000 yields SizeLargerThanMaxSize, and 128 yields no warning.
				if (input == null || input < RAM_MIN_SIZE) {
					warningCauses.add(WarningUtil.WarningCause.SizeLessThanMinimum);
				}
				if (input != null && input > RAM_MAX_SIZE) {
					warningCauses.add(WarningUtil.WarningCause.SizeLargerThanMaxSize);
				}
				return warningCauses;
			}
		}, new Function<Integer, Void>() {
			@Nullable
			@Override
			public Void apply(@Nullable Integer input) {
				// isPanelInited serves as userInitiated, so sizes set before the panel is
				// initialised do not mark the size as changed.
				setRamSize(input, panel.isPanelInited());
				return null;
			}
		});
	}

	@Override
	protected ECSAction getRowAction(final Handle handle, final int row) {
		AggregatedAction aggregatedAction = new AggregatedAction(null, bus, 2000);
		aggregatedAction.setAggregatedActionFinishedListener(new IActionFinishedListener() {
			@Override
			public void completedAction(final ECSAction action,
				CommandResult<? extends Response> result) {
				// Each SDS row gets the aggregated result code once the added actions finish.
				panel.setFinishedRow(row, result.getResultCode());
			}

			@Override
			public Executor executor() {
				return executor;
			}
		});

		SingleAction<Response> enableAction = new SingleAction<Response>(
			new IFutureListener<CommandResult<Response>>() {
				@Override
				public void onReady(CommandResult<Response> result) {
				}
			}, false) {
			@Override
			public FutureCommandResult<Response> execute() {
				try {
					// On an exception the error is logged, the row is marked ERROR and null is
					// returned instead of a future.
					return commandService.enableRamCacheOnSds(handle, changedRamEnabled);
				} catch (Exception e) {
					log.error("Couldn't set ram cache state for " + handle, e);
					panel.setFinishedRow(row, ResultCode.ERROR);
				}
				return null;
			}
		};

		SingleAction<Response> setSizeAction = new SingleAction<Response>(
			new IFutureListener<CommandResult<Response>>() {
				@Override
				public void onReady(CommandResult<Response> result) {
				}
			}, false) {
			@Override
			public FutureCommandResult<Response> execute() {
				try {
					return commandService.modifySdsRamSize(handle, changedRamSize);
				} catch (Exception e) {
					log.error("Couldn't set ram cache size", e);
					panel.setFinishedRow(row, ResultCode.ERROR);
				}
				return null;
			}
		};

		// Size is sent only when the cache may end up enabled. If every SDS shares one state and
		// the user has not set enabled to true, the size is dropped; a null changedRamEnabled also
		// counts as not true.
		if (isRamSizeChanged && (!panel.isRamCacheEnabledAllSame() || Boolean.TRUE.equals(
			changedRamEnabled))) {
			aggregatedAction.addActions(setSizeAction);
		}
		if (isRamEnabledChanged) {
			aggregatedAction.addActions(enableAction);
		}

		return aggregatedAction;
	}

	@Override
	protected void initPanelForm() {
		panel.initForm(sdses);
	}

	@Override
	protected void onHandleSet() {
		// Takes the first Handled of each list as the SDS, and the cast fails for anything else; a
		// Set keeps each SDS once.
		sdses = Sets.newHashSet();
		Collection<ArrayList<Handled>> handledLists = getObjects().values();
		for (ArrayList<Handled> handledList : handledLists) {
			sdses.add((Sds)handledList.get(0));
		}
	}

	@Override
	protected void setSpecificPanel(CommandPanel panel) {
		this.panel = (EditSdsRamPanel)panel;
	}

	public void setRamEnabled(boolean selected, boolean userInitiated) {
		changedRamEnabled = selected;
		if (userInitiated) {
			isRamEnabledChanged = true;
		}

		toggleSubmitEnabled();
	}

	public void setRamSize(Integer ramSize, boolean userInitiated) {
		changedRamSize = ramSize;
		if (userInitiated) {
			isRamSizeChanged = true;
		}

		toggleSubmitEnabled();
	}

	private void toggleSubmitEnabled() {
		// Mirrors getRowAction: the size must be valid, a changed size must not be null, and at
		// least one action must result. Example: editing only the size while every SDS has the
		// cache disabled leaves submit off.
		panel.setSubmitEnabled(ramSizeValidator.isValid() && (!isRamSizeChanged
			|| changedRamSize != null) && (isRamEnabledChanged
			|| (isRamSizeChanged && (!panel.isRamCacheEnabledAllSame()
			|| Boolean.TRUE.equals(changedRamEnabled)))));
	}

	public FieldValidator getRamSizeValidator() {
		return ramSizeValidator;
	}
}
