package com.emc.ecs.ui.commands.addsds;

import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddTgtRequest;
import com.emc.ecs.api.net.gen.AddTgtResponse;
import com.emc.ecs.api.net.gen.SPKey;
import com.emc.ecs.api.net.gen.TgtDevInfo;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.common.CommonController;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.commands.common.WarningUtil.WarningCause;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.frames.ExitAction;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.validation.HostnameValidation;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Controls 1 or more AddSdsControllers. The MultipleAddSdsPanel holds the multiple AddSdsControllers' panels.
 * This controller manages the duplication and removal of AddSdsController's panels. 
 * It also checks for duplicate IPs, names across the multiple SDSs and within the current domain. It tells changes in the duplication status to the panel 
 * for appropriate displays.  
 *                                                         
 * The method evalWarnings decides whether or not the the OK button is enabled and disabled (usually because of a duplicate)
  <pre>
  <b>Fed into</b>
  {@link MultipleAddSdsPanel}
  {@link AddSdsController}
  
  <b>Initialized with</b>
  {@link MultipleAddSdsPanel}
  {@link AddSdsController}

  <b>Methods of interest</b>
  {@link MultipleAddSdsController#evalWarnings()}
  </pre> 
  @see com.emc.ecs.ui.commands.addsds.MultipleAddSdsPanel
  @see com.emc.ecs.ui.commands.addsds.AddSdsController
 */
public class MultipleAddSdsController implements IFutureListener<CommandResult> {

    /** The domain the SDSs are added to *
     */
    private Handle domain;
    
    protected final ExitAction exitAction;
    /** the submit action of the OK button *
     */
    protected final ToggleAction submitAction;
    
    /** the i18n chooses the text for output in the gui*/
    private final I18Ner i18n;
    
    /** The window manager holding the panel *
     */
    protected final ECSWindowManager manager;

    /** Command calls */
    private final CommandService commandService;

    /** the event bus this controller and its SDS controllers subscribe to **/
    private final IEventBus bus;

    /** the data model used to find names and IPs that are already taken **/
    private final IDataModel model;

    /** Holds all the addSdsControllers attached to this one. This one is the overseer and responsible for their creation and destruction.
     * @see AddSdsController **/
    private final ArrayList<AddSdsController> controllers =  Lists.newArrayList();
    /**
     * This maps each controller to its row in the panel. It always equals the controller's index
     * in controllers.
     */
    private final HashMap<AddSdsController, Integer> controllerToRow = Maps.newHashMap();

    /** Actions of the duplicate, new and remove buttons of the panel. **/
    private final ToggleAction duplicateAction, newAction, removeAction;

    private final Executor executor;

    private final WarningUtil warningUtil;
    
    // IPs and names of SDS entries already taken in the data model
    private final HashSet<String> externalTakenIps = Sets.newHashSet(), externalTakenNames = Sets.newHashSet();
    
    
    // Mapping from an IP to the Set of Controllers/Rows that contain it. As name suggests, this mapping allows for duplicate IP-controller combinations 
    private final HashMap<String, HashSet<ControllerAndRow>> ipToControllersContaining = Maps.newHashMap();
    
    // All the (IPs,ports) that have a duplicate for each controller
    private final HashMap<AddSdsController, HashSet<String>> controllerDuplicateIps  = Maps.newHashMap();
    
    // All the (IPs,ports) in each controller and a count to show how often they are listed in the controller. Multiple times indicates a duplicate
    private final HashMap<AddSdsController, HashMap<String, Integer>> controllersIps  = Maps.newHashMap();;
    /**
     * This maps an SDS name to the controllers using it. More than one controller means a
     * duplicate name.
     */
    private final HashMap<String, HashSet<AddSdsController>> sdsNameToControllersContaining = Maps.newHashMap();
    /**
     * These are the active warnings per controller. Any non-empty set disables OK.
     */
    private final HashMap<AddSdsController, HashSet<WarningCause>> controllerWarnings = Maps.newHashMap();
    private final static Logger log = LoggerFactory.getLogger(MultipleAddSdsController.class);

    private boolean okEnabled;

    private MultipleAddSdsPanel panel;

    /**
     * Force clean is shown on in the panel while this set is non-empty.
     */
    private final Set<AddSdsController> forceCleanRequests = Sets.newHashSet();

    /**
     * This is the target of the remove and duplicate actions.
     */
    private AddSdsController lastChosenController;

    public void shutdown() {
        for( AddSdsController controller : this.controllers )
            controller.bus.unsubscribe( controller );
        this.bus.unsubscribe(this);
    }

    /**
     * Record that a controller has requested for a force clean or else remove the request when its UI checkbox is unchecked.
     * @param controller the originating controller
     * @param isForceClean true if the user requested to set force clean.
     */
    public void setForceClean(AddSdsController controller, boolean isForceClean) {
        if (isForceClean) {
            this.forceCleanRequests.add(controller);
        }
        else {
            this.forceCleanRequests.remove(controller);
        }
        // The panel flag is on while at least one controller requests force clean.
        this.panel.setForceCleanOn(!this.forceCleanRequests.isEmpty());
    }

    /**
     * Links an SDS controller to one of its IP rows
     * 
     * Used to make sure the right Controller is associated to the right row
     *
     */
    class ControllerAndRow {
        private AddSdsController controller;
        private int row;
        
        ControllerAndRow(AddSdsController newController, int row) {
            this.controller = newController;
            this.row = row;
        }
        
        AddSdsController getController() {
            return this.controller;
        }
        
        int getRow() {
            return this.row;
        }
        
        /**
         * hashCode and equals both use the row and the controller, so a new ControllerAndRow with
         * the same values finds an existing entry in a HashSet.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + row;
            result = prime * result + controller.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            ControllerAndRow controllerAndRow = (ControllerAndRow) obj;
            return (controllerAndRow != null && controllerAndRow.getRow() == this.row && controllerAndRow.getController() == this.controller);
        }
        
    }
    
    
    
    /** Constructor is injected by Guice using the @Inject annotation. */
    @Inject
    public MultipleAddSdsController(
            I18Ner i18n,
            ECSWindowManager manager,
            @Core IEventBus bus,
            CommandService commandService,
            IDataModel model,
            Executor executor) {
     
        this.i18n = i18n;
        this.manager = manager;
        this.commandService = commandService;
        this.executor = executor;
        this.warningUtil = new WarningUtil(i18n);
        this.bus = bus;
        this.bus.subscribe(this);
        
        this.model = model; 
        this.exitAction = createExitAction();
        this.submitAction = createSubmitAction();
        this.duplicateAction = createDuplicateAction();
        this.newAction = createNewAction();
        this.removeAction = createRemoveAction();
    }

    private ToggleAction createRemoveAction() {
        ToggleAction removeAction = new ToggleAction(i18n, "bu_del-tooltip", "bu_del", true, false, false) {
            @Override
            public void onActionPerformed(ActionEvent event)
            {
                // The last remaining SDS cannot be removed, so the form always keeps at least one.
                if (MultipleAddSdsController.this.controllers.size() <= 1)
                    return;
                // evalWarnings follows because removeSds drops the removed controller's warnings
                // without re-evaluating OK.
                removeSds(MultipleAddSdsController.this.lastChosenController);
                evalWarnings();
            }
        };
        return removeAction;
    }

    /**
     * Removes the data associated with this SDS from all data trackers.
     * @param controller the controller to remove
     */
    private void removeSds(AddSdsController controller) {
        // Remove IPs
        clearIpsForController(controller, true);

        // Remove <forceClean> tracking from that row
        if (this.forceCleanRequests.remove(controller) && this.forceCleanRequests.isEmpty()) {
            this.panel.setForceCleanOn(false);
        }

        // Remove the controller and its row
        this.controllers.remove(controller);
        // The removed row is read before the shift below, which compares every other row against
        // it.
        int row = this.controllerToRow.remove(controller);

        // Decrement the rows of controllers below the one removed.
        for (Map.Entry<AddSdsController, Integer> entry : this.controllerToRow.entrySet()) {
            if (entry.getValue() > row) {
                entry.setValue(entry.getValue() - 1);
            }
        }
        for (Map.Entry<String, HashSet<AddSdsController>> entry : sdsNameToControllersContaining.entrySet()) {
            HashSet<AddSdsController> controllers = entry.getValue();
            // A name left with a single holder is no longer a duplicate within the form, so that
            // holder stays marked only if the name is taken in the domain.
            if (controllers.remove(controller) && controllers.size() == 1) {
                // One of its duplicate names was just removed, remove the warning for other controller
                AddSdsController controllerWithNoDuplicateNow = controllers.iterator().next();
                toggleWarning(controllerWithNoDuplicateNow, WarningCause.DuplicateName, externalTakenNames.contains(entry.getKey()));
                controllerWithNoDuplicateNow.toggleNameDuplicate(externalTakenNames.contains(entry.getKey()));
            }
        }
     // Remove panel from panel area
        this.panel.removeSds(row);
    }

    /** @return the number of SDS groups*/
    public int getSdsCount() {
        return this.controllers.size();
    }

    /** Listener method. Called when the add SDS call returns; logs the result.
     * @see com.emc.ecs.api.concurrency.IFutureListener#onReady(Object)
     */
    @Override
    public void onReady(CommandResult result) {
        
        // The raw result is taken as an add-SDS response without a type check.
        CommandResult<AddTgtResponse> addTgtResult = result;
        ResultCode resultCode = addTgtResult.getResultCode();
        if (resultCode != ResultCode.SUCCESS) {
            postError(resultCode);
        }
        else {
            AddTgtResponse response = addTgtResult.getResponse();
            postCallSuccess(new Handle(Sds.class, response.getId()));
        }
    }

    public void setLastChosenController( AddSdsController lastChosenController ) {
        this.lastChosenController = lastChosenController;
    }

    /**
     * post a successful cmd api call
     * 
     * @param currentSdsAdded the new sds
     */
    private void postCallSuccess(Handle currentSdsAdded) {
        log.info("Add Sds call finished successfully. SDS id: " + currentSdsAdded.getId());
    }

    /**
     * post a completed addsds
     */
    private void postSuccess() {
        log.info("Add Sds successfully added");
    }

    /**
     * post a failed addsds
     * 
     * @param resultCode the code
     */
    private void postError(ResultCode resultCode) {
        log.info("SDS failed to be added. result code: " + resultCode);

    }

    /** Creates a new SDS panel in the grid with a copy of the selected SDS information. */
    private ToggleAction createDuplicateAction() {

        ToggleAction action = new ToggleAction(i18n, "bu_dupli-tooltip", "bu_dupli", true, false, false) {

            @Override
            public void onActionPerformed(ActionEvent event) {
                AddSdsController newController = createNewController();
                // The device and host name lists are rebuilt with new elements, so editing the
                // copy does not change the source request.
                cloneRequest( MultipleAddSdsController.this.lastChosenController.addSdsRequest, newController.addSdsRequest );
                // The controller is appended before the panel adds its row, so it is the last
                // entry in controllers when the row is shown.
                MultipleAddSdsController.this.panel.addSdsToList();
            }
        };
        return action;
    }

    private void cloneRequest(AddTgtRequest requestFrom, AddTgtRequest requestTo) {
        requestTo.setName(requestFrom.getName());
        requestTo.setDevInfoList(this.deepCloneTgtDevInfoList(requestFrom.getDevInfoList()));
        requestTo.setTgtHostNamesList(this.deepCloneHostnameList(requestFrom.getTgtHostNamesList()));
        requestTo.setPort(requestFrom.getPort());
        requestTo.setRmcacheSizeInMb(requestFrom.getRmcacheSizeInMb());
        requestTo.setBRmcacheEnabled(requestFrom.getBRmcacheEnabled());
        requestTo.setTestMode(requestFrom.getTestMode());
        requestTo.setForceClean(requestFrom.getForceClean());
        requestTo.setDevTestTimeSecs(requestFrom.getDevTestTimeSecs());
        requestTo.setFdKey(requestFrom.getFdKey());
        requestTo.setFsKey(requestFrom.getFsKey());
    }


    /**
     * The source list must not be null. Each device is copied by storage pool key and path, and
     * the name only when it is set.
     */
    private List deepCloneTgtDevInfoList(List<TgtDevInfo> list) {
        LinkedList<TgtDevInfo> newList = new LinkedList<TgtDevInfo>();
        for ( TgtDevInfo tgtDevInfo : list ) {
            TgtDevInfo newInfo = new TgtDevInfo(new SPKey().setId(tgtDevInfo.getSpKey().getId())
                    .setFdKey(tgtDevInfo.getSpKey().getFdKey()), tgtDevInfo.getPath());
            if (tgtDevInfo.getName() != null)
                newInfo.setName(tgtDevInfo.getName());
            newList.add( newInfo );
        }
        return newList;
    }

    private List deepCloneHostnameList(List<TgtHostName> list) {
        LinkedList<TgtHostName> newList = new LinkedList<TgtHostName>();
        for ( TgtHostName tgtHostName : list ) {
            newList.add( new TgtHostName(
                    tgtHostName.getHostName(),
                    tgtHostName.getRole()) );
        }
        return newList;
    }


    /**
     * Creates a new SDS controller and registers it at the next row.
     * @return the new controller
     */
    private AddSdsController createNewController() {
        AddSdsController newController = 
                new AddSdsController(i18n, this.bus, commandService, this.model, this.domain, this, this.executor);
        this.controllers.add(newController);
        // The new controller's row is its index in the list.
        this.controllerToRow.put(newController, this.controllers.size() - 1);
        return newController;
    }

    /**
     * Creates a new panel in the grid. The information is blank.
     * @return a new action
     */
    private ToggleAction createNewAction() {
        ToggleAction action = new ToggleAction(i18n, "bu_new-tooltip", "bu_new", true, false, false) {

            @Override
            public void onActionPerformed(ActionEvent event)
            {
                createNewController();
                MultipleAddSdsController.this.panel.addSdsToList();
            }
        };
        return action;
    }

    /**
     * Creates the action that closes the panel.
     * 
     * @return the exit action
     */
    private ExitAction createExitAction() {
        final String toolTipKey = "close-tooltip";
        final String colorPrefix = "button";
        ExitAction action = new ExitAction(i18n, this.manager, toolTipKey, colorPrefix, false, true)
        {
            @Override
            public ECSPanel getPanel()
            {
                return MultipleAddSdsController.this.panel;
            }
        };
        return action;
    }

    /**
     * Initiate the task to add the SDSs. This is the action from the OK button on the panel
     * @return the toggle action item
     */
    private ToggleAction createSubmitAction() {
        ToggleAction submitAction = new ToggleAction(i18n, null, "button", false, true, false) {

            @Override
            public void onActionPerformed(ActionEvent event)
            {
                // Disable the panels and show the add sds progress
                for (AddSdsController controller : MultipleAddSdsController.this.controllers) {
                    // Inputs are locked and progress is shown before the commands are sent, so
                    // entries cannot change while requests run.
                    controller.togglePanelEnabled(false);
                }
                MultipleAddSdsController.this.manager.setPanelModal(MultipleAddSdsController.this.panel, false);
                togglePanelEnabled(false);
                MultipleAddSdsController.this.panel.setAllSdsProgress();
                gatherCommandsAndExecute();
            }
        };
        return submitAction;
    }

    /**
     * @param enabled whether the panel is enabled
     */
    public void togglePanelEnabled(boolean enabled) {
        this.panel.toggleEnabled( enabled );
    }
    
    public void setFailedPanelsEnabled(boolean enabled) {
        for (AddSdsController controller : this.controllers) {
            if (!controller.isFinishedSuccessful())
                controller.togglePanelEnabled(enabled);
        }   
    }

    /**
     * @param enabled whether the SDS panels are enabled
     */
    public void setPanelsEnabled( boolean enabled ) {
        for ( AddSdsController controller : this.controllers ) {
            controller.togglePanelEnabled(enabled);
        }   
    }


    /** Go through each panel not yet added successfully and create a SingleAction for it  */
    private void gatherCommandsAndExecute() {

        // When they all finished, an action tells us the result. It ignores the specific return values. Just checks for success or fail. 
        IActionFinishedListener addSdsCompletedListener = new IActionFinishedListener() {

            /* (non-Javadoc)
             * @see com.emc.ecs.actions.IActionFinishedListener#completedAction(com.emc.ecs.actions.ECSAction, com.emc.ecs.api.net.CommandResult)
             */
            @Override
            public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
                log.info("Completed all sds additions! result: " + result.getResultCode());
                if ( result.getResultCode() != ResultCode.SUCCESS ) {
                    // the panels that succeeded will be disabled so the user can't edit it. Otherwise it might cause false information given.
                    MultipleAddSdsController.this.setFailedPanelsEnabled(true);
                    // On retry, gatherCommandsAndExecute skips SDSs already added, so none is sent
                    // twice.
                    MultipleAddSdsController.this.panel.enableRetry();
                }
            }

            /* (non-Javadoc)
             * @see com.emc.ecs.actions.IActionFinishedListener#executor()
             */
            @Override
            public Executor executor() {
                return MultipleAddSdsController.this.executor;
            }
        };

        AggregatedAction addAllSdsAction = new AggregatedAction(addSdsCompletedListener, this.bus);
        ArrayList<SingleAction<AddTgtResponse>> actions = new ArrayList<SingleAction<AddTgtResponse>>();
        for (final AddSdsController controller : this.controllers) {

            // SDSs already added are not sent again.
            if (controller.isFinishedSuccessful())
                continue;

            SingleAction<AddTgtResponse> singleAddSdsAction = new SingleAction<AddTgtResponse>(new IFutureListener<CommandResult<AddTgtResponse>>() {

                @Override
                public void onReady(CommandResult<AddTgtResponse> result) {
                    // The index is looked up when the result arrives, matching the SDS's current
                    // panel row.
                    int sdsNum = MultipleAddSdsController.this.controllers.indexOf( controller );
                    MultipleAddSdsController.this.panel.setSdsSuccess(sdsNum, result.getResultCode() == ResultCode.SUCCESS);
                    if ( result.getResultCode() != ResultCode.SUCCESS ) {
                        controller.setError(result.getResultCode().name());
                    } else {
                        controller.setFinishedSuccessful(true);
                    }
                }

            }, false) {

                @Override
                public FutureCommandResult<AddTgtResponse> execute() {
                    FutureCommandResult<AddTgtResponse> result;
                    try {
                        result = MultipleAddSdsController.this.commandService.addSds( controller.addSdsRequest );
                        return result;
                    } catch (Exception e) {
                        // If the call throws, the SDS is marked failed at once and no future is
                        // returned.
                        log.error("Could not complete addSdsRequest" , e);
                        MultipleAddSdsController.this.panel.setSdsSuccess(MultipleAddSdsController.this.controllers.indexOf(controller), false);
                        controller.setError(ResultCode.ERROR.name()); // Would rather have a message specific to the exception but this works for now
                        return null;
                    }
                }
            };
            actions.add( singleAddSdsAction );
        }
        addAllSdsAction.addActions( actions );
        addAllSdsAction.executeWrapper();
    }

    /** As the domain is known to the panel that created this controller, it set the domain here
     * @param domain
     */
    public void setDomain(Handle domain) {
        this.domain = domain;
        // This fills the externally taken names and ip:ports that updateName and updateIp compare
        // against. It must run before entries are edited, and before createNewController, which
        // hands this.domain to each new controller.
        CommonController.gatherDuplicatesFromModelForSds(this.model, externalTakenIps, externalTakenNames, domain, null);
    }

    /** @return the exitAction */
    public ToggleAction getExitAction() {
        return this.exitAction;
    }
    
    /** @return the removeAction */
    public ToggleAction getRemoveAction() {
        return this.removeAction;
    }

    /** @return the submitAction */
    public ToggleAction getSubmitAction() {
        return this.submitAction;
    }

    /** @return the duplicateAction */
    public ToggleAction getDuplicateAction() {
        return this.duplicateAction;
    }

    /** @return the newAction */
    public ToggleAction getNewAction() {
        return this.newAction;
    }

    /**
     * attaches the panel used to get the user input regarding the command
     * 
     * @param panel
     * @see com.emc.ecs.ui.commands.addsds.MultipleAddSdsPanel
     */
    public void setPanel(MultipleAddSdsPanel panel) {
        this.panel = panel;
    }

    /**
     * Returns the last controller in order of list
     * 
     * When a new controller is last created, this function is easiest way to obtain it when immediately displayed on the panel
     */
    public AddSdsController getLastCreatedController() {
        // This throws if no controller exists yet.
        return this.controllers.get(this.controllers.size()-1);
    }

    /**
     * Evaluates if there are duplicate name warnings and toggles the duplicate name warnings accordingly
     * @param addSdsController the panel that is checked
     */
    public void updateName(AddSdsController addSdsController, String oldName, String newName) {

        // The controller leaves the set of its old name. If exactly one controller keeps that
        // name, it stays marked only if the name is taken in the domain.
        HashSet<AddSdsController> controllersWithOldName = sdsNameToControllersContaining.get(oldName);
        if (controllersWithOldName != null) {
            controllersWithOldName.remove(addSdsController);
            if (controllersWithOldName.size() == 1) {
                for (AddSdsController singleController : controllersWithOldName) {
                    singleController.toggleNameDuplicate(externalTakenNames.contains(oldName));
                    toggleWarning(singleController, WarningCause.DuplicateName, externalTakenNames.contains(oldName));
                }
                
            }
            // Clean up the old name in case its duplicate
            addSdsController.toggleNameDuplicate(false);
            toggleWarning(addSdsController, WarningCause.DuplicateName, false);
        }
        
        // A space counts as an illegal character. The warning is toggled only when the old and new
        // names differ in this respect.
        boolean oldNameContainsIllegalChars = oldName != null && oldName.contains(" ");
        boolean newNameContainsIllegalChars = newName != null && newName.contains(" ");
        if (oldNameContainsIllegalChars != newNameContainsIllegalChars) {
            addSdsController.toggleIllegalChars(newNameContainsIllegalChars);
            toggleWarning(addSdsController, WarningCause.IllegalChars, newNameContainsIllegalChars);
        }
        
        // newName must not be null. An empty name is never tracked, so blank fields never count as
        // duplicates.
        if (newName.length() > 0){
            HashSet<AddSdsController> controllersWithNewName = sdsNameToControllersContaining.get(newName);
            if (controllersWithNewName == null) {
                controllersWithNewName = new HashSet<AddSdsController>();
                sdsNameToControllersContaining.put(newName, controllersWithNewName);
            }
            controllersWithNewName.add(addSdsController);
            // If two or more SDSs in this form share the name, all of them are marked. Otherwise
            // the name is checked against names already used in the domain.
            if (controllersWithNewName.size() > 1) {
                for (AddSdsController singleController : controllersWithNewName) {
                    toggleWarning(singleController, WarningCause.DuplicateName, true);
                    singleController.toggleNameDuplicate(true);
                }
            }
            else if (externalTakenNames.contains(newName)) {
                toggleWarning(addSdsController, WarningCause.DuplicateName, true);
                addSdsController.toggleNameDuplicate(true);
            }
        }
    }

    /**
     * Records whether the device has duplicates and displays a warning if the SDS has any duplicate devices
     */
    public void updateDevDuplicate(AddSdsController controller, boolean isWarning) {
        toggleWarning(controller, WarningCause.DuplicateDev, isWarning);
    }

    /**
     * Records whether the storage pool has been deleted prior to creating the SDS. Create a warning in this case.
     */
    public void toggleSpMissing(AddSdsController controller, boolean isWarning) {
        toggleWarning(controller, WarningCause.MissingSpOnStoragePool, isWarning);
    }

    /**
     * Updates warnings if a device on a certain SDS controller is empty.
     */
    public void updateDevEmpty(AddSdsController controller, boolean isEmpty) {
        toggleWarning(controller, WarningCause.EmptyDevice, isEmpty);
    }

    /** Update illegal characters in the individual name fields of the devices. **/
    public void updateDevIllegalChars(AddSdsController controller, boolean illegalChars) {
        toggleWarning(controller, WarningCause.IllegalChars, illegalChars);
    }

    /**
     * Toggle the warning about the port being out of bounds.
     * @param controller
     * @param warn true if there should be a warning, false if it is okay.
     */
    public void updatePortWarning(AddSdsController controller, boolean warn) {
        toggleWarning(controller, WarningCause.PortNotInBounds, warn);
    }

    /**
     * Toggle the warning about IP roles not being filled in.
     * @param controller
     * @param isAllSelected true if all IP roles are selected, false if there should be a warning.
     */
    public void updateAllIpRolesSelected(AddSdsController controller, boolean isAllSelected) {
        toggleWarning(controller, WarningCause.NotAllIpRolesDefined, !isAllSelected);
    }
    /**
     * Toggle the warning about no devices being present.
     * @param controller
     * @param warn true if there should be a warning, false if it is okay.
     */
    public void updateNoDevicesSelected(AddSdsController controller, boolean warn) {
        toggleWarning(controller, WarningCause.NoDeviceDefined, warn);
    }

    /**
     * Toggle the warning about RamCacheSize being empty if unchecked.
     * @param controller
     * @param empty true if there should be a warning, false if it is okay.
     */
    public void updateRamCacheWarning(AddSdsController controller, boolean empty) {
        toggleWarning(controller, WarningCause.RamCacheEmpty, empty);
    }

    /**
     * Toggle the warning about the Timeout being empty when Device Timeout is checked.
     * @param controller
     * @param empty true if there should be a warning, false if it is okay.
     */
    public void updateTimeoutWarning(AddSdsController controller, boolean empty) {
        toggleWarning(controller, WarningCause.TimeoutEmpty, empty);
    }

    /**
     * Removes all IPs listed in each controller from the tracking maps that tell the controller if there are duplicate IPs.
     * If not removing the controller, instantiate the IPs again
     * Do nothing if no IPs exist for this controller
     */
    public void clearIpsForController(AddSdsController controller, boolean isRemovingController) {
        // This does nothing for a controller that never registered an IP.
        if (this.controllersIps.containsKey(controller)) {
            for (String ip : this.controllersIps.get(controller).keySet()) {

                HashSet<ControllerAndRow> entriesToRemove = Sets.newHashSet(); 
                HashSet<ControllerAndRow> otherControllerRowsWithThisIp = Sets.newHashSet();
                // Keys of controllersIps are the same ip:port strings used as keys of
                // ipToControllersContaining.
                for (ControllerAndRow controllerAndRow : ipToControllersContaining.get(ip)) {
                    if (controller.equals(controllerAndRow.getController())) {
                        entriesToRemove.add(controllerAndRow);
                    }
                    else {
                        otherControllerRowsWithThisIp.add(controllerAndRow);
                    }
                }
                this.ipToControllersContaining.get(ip).removeAll(entriesToRemove);
                
                // If exactly one other row keeps this ip:port, it no longer clashes within the form,
                // so its mark stays only if the domain takes it. With two or more left, they still duplicate each other
                // and stay marked.
                if (otherControllerRowsWithThisIp.size() == 1) {
                    // One of its duplicate ips has just been removed altogether, remove the warning for that other controller and panel
                    ControllerAndRow controllerRowToRemoveDupIpFrom = otherControllerRowsWithThisIp.iterator().next();
                    AddSdsController controllerToRemoveDupIpFrom = controllerRowToRemoveDupIpFrom.getController();
                    this.controllerDuplicateIps.get(controllerToRemoveDupIpFrom).remove(ip);
                    controllerToRemoveDupIpFrom.toggleIpDuplicate(controllerRowToRemoveDupIpFrom.getRow(), this.externalTakenIps.contains(ip));
                    // The DuplicateIp warning is lowered only when none of that controller's
                    // ip:ports are duplicated any more.
                    if (this.controllerDuplicateIps.get(controllerToRemoveDupIpFrom).isEmpty() && !controllerHasTakenIp(controllerToRemoveDupIpFrom)) {
                        toggleWarning(controllerToRemoveDupIpFrom, WarningCause.DuplicateIp, false);
                    }
                }
            }

            // The kept controller starts with empty tracking, so its IPs can be registered again
            // through updateIp.
            if (!isRemovingController) {
                // start anew AND RE-INITIALIZE THE IPS PER WARNINGS and CONTROLLERSIPS.
                this.controllerDuplicateIps.put(controller, new HashSet<String>());
                this.controllersIps.put(controller, new HashMap<String, Integer>() );
                if (this.controllerWarnings.containsKey(controller)) {
                    this.controllerWarnings.get(controller).remove(WarningCause.DuplicateIp);
                    toggleWarning(controller, WarningCause.DuplicateIp, false);
                }
            }
            else {
                // removing this controller so remove all tracking
                this.controllerDuplicateIps.remove(controller);
                this.controllersIps.remove(controller);
                // This also drops the controller's warnings, which is why the remove action calls
                // evalWarnings afterwards.
                this.controllerWarnings.remove(controller);
            }

        }
    }

    /**
     * See if there are duplicate IPs with this new one, including this one
     * @param addSdsController the controller where the change in IP took place
     * @param newIp the new IP
     * @param prevIp the old IP or for a newly added IP occuring from an addIpPanel, this param is null
     */
    protected void updateIp(AddSdsController addSdsController, String prevIp, String newIp, int ipNum, Integer prevPort, Integer newPort) {
        // remove the old ip from entries in this controller
        HashMap<String, Integer> controllerIps = this.controllersIps.get(addSdsController); 
        if (controllerIps == null) {
            controllerIps = new HashMap<String, Integer>();
            this.controllersIps.put(addSdsController, controllerIps);
        }
        String prevIpPort = prevIp+":"+prevPort;
        String newIpPort = newIp + ":" + newPort;
        if ( prevIpPort != null ) {
            // A key not yet counted is put at 0 so that the next check removes it. This is what
            // happens to the "null:null" key of a new row.
            if (!controllerIps.containsKey(prevIpPort)) {
                controllerIps.put(prevIpPort, 0);
            }
            // Counts how often each ip:port is listed in this controller. A count of 1 drops the
            // key, while a count of 2 becomes 1, so the key stays as long as another row still
            // lists it.
            if (controllerIps.get(prevIpPort) <= 1) {
                controllerIps.remove(prevIpPort);
            }
            else {
                controllerIps.put(prevIpPort, controllerIps.get(prevIpPort)-1);
            }
        }
        // add the new ip to the entries in this controller
        if (controllerIps.get(newIpPort) == null) {
            controllerIps.put(newIpPort, 1);
        }
        else {
            controllerIps.put(newIpPort, controllerIps.get(newIpPort) + 1);
        }

        // The check runs on the bare IP, not on the ip:port key.
        if (!HostnameValidation.isSupportedIp(newIp)) {
            addSdsController.toggleIpNotSupported(ipNum, true);
            toggleWarning(addSdsController, WarningCause.IpNotSupported, true);
        }
        else {
            addSdsController.toggleIpNotSupported(ipNum, false);
            // The IpNotSupported warning is cleared only when no ip:port of this controller is
            // unsupported. controllerHasBadIp also sees the key just added above.
            if (!controllerHasBadIp(addSdsController)) {
                toggleWarning(addSdsController, WarningCause.IpNotSupported, false);
            }
        }

        // These are the rows that held the old ip:port across all controllers. Removal works by
        // building a new ControllerAndRow, which relies on equality by row and controller
        // instance.
        HashSet<ControllerAndRow> controllersWithOldName = this.ipToControllersContaining.get(prevIpPort);
        if (controllersWithOldName != null) {
            controllersWithOldName.remove(new ControllerAndRow(addSdsController, ipNum));
            // Once only one row still has the old ip:port, that row is no longer a duplicate and
            // its mark is cleared.
            if (controllersWithOldName.size() == 1) {
                ControllerAndRow controllerAndRow = controllersWithOldName.iterator().next();
                removeIpFromDuplicatesForControllerIfNecessary(controllersWithOldName,
                        controllerAndRow.getController(), prevIpPort, newIpPort, controllerAndRow.getRow());
            }

            // Clean up the old ip in case its duplicate
            removeIpFromDuplicatesForControllerIfNecessary(controllersWithOldName, addSdsController, 
                    prevIpPort, newIpPort, ipNum);
        }
        
        HashSet<ControllerAndRow> controllersWithNewName = this.ipToControllersContaining.get(newIpPort);
        if (controllersWithNewName == null) {
            controllersWithNewName = new HashSet<ControllerAndRow>();
            this.ipToControllersContaining.put(newIpPort, controllersWithNewName);
        }
        controllersWithNewName.add(new ControllerAndRow(addSdsController, ipNum));
        
        // Two or more rows with the same ip:port are duplicates, whether they are in different
        // controllers or the same one. Every holder is marked on its row, the key is recorded in
        // its duplicate set, and its warning is raised.
        if (controllersWithNewName.size() > 1) {
            for (ControllerAndRow singleController : controllersWithNewName) {

                HashSet<String> duplicateIps = this.controllerDuplicateIps.get(singleController.getController());
                if (duplicateIps == null) {
                    duplicateIps = new HashSet<String>();
                    this.controllerDuplicateIps.put(singleController.getController(), duplicateIps);
                }
                singleController.getController().toggleIpDuplicate(singleController.getRow(), true);
                duplicateIps.add( newIpPort);
                addSdsController.toggleIpDuplicate(ipNum, true);
                toggleWarning(singleController.getController(), WarningCause.DuplicateIp, true);
            }
        }
        else if (externalTakenIps.contains(newIpPort)) {
            addSdsController.toggleIpDuplicate(ipNum, true);
            toggleWarning(addSdsController, WarningCause.DuplicateIp, true);
        } else {
            // Only the row mark is cleared here. Any remaining DuplicateIp warning was already
            // settled through removeIpFromDuplicatesForControllerIfNecessary.
            addSdsController.toggleIpDuplicate(ipNum, false);
        }
    }

    private boolean controllerHasBadIp(AddSdsController addSdsController) {
        // The controller must have an entry in controllersIps, or this throws. updateIp creates
        // the entry before calling here.
        for (String ip : this.controllersIps.get(addSdsController).keySet()) {
            // Keys are stored as ip:port, so the colon is always present.
            if (!HostnameValidation.isSupportedIp(ip.substring(0, ip.indexOf(":")))) {
                return true;
            }
        }
        return false;
    }

    private boolean controllerHasTakenIp(AddSdsController addSdsController) {
        for (String ip : this.controllersIps.get(addSdsController).keySet()) {
            if (this.externalTakenIps.contains(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the old ip:port from this controller's duplicate set, and resets the row mark, when
     * the controller no longer holds any of the remaining rows for it, or when only one row is
     * left. The loop only breaks once the controller is found past the first position, so i ends
     * at 1 only when the set held exactly one row. An empty set leaves i at 0 with no match, so it
     * is also cleared.
     */
    private void removeIpFromDuplicatesForControllerIfNecessary(
            HashSet<ControllerAndRow> controllersWithOldName, AddSdsController controller, String prevIp, String newIp, int row) {
        HashSet<String> duplicateIps = this.controllerDuplicateIps.get(controller);
        // A set made here is not stored back in controllerDuplicateIps. It only feeds the warning
        // decision below.
        if (duplicateIps == null)
            duplicateIps = new HashSet<String>();
        boolean ipStillInController = false;
        int i = 0;
        for (ControllerAndRow controllerAndRow : controllersWithOldName) {
            i++;
            if (controller.equals(controllerAndRow.getController())) {
                ipStillInController = true;
                if (i > 1)
                    break;
            }
        }
        if (!ipStillInController || i == 1) {
            duplicateIps.remove(prevIp);
            // After clearing, the row stays marked only if the old ip:port is already taken by an
            // SDS in the data model. updateIp then marks the changed row for its new ip:port.
            controller.toggleIpDuplicate(row, this.externalTakenIps.contains(prevIp) );
        }
        // The DuplicateIp warning stays on while this controller still has any duplicated ip:port,
        // or while any of its ip:ports is taken externally.
        toggleWarning(controller, WarningCause.DuplicateIp, !duplicateIps.isEmpty() || controllerHasTakenIp(controller));
    }

    /**
     * First removes or clears the cause of warning from the controllerWarnings map and then sets it only if it should be there.
     * Warning exists when there is a duplicate IP name or SDS name 
     */
    private void toggleWarning(AddSdsController controller, WarningCause cause, boolean warn) {
        // Every toggle also refreshes the panel and the OK button, so setPanel must have been
        // called before any warning is raised.
        if (!this.controllerWarnings.containsKey(controller))
            this.controllerWarnings.put(controller, new HashSet<WarningCause>());
        if (!warn)
            this.controllerWarnings.get(controller).remove(cause);
        else
            this.controllerWarnings.get(controller).add(cause);
        this.panel.toggleSdsWarning( controller, warn, cause );
        evalWarnings();
    }

    /**
    * Evaluates the warnings within the saved record controllerWarnings and decides whether or not to allow the OK button to be enabled.
    * Called from toggleWarning and from the remove action.
    */
    private void evalWarnings() {
        // OK is enabled only when every controller's warning set is empty. Controllers with no
        // entry never block it.
        this.okEnabled = true;
        for (HashSet<WarningCause> causes : this.controllerWarnings.values())
            if (!causes.isEmpty()) {
                this.okEnabled = false;
                break;
            }
        this.panel.toggleOkEnabled(this.okEnabled);
    }
}
