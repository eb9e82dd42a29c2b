/*
 * Supplies the device-activation request for the change-devices flow. ChangeDevicesController
 * builds one action per selected device and calls callAction for each row, and this subclass turns
 * that row into an activate-device command. The command carries the device handle from the entry
 * key and the handle of the SDS that is stored in the row's DevRowInfo.
 */
package com.emc.ecs.ui.commands.changedevices;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.ui.commands.common.DevRowInfo;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.Executor;

public class ActivateDevicesController extends ChangeDevicesController {

    @Inject
    public ActivateDevicesController(I18Ner i18n, @Core IEventBus bus,
            CommandService commandService,
            ActionManager actionManager, IDataModel dataModel, FastChangingPropertyModel matrix,
            Executor executor, ECSWindowManager wm) {
        super(i18n, bus, commandService, actionManager, dataModel, matrix, executor, wm);
    }

    @Override
    protected FutureCommandResult<Response> callAction(Map.Entry<Handle, DevRowInfo> devRow)
            throws Exception {
        // Any exception from the command service propagates to the base class's execute, which
        // logs it and marks that device row as ERROR.
        return commandService.activateDevice(devRow.getKey(), devRow.getValue().getSds().getHandle());
    }
}
