/*
 * Collects rebuild and rebalance I/O priority policies for one or more storage pools and sends
 * them as one aggregated action per handle. The panel reports radio choices through updatePolicy,
 * which records the policy in the matching IoPriorityPolicyParams in policyMap and, for user
 * changes, marks that type to be sent. canSubmit copies the text fields into those params through
 * updateModel and checks the required values. The row actions read the params only when they run,
 * so they send what the last canSubmit stored. updateUi and hideNonRelevantValues work the other
 * way, from a policy to the form.
 */
package com.emc.ecs.ui.commands.editspiopriority;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.IoPriorityPolicy;
import com.emc.ecs.api.model.gen.IoPriorityPolicyParams;
import com.emc.ecs.api.model.gen.StoragePool;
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
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSpIoPriorityController extends MultiCommandController {
    
    public enum ThrottlingType {REBUILD, REBALANCE};
    
    /**
     * Both policies start as IO_PRIORITY_POLICY_INVALID, set in the constructor, and are filled
     * from the form by updateModel.
     */
    protected IoPriorityPolicyParams rebuildPolicy = new IoPriorityPolicyParams();
    protected IoPriorityPolicyParams rebalancePolicy = new IoPriorityPolicyParams();
    /**
     * Maps each type to the same objects as the two fields above, so changes made through the map
     * are what the row actions send.
     */
    protected Map<ThrottlingType, IoPriorityPolicyParams> policyMap = Maps.newHashMap();
    /**
     * Holds the types the user has changed; only these are sent, and canSubmit returns false while
     * the set is empty.
     */
    protected Set<ThrottlingType> throttlingRequestsToSend = Sets.newHashSet();
    
    protected SetSpIoPriorityPanel panel;
    protected Set<StoragePool> storagePoolSet;
    
    private static final Logger log = LoggerFactory.getLogger(SetSpIoPriorityController.class);
    
    @Inject public SetSpIoPriorityController(I18Ner i18n,
            @Core IEventBus bus,
            IDataModel model,
            ECSWindowManager manager,
            ActionManager actionManager,
            Executor executor, 
            CommandService commandService){
        super(i18n, bus, model, manager, actionManager, executor, commandService);
        this.rebuildPolicy.setPolicy(IoPriorityPolicy.IO_PRIORITY_POLICY_INVALID);
        this.rebalancePolicy.setPolicy(IoPriorityPolicy.IO_PRIORITY_POLICY_INVALID);
        policyMap.put(ThrottlingType.REBALANCE, rebalancePolicy);
        policyMap.put(ThrottlingType.REBUILD, rebuildPolicy);
    }
    
    /**
     * Builds one aggregate per handle that contains a rebalance action and a rebuild action only
     * for the types marked to send. When the aggregate finishes, the panel row gets its result
     * code. If neither type is marked, the aggregate holds no child actions.
     */
    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {
        AggregatedAction aggregatedAction = new AggregatedAction(null, bus);
        aggregatedAction.setAggregatedActionFinishedListener(new IActionFinishedListener() {
            @Override
            public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
                panel.setFinishedRow(row, result.getResultCode());
            }
            @Override
            public Executor executor() {
                return executor;
            }
        });
        SingleAction<Response> rebalanceAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>(){
            @Override
            public void onReady(CommandResult<Response> result) {
            }}, true) {
            @Override
            public FutureCommandResult<Response> execute() {
                // Parameters are read when the action executes, not when it is built. On an
                // exception the row is marked ERROR and null is returned instead of a future.
                try {
                    return commandService.setRebalanceThrottlePolicy(
                            handle, 
                            rebalancePolicy.getPolicy(),
                            rebalancePolicy.getNumOfConcurrentIosPerDevice(), 
                            rebalancePolicy.getBwLimitPerDeviceInKbps(), 
                            rebalancePolicy.getQuietPeriodInMsec(), 
                            rebalancePolicy.getAppIopsPerDeviceThreshold(), 
                            rebalancePolicy.getAppBwPerDeviceThresholdInKbps());
                } catch (Exception e) {
                    log.error("Couldn't set rebalance throttling policy for " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                }
                return null;
            }
        };
        SingleAction<Response> rebuildAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>(){
            @Override
            public void onReady(CommandResult<Response> result) {
            }}, true) {
            @Override
            public FutureCommandResult<Response> execute() {
                // Works like the rebalance action but uses the rebuild parameters.
                try {
                    return commandService.setRebuildThrottlePolicy(
                            handle, 
                            rebuildPolicy.getPolicy(),
                            rebuildPolicy.getNumOfConcurrentIosPerDevice(), 
                            rebuildPolicy.getBwLimitPerDeviceInKbps(), 
                            rebuildPolicy.getQuietPeriodInMsec(), 
                            rebuildPolicy.getAppIopsPerDeviceThreshold(), 
                            rebuildPolicy.getAppBwPerDeviceThresholdInKbps());
                } catch (Exception e) {
                    log.error("Couldn't set rebuild throttling policy for " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                }
                return null;
            }
        };
        // Rebalance is added before rebuild, so it comes first in the aggregate.
        if(shouldSendRequest(ThrottlingType.REBALANCE)){
            aggregatedAction.addActions(rebalanceAction);
        }
        if(shouldSendRequest(ThrottlingType.REBUILD)){
            aggregatedAction.addActions(rebuildAction);
        }
        return aggregatedAction;
    }

    /**
     * Repeated calls are harmless, since the set keeps one entry per type.
     */
    public void setSendThrottlingRequest(ThrottlingType throttlingType){
        throttlingRequestsToSend.add(throttlingType);
    }
    
    protected boolean shouldSendRequest(ThrottlingType throttlingType){
        return throttlingRequestsToSend.contains(throttlingType);
    }
    
    @Override
    protected void initPanelForm() {
        panel.initPanelForm(storagePoolSet);
    }

    /**
     * Captures the selected storage pools from the primary objects; initPanelForm later hands them
     * to the panel.
     */
    @Override
    protected void onHandleSet() {
        storagePoolSet = getPrimaryObjects();
    }
    
    /**
     * Does nothing when the action is enabled; otherwise it shows the warning that matches the
     * type and the handle count.
     */
    public void setWarning(boolean actionEnabled, ThrottlingType throttlingType, SetSpIoPriorityPanel.TypeComponents guiSettings) {
        if(!actionEnabled){
            WarningUtil.WarningCause cause = getWarningText(throttlingType);
            guiSettings.warningLabel.toggleWarning(cause, true);
            guiSettings.warningLabel.setText(i18n.x(cause));
        }
    }

    /**
     * Picks the Multi variant when more than one handle is selected, so two pools with rebuild
     * disabled give RebuildDisabledMulti. Any type other than REBALANCE is treated as rebuild.
     */
    private WarningUtil.WarningCause getWarningText(ThrottlingType throttlingType) {
        if(throttlingType == ThrottlingType.REBALANCE){
            if(handles.size() > 1){
                return WarningUtil.WarningCause.RebalanceDisabledMulti;
            }
            else {
                return WarningUtil.WarningCause.RebalanceDisabled;
            }
        }
        else {
            if(handles.size() > 1){
                return WarningUtil.WarningCause.RebuildDisabledMulti;
            }
            else{
                return WarningUtil.WarningCause.RebuildDisabled;
            }
        }
    }
    
    /**
     * Selects the radio button for the policy, shows the matching fields, then fills them. The
     * second switch falls through, so each case also fills the fields of the cases below it:
     * DYNAMIC_BW_THROTTLE fills five, FAVOR_APP_IO fills two and LIMIT_NUM_OF_CONCURRENT_IOS fills
     * one. Each filled value must be non-null, since toString is called on it. IO_UNLIMITED fills
     * none, and policies outside the first switch select no button.
     */
    public void updateUi(IoPriorityPolicyParams policyParams,
            SetSpIoPriorityPanel.TypeComponents guiSettings) {
        switch (policyParams.getPolicy()){
        case IO_UNLIMITED:
            guiSettings.ioUnlimited.setSelected(true);
           break;
        case LIMIT_NUM_OF_CONCURRENT_IOS:
            guiSettings.limitConcurrentIo.setSelected(true);
           break;
        case FAVOR_APP_IO:
            guiSettings.favorAppIo.setSelected(true);
           break;
        case DYNAMIC_BW_THROTTLE:
            guiSettings.dynamicBw.setSelected(true);
           break;           
        }
        hideNonRelevantValues(policyParams.getPolicy(), guiSettings);
        switch (policyParams.getPolicy()){
        case DYNAMIC_BW_THROTTLE:
            guiSettings.appBwPerDeviceThresholdInKbps.setText(policyParams.getAppBwPerDeviceThresholdInKbps().toString());
            guiSettings.appIopsPerDeviceThreshold.setText(policyParams.getAppIopsPerDeviceThreshold().toString());
            guiSettings.quietPeriodInMsec.setText(policyParams.getQuietPeriodInMsec().toString());
        case FAVOR_APP_IO:
            guiSettings.bwLimitPerDeviceInKbps.setText(policyParams.getBwLimitPerDeviceInKbps().toString());
        case LIMIT_NUM_OF_CONCURRENT_IOS:
            guiSettings.numOfConcurrentIosPerDevice.setText(policyParams.getNumOfConcurrentIosPerDevice().toString());
            break;    
        }
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (SetSpIoPriorityPanel) panel;
    }

    /**
     * Always records the policy, but only user-initiated changes mark the type to send. Calls with
     * false change the stored policy without causing a request for that type.
     */
    public void updatePolicy(IoPriorityPolicy ioPriorityPolicy, ThrottlingType throttlingType, boolean userInitiatedChange) {
        policyMap.get(throttlingType).setPolicy(ioPriorityPolicy);
        if(userInitiatedChange){
            setSendThrottlingRequest(throttlingType);
        }
    }

    /**
     * Shows the component level for the policy, from level 1 for IO_UNLIMITED to level 4 for
     * DYNAMIC_BW_THROTTLE; any other value changes nothing.
     */
    public void hideNonRelevantValues(IoPriorityPolicy selected,
            SetSpIoPriorityPanel.TypeComponents components) {
        switch (selected){
        case IO_UNLIMITED:
            components.showLevel1Components();
           break;
        case LIMIT_NUM_OF_CONCURRENT_IOS:
            components.showLevel2Components();
           break;
        case FAVOR_APP_IO:
            components.showLevel3Components();
           break;
        case DYNAMIC_BW_THROTTLE:
            components.showLevel4Components();
           break;           
        }
    }

    /**
     * Has a side effect: for each marked type it first overwrites the stored parameters from the
     * form. Required values nest like the fields: DYNAMIC_BW_THROTTLE needs all five, FAVOR_APP_IO
     * needs the bandwidth limit and concurrent IOs, and LIMIT_NUM_OF_CONCURRENT_IOS needs
     * concurrent IOs only. For example, FAVOR_APP_IO with a bandwidth of 100 and an empty
     * concurrent field gives false.
     */
    public boolean canSubmit(Map<ThrottlingType, SetSpIoPriorityPanel.TypeComponents> componentsMaps) {
        boolean canSubmit = !throttlingRequestsToSend.isEmpty();
        for(ThrottlingType throttlingType:throttlingRequestsToSend){
            IoPriorityPolicyParams policy = policyMap.get(throttlingType);
            updateModel(componentsMaps.get(throttlingType), policy);
            switch (policy.getPolicy()){
            case LIMIT_NUM_OF_CONCURRENT_IOS:
               break;
            // Falls through to the FAVOR_APP_IO check, whose break leads to the concurrent-IO
            // check below.
            case DYNAMIC_BW_THROTTLE:
                canSubmit = canSubmit && (policy.getAppBwPerDeviceThresholdInKbps() != null) &&
                (policy.getAppIopsPerDeviceThreshold() != null) && (policy.getQuietPeriodInMsec() != null);
            case FAVOR_APP_IO:
                canSubmit = canSubmit && (policy.getBwLimitPerDeviceInKbps() != null);
               break;
            default:
                // Other policies need no values
                continue;
            }
            // Reached only by the three limited policies, because the default case uses continue
            // to skip it.
            canSubmit = canSubmit && (policy.getNumOfConcurrentIosPerDevice() != null);
        }
        return canSubmit;
    }

    /**
     * Clears all five values first, so fields that are hidden for the current policy cannot leave
     * old numbers behind. Empty text leaves a value null, which canSubmit treats as missing.
     * Non-empty text must parse as an int, or parseInt throws NumberFormatException. The switch
     * falls through, so DYNAMIC_BW_THROTTLE reads all five fields.
     */
    private void updateModel(SetSpIoPriorityPanel.TypeComponents uiSettings, IoPriorityPolicyParams policy) {
        policy.setAppBwPerDeviceThresholdInKbps(null);
        policy.setAppIopsPerDeviceThreshold(null);
        policy.setBwLimitPerDeviceInKbps(null);
        policy.setNumOfConcurrentIosPerDevice(null);
        policy.setQuietPeriodInMsec(null);
        // Each policy also uses the values of the policies listed below it
        switch (policy.getPolicy()){
        case DYNAMIC_BW_THROTTLE:
            if(uiSettings.appBwPerDeviceThresholdInKbps.getText().length() > 0){
                policy.setAppBwPerDeviceThresholdInKbps(Integer.parseInt(uiSettings.appBwPerDeviceThresholdInKbps.getText()));
            }
            if(uiSettings.appIopsPerDeviceThreshold.getText().length() > 0){
                policy.setAppIopsPerDeviceThreshold(Integer.parseInt(uiSettings.appIopsPerDeviceThreshold.getText()));
            }
            if(uiSettings.quietPeriodInMsec.getText().length() > 0){
                policy.setQuietPeriodInMsec(Integer.parseInt(uiSettings.quietPeriodInMsec.getText()));
            }
        case FAVOR_APP_IO:
            if(uiSettings.bwLimitPerDeviceInKbps.getText().length() > 0){
                policy.setBwLimitPerDeviceInKbps(Integer.parseInt(uiSettings.bwLimitPerDeviceInKbps.getText()));
            }
        case LIMIT_NUM_OF_CONCURRENT_IOS:
            if(uiSettings.numOfConcurrentIosPerDevice.getText().length() > 0){
                policy.setNumOfConcurrentIosPerDevice(Integer.parseInt(uiSettings.numOfConcurrentIosPerDevice.getText()));
            }
           break;
        default:
           break;
        }
    }
}
