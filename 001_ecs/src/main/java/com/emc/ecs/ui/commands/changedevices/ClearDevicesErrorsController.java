/*
 * Controller for the clear-device-errors command; it keeps the ChangeDevicesController flow and
 * supplies only the request sent for each device.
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

public class ClearDevicesErrorsController extends ChangeDevicesController {

    @Inject
    public ClearDevicesErrorsController(I18Ner i18n, @Core IEventBus bus, CommandService commandService, ActionManager actionManager, IDataModel model, FastChangingPropertyModel matrix, Executor executor, ECSWindowManager manager) {
        super(i18n, bus, commandService, actionManager, model, matrix, executor, manager);
    }

    @Override
    protected FutureCommandResult<Response> callAction(Map.Entry<Handle, DevRowInfo> devRow) throws Exception {
        return commandService.clearDeviceError(devRow.getKey(), devRow.getValue().getSds().getHandle());
    }
}
