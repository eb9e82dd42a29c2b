/*
 * Holds the state behind the resize device dialog. onHandleSet reads the selected devices and
 * finds whether they share one capacity limit and one maximum capacity, initPanelForm hands those
 * values to ResizeDevicePanel, and setCapacityInMB receives each value typed in the panel, checks
 * it against the minimum and the shared maximum, and drives the warnings and the submit button.
 * initPanelForm passes values computed by onHandleSet, so it shows meaningful numbers only after
 * that has run. When the command runs, getRowAction builds one action per row that sends the
 * entered capacity, in MB, through CommandService.resizeDevice and reports the result code to that
 * row.
 */
package com.emc.ecs.ui.commands.resizedev;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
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
import com.emc.ecs.ui.commands.common.Util;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logic manipulation for the dialog used to change device capacity */
public class ResizeDeviceController extends MultiCommandController
{
    /**
     * 90 * 1024 * 1024 KB = 94,371,840 KB; an entry below this raises the small capacity warning
     * and blocks submit.
     */
    private final static long MIN_DEVICE_SIZE_IN_KB = 90L * 1024 * 1024;// 90.0 GB is MIN device size
    /**
     * Marks a limit or maximum that differs between the selected devices; the panel looks for this
     * value in initForm.
     */
    protected final static long INVALID_VALUE = -1L;
    private ResizeDevicePanel panel;
    private Set<Device> devices;
    private final static Logger log = LoggerFactory.getLogger(ResizeDeviceController.class);
    private long changedCapacityInKB;
    private long unchangedCapcityInKB;
    private long capacityMaxInKB;
    private boolean capacityMaxWarning = false;
    private boolean capacityMinWarning = false;
    /**
     * Both start true and are cleared by onHandleSet as soon as one device differs from the first.
     */
    boolean allDevicesSameLimit = true;
    boolean allDevicesSameMax = true;

    @Inject
    public ResizeDeviceController(I18Ner i18n, @Core IEventBus bus, IDataModel model,
            ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService)
    {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    @Override
    protected ECSAction getRowAction(final Handle handle, final int row)
    {
        SingleAction<Response> setCapacityAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>()
        {
            @Override
            public void onReady(CommandResult<Response> result)
            {
                panel.setFinishedRow(row, result.getResultCode());
            }
        }, false)
        {
            @Override
            public FutureCommandResult<Response> execute()
            {
                try
                {
                    // Converts the stored KB back to MB by shifting right 10 bits, e.g. 94,371,840
                    // KB >> 10 = 92160 MB; every row sends the same, most recently entered value.
                    return commandService.resizeDevice(handle, (int) (changedCapacityInKB >> 10));
                }
                catch (Exception e)
                {
                    log.error("Couldn't resize device " + handle, e);
                    // Marks the row as failed here, because the call failed before any future
                    // result existed for the listener above.
                    panel.setFinishedRow(row, ResultCode.ERROR);
                    return null;
                }
            }
        };
        return setCapacityAction;

    }

    @Override
    protected void setSpecificPanel(CommandPanel panel)
    {
        this.panel = (ResizeDevicePanel) panel;
    }

    @Override
    protected void initPanelForm()
    {
        this.panel.initForm(unchangedCapcityInKB, capacityMaxInKB);
    }

    @Override
    protected void onHandleSet()
    {
        this.devices = getPrimaryObjects();

        // Every device is compared against the first one in the set's iteration order.
        Device firstDevice = devices.iterator().next();
        Long firstLimit = firstDevice.getCapacityLimitInKb();
        Long firstMax = firstDevice.getMaxCapacityInKb();

        for (Device d : devices)
        {
            if (!Util.equals(d.getCapacityLimitInKb(), firstLimit))
            {
                allDevicesSameLimit = false;
            }

            if (!Util.equals(d.getMaxCapacityInKb(), firstMax))
            {
                allDevicesSameMax = false;
            }

            // Once both flags are false no later device can change the outcome, so the loop stops
            // early.
            if (!allDevicesSameLimit && !allDevicesSameMax)
            {
                break;
            }
        }
        // Differing values collapse to -1, the same as INVALID_VALUE, which initForm treats as
        // having no single value to show.
        this.unchangedCapcityInKB = allDevicesSameLimit ? firstLimit : -1L;
        this.capacityMaxInKB = allDevicesSameMax ? firstMax : -1L;
    }


    /**
     * Used as call-back by the panel, when the capacity of the device has been entered (by keyboard)
     * 
     * @param capacityInMB the capacity in megabytes
     */
    protected void setCapacityInMB(float capacityInMB)
    {
        // Drops any fraction and converts MB to KB by shifting left 10 bits, e.g. 92160 MB becomes
        // 94,371,840 KB, exactly the minimum, so no small capacity warning.
        changedCapacityInKB = ((long) capacityInMB) << 10;
        // The maximum is checked only when all devices share it; with differing maxima
        // capacityMaxInKB is -1 and no max warning is raised.
        capacityMaxWarning = allDevicesSameMax && changedCapacityInKB > capacityMaxInKB;
        capacityMinWarning = changedCapacityInKB < MIN_DEVICE_SIZE_IN_KB;
        panel.toggleMaxCapacityWarning(capacityMaxWarning);
        panel.toggleSmallCapacityWarning(capacityMinWarning);
        
        toggleSubmitEnabled();
    }

    /**
     * Calculates and sets whether the OK button should be enabled, 
     * according to the values in the capacity text box.
     */
    private void toggleSubmitEnabled()
    {
        // Submit needs a positive value within both bounds that differs from the shared current
        // limit; when limits differ the stored limit is -1, so any positive value counts as a
        // change.
        panel.setSubmitEnabled(!capacityMinWarning && !capacityMaxWarning 
                && changedCapacityInKB != unchangedCapcityInKB
                && changedCapacityInKB > 0);
    }
}
