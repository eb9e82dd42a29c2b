/*
 * Drives one property sheet panel for a single model element: a system, protection domain, storage
 * pool, fault set, SDS, device, volume or SDC. setPanel or setElement runs initPropSheet, which
 * drops the previous bus proxy and matrix subscription, configures the controller and layout for
 * the element's type, and writes a snapshot of every getter's value into the panel. It then
 * refreshes the relationship tree and alerts, subscribes to fast-changing properties, and starts
 * the event synchronizer. After that, bus handlers keep the sheet current from matrix rows, change
 * events, interset changes, alerts, preference changes and aging ticks. The handlers share the
 * oldValues map, the openedAccordion label and the lastRow. fieldToGetter, nonSimpleProps and
 * interSets must be filled by the time configureController returns, because initPropSheet iterates
 * them right after.
 */
package com.emc.ecs.ui.propsheet;

import com.dyuproject.protostuff.Schema;
import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.AbstractHandled;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.api.net.gen.QueryDeviceTestResultsResponse;
import com.emc.ecs.api.net.gen.SingleDevTestResults;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.events.AlertAddedEvent;
import com.emc.ecs.model.events.AlertRemovedEvent;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.ImmutableMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.model.matrix.Subscription;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.frames.ExitAction;
import com.emc.ecs.ui.locale.LocaleService;
import com.emc.ecs.ui.taskbar.TaskController;
import com.emc.ecs.ui.taskbar.TaskbarController;
import com.emc.ecs.ui.taskbar.TasksAggregatorController;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.util.AgingTickerEvent;
import com.emc.ecs.util.eventbus.EventsSynchronizer;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.inject.Inject;

import java.awt.Component;
import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropSheetController implements TaskController {


    public IDataModel getModel() {
        return this.model;
    }

    /**
     * Set through setPanel, which also runs the first initialisation; every update path writes
     * into this panel's component maps.
     */
    protected PropSheetPanel panel;

    /**
     * Handle of the element being shown; when it is null, or the model no longer has the object,
     * initPropSheet returns before configuring anything.
     */
    protected Handle element;
    /*
     * Properties that matrix sheets should refresh with a periodic time tick
     */
    protected Set<Property> fastChangingProps;
    /*
     * Key=field name
     * Value=Routines
     */
    protected HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps;
    /**
     * Source of IMatrixRow updates; subscriptions are keyed by this controller, so contextChanged
     * and shutdown can remove all of them in one call.
     */
    protected final FastChangingPropertyModel matrix;
    private Timer timer;
    protected final IDataModel model;
    protected final IEventBus bus;
    protected final ExecutorService executor;

    /*
     * Key = The unique identifier custom generated for this element
     * Val = The class associated with this intersect
     */
    protected HashMap<String, Class> interSets;
    /**
     * Maps a property name to a no-argument getter, as built by getFieldValue; the key "id" is
     * shown in hex and the key "name" is read by getTaskName.
     */
    protected HashMap<String, Method> fieldToGetter;
    /**
     * Recreated on every initPropSheet and disposed before the next one, so only the current
     * element's proxy is active; playEvents is called only once the sheet is populated.
     */
    private EventsSynchronizer busProxy;
    protected static final Logger log = LoggerFactory.getLogger(PropSheetController.class);
    private final TasksAggregatorController propertySheetsList;
    private final I18Ner i18n;
    /**
     * Scratch state handed to every GuiChangingCommand; cleared on each initialisation so values
     * from a previous element do not leak into the new one.
     */
    private HashMap<String, Object> oldValues;
    /**
     * Protostuff schema of the element type, used by the ChangeEvent handler to turn a numeric
     * field number into a field name; it is replaced only when the element type changes.
     */
    private Schema elementSchema;
    /**
     * Label of the accordion section currently expanded, or null when none is open; it survives a
     * same-type element switch when that section still exists.
     */
    private String openedAccordion;
    /**
     * Static, type-keyed table built once by fillRelationsTreeMap; lookups use the exact runtime
     * class of an element.
     */
    private static HashMap<Class, relationTreeMapObject> relationsTreeMap = fillRelationsTreeMap();

    private final ECSWindowManager manager;
    private final LocaleService localeService;


    /**
     * Pairs the relationship tree bucket for a type with the parent types whose ids that type
     * holds through a get<SimpleName>Id getter.
     */
    private static class relationTreeMapObject {
        public RelationshipController.ElementsByOrder elementsByOrder;
        public Class[] parentTypes;

        public relationTreeMapObject(RelationshipController.ElementsByOrder elementsByOrder, Class... parentTypes) {

            this.elementsByOrder = elementsByOrder;
            this.parentTypes = parentTypes;
        }
    }

    /**
     * Most recent matrix row for the current element; reset to null on each initialisation so
     * rowWithChanges treats the next row as entirely new.
     */
    private IMatrixRow lastRow = null;
    private final PreferencesService preferences;
    private final CommandService commandService;
    protected final ActionManager actionManager;
    private final AlertServer alertServer;
    private RelationshipController relationsTreeController;

    /**
     * Stops event delivery and matrix updates for this sheet; the panel and the element handle are
     * left as they are.
     */
    public void shutdown() {
        if (busProxy != null) {
            busProxy.dispose();
        }
        matrix.removeAllSubscriptions(this);
    }

    public RelationshipController getRelationsTreeController() {
        return relationsTreeController;
    }

    /**
     * Sets the element only after delegating, and no panel exists yet, so nothing is loaded until
     * setPanel is called.
     */
    public PropSheetController(Handle id,
                               FastChangingPropertyModel matrix, IDataModel model, @Core IEventBus bus,
                               ExecutorService executor,
                               TasksAggregatorController propertySheetsList,
                               I18Ner i18n,
                               ECSWindowManager manager,
                               LocaleService localeService,
                               PreferencesService preferences,
                               CommandService commandService,
                               ActionManager actionManager,
                               AlertServer alertServer) {
        this(matrix, model, bus, executor, propertySheetsList, i18n, manager, localeService, preferences, commandService, actionManager, alertServer);
        this.element = id;
    }

    /**
     * Injected form with no element; element stays null until setElement, and oldValues is the
     * only state created here.
     */
    @Inject
    public PropSheetController(
            FastChangingPropertyModel matrix, IDataModel model, @Core IEventBus bus,
            ExecutorService executor,
            TasksAggregatorController propertySheetsList,
            I18Ner i18n,
            ECSWindowManager manager,
            LocaleService localeService,
            PreferencesService preferences,
            CommandService commandService,
            ActionManager actionManager,
            AlertServer alertServer) {

        this.i18n = i18n;
        this.localeService = localeService;
        this.manager = manager;

        this.matrix = matrix;
        this.model = model;
        this.bus = bus;
        this.preferences = preferences;
        this.executor = executor;
        this.propertySheetsList = propertySheetsList;
        this.commandService = commandService;
        this.actionManager = actionManager;
        this.alertServer = alertServer;

        oldValues = new HashMap<>();

    }

    /**
     * Key is a property name, value is the list of commands that render that property when it
     * cannot go into a plain text field.
     */
    public void setNonSimpleProps(HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps) {
        this.nonSimpleProps = nonSimpleProps;
    }

    /**
     * On each aging tick every FastChangingCommand is told the current wall-clock time and the
     * tick delta, so it can mark stale values; nonSimpleProps must already be set.
     */
    @Handler
    public void handle(AgingTickerEvent event) {
        for (List<GuiChangingCommand<Object, PropSheetPanel>> commands : nonSimpleProps.values()) {
            for (GuiChangingCommand<Object, PropSheetPanel> command : commands) {
                if (command instanceof FastChangingCommand) {
                    ((FastChangingCommand) command).setAged(panel, System.currentTimeMillis(), event.getDelta());
                }
            }
        }
    }

    public void setFastChangingProps(Set<Property> fastChangingProps) {
        this.fastChangingProps = fastChangingProps;
    }

    public void setFieldToGetter(HashMap<String, Method> fieldToGetter) {
        this.fieldToGetter = fieldToGetter;
    }

    /**
     * Rebuilds the map from scratch; keys come from model.getIntersetKey with the current element,
     * so this must run while element holds the handle being shown, and these keys are what
     * InterSetChangeEvent keys are matched against.
     */
    public void setInterSets(Set<Class> interSets) {
        this.interSets = new HashMap<>();
        for(Class intersetType : interSets) {
            this.interSets.put(model.getIntersetKey(element, intersetType), intersetType);
        }
    }

    /**
     * Initialises with a null previous element, which counts as a type change: the accordion
     * panels are cleared and the type's layout is built.
     */
    public void setPanel(PropSheetPanel panel) {
        this.panel = panel;
        initPropSheet(null);
    }

    /**
     * Passes the previous handle on so that a switch to an element of the same type keeps the
     * existing layout and relationship tree.
     */
    public void setElement(Handle id) {
        Handle oldElement = this.element;
        this.element = id;
        contextChanged(oldElement);
    }

    /**
     * Picks the first type branch that matches, runs that type's configurator, and works out a
     * display name with type-specific fallbacks. Only on a type change does it install the schema,
     * the tree buckets, a new RelationshipController and the layout. An unsupported type is logged
     * and thrown as UnsupportedElementType. Afterwards it applies the advanced-view preference,
     * sets the title and decides which accordion section is open.
     */
    private void configureController(boolean sameType) throws UnsupportedElementType {

        if(panel != null) {
            String elementName = "";
            List<RelationshipController.ElementsByOrder>  intersetsInTree = new ArrayList<>();
            if(Sds.class.isAssignableFrom(element.getType())){
                SdsControllerConfigurator.configure(this, i18n, model);
                // An SDS without a name is labelled with the address of its first SDS IP, which
                // assumes the SDS has at least one IP entry.
                elementName = ((Sds)(model.getObject(Sds.class, element.getId()))).getName();
                if (elementName == null) {
                    elementName = ((Sds)(model.getObject(Sds.class, element.getId()))).getSdsIps(0).getIp();
                }
                // Same-type switches skip this block, so the existing layout and tree controller
                // are reused and only the values are refreshed.
                if(!sameType){
                    elementSchema = Sds.getSchema();
                    intersetsInTree.add(RelationshipController.ElementsByOrder.PD);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.FaultSet);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.DEVICE);
                    relationsTreeController = new RelationshipController(i18n, intersetsInTree, this);
                    panel.setupSdsLayout();
                }
            }else if(Device.class.isAssignableFrom(element.getType())) {
                DeviceControllerConfigurator.configure(this, i18n, model);
                elementName = ((Device)(model.getObject(Device.class, element.getId()))).getName();
                if (elementName == null) {
                    elementName = ((Device)(model.getObject(Device.class, element.getId()))).getDeviceOriginalPathname();
                }
                if(!sameType){
                    elementSchema = Device.getSchema();
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SDS);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SP);
                    relationsTreeController = new RelationshipController(i18n, intersetsInTree, this);
                    panel.setupDeviceLayout();
                }
                // Requested on every configuration, including same-type switches, because test
                // results belong to a single device.
                getDeviceTestResults();
            }else if(ProtectionDomain.class.isAssignableFrom(element.getType())) {
                PdControllerConfigurator.configure(this, i18n);
                elementName = ((ProtectionDomain)(model.getObject(ProtectionDomain.class, element.getId()))).getName();
                if(!sameType){
                    elementSchema = ProtectionDomain.getSchema();
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SYSTEM);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SP);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.FaultSet);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SDS);
                    relationsTreeController = new RelationshipController(i18n, intersetsInTree, this);
                    panel.setupPdLayout();
                }
            }else if(StoragePool.class.isAssignableFrom(element.getType())) {
                SpControllerConfigurator.configure(this, i18n, model);
                elementName = ((StoragePool)(model.getObject(StoragePool.class, element.getId()))).getName();
                if(!sameType){
                    elementSchema = StoragePool.getSchema();
                    intersetsInTree.add(RelationshipController.ElementsByOrder.PD);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.DEVICE);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.VOLUME);
                    relationsTreeController = new RelationshipController(i18n, intersetsInTree, this);
                    panel.setupSpLayout();
                }
            }else if(Volume.class.isAssignableFrom(element.getType())) {
                VolumeControllerConfigurator.configure(this, i18n, model , localeService);
                elementName = ((Volume)(model.getObject(Volume.class, element.getId()))).getName();
                if(!sameType){
                    elementSchema = Volume.getSchema();
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SP);
                    relationsTreeController = new RelationshipController(i18n, intersetsInTree, this);
                    panel.setupVolumeLayout();
                }
            }else if(Sdc.class.isAssignableFrom(element.getType())) {
                SdcControllerConfigurator.configure(this, i18n, model);
                elementName = ((Sdc)(model.getObject(Sdc.class, element.getId()))).getName();
                if(!sameType){
                    elementSchema = Sdc.getSchema();
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SYSTEM);
                    relationsTreeController = new RelationshipController(i18n, intersetsInTree, this);
                    panel.setupSdcLayout();
                }
            }else if(com.emc.ecs.api.model.gen.System.class.isAssignableFrom(element.getType())) {
                SystemControllerConfigurator.configure(this, i18n);
                elementName = ((com.emc.ecs.api.model.gen.System)(model.getObject(com.emc.ecs.api.model.gen.System.class, element.getId()))).getName();
                if(!sameType){
                    elementSchema = com.emc.ecs.api.model.gen.System.getSchema();
                    intersetsInTree.add(RelationshipController.ElementsByOrder.PD);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SDC);
                    relationsTreeController = new RelationshipController(i18n, intersetsInTree, this);
                    panel.setupSystemLayout();
                }
            }else if (FaultSet.class.isAssignableFrom(element.getType())) {
                FaultSetControllerConfigurator.configure(this, i18n, model);
                elementName = ((FaultSet) (model.getObject(FaultSet.class, element.getId()))).getName();
                if (!sameType) {
                    elementSchema = FaultSet.getSchema();
                    intersetsInTree.add(RelationshipController.ElementsByOrder.PD);
                    intersetsInTree.add(RelationshipController.ElementsByOrder.SDS);
                    relationsTreeController = new RelationshipController(i18n, intersetsInTree, this);
                    panel.setupFaultSetLayout();
                }

            }else {
                log.error("Unable to configure property sheet for unsupported type {}", element.getType());
                throw new UnsupportedElementType();
            }
            // The advanced components are shown only when the stored preference value is exactly
            // Boolean.TRUE; a null or missing value hides them.
            toggleAdvancedVisible(Boolean.TRUE.equals(preferences.get(PreferenceKey.SheetAdvancedView).getValue()));
            // Types with no fallback, such as a storage pool with no name, end up here; for
            // example an id of 255 gives the title text "ff".
            if(elementName == null){
                elementName = Long.toHexString(element.getId());
            }
            ((JLabel) panel.components.get("title")).setText(i18n.x("sheet-title-" + element.getType().getSimpleName(), elementName));
            panel.components.get("title").setToolTipText(i18n.x("sheet-title-" + element.getType().getSimpleName(), elementName));

            // After a type change the accordion map was cleared, so the lookup fails and the open
            // section is reset; the section stays open only across a same-type switch that still
            // has it.
            if(openedAccordion == null || panel.getAccordionPanels().get(openedAccordion) == null){
                openedAccordion = null;
            } else {
                // the previously opened accordion is still available, keep it
                return;
            }
            // Opens the "essentials" section by clicking the first JButton in it; the click is
            // queued on the Swing event thread, and the break ensures only one click is queued.
            for(Component comp : ((JPanel)panel.getAccordionPanels().get("essentials")).getComponents()){
                if(comp instanceof JButton){
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ((JButton) comp).doClick();
                        }
                    });
                    break;
                }

            }
        }
    }

    /**
     * Returns a toggle for one accordion section. With "a" open and label "b", it clicks a's first
     * button to collapse "a" and records "b" as open. With "b" open and label "b", it records none
     * as open. With none open, it records the label.
     */
    public Callable getExpandAction(final String label){
        return new Callable() {
            public Object call() throws Exception {
                if(openedAccordion != null && !openedAccordion.equals(label)){
                    for(Component comp : ((JPanel)panel.getAccordionPanels().get(openedAccordion)).getComponents()){
                        if(comp instanceof JButton){
                            ((JButton)comp).doClick();
                            break;
                        }
                    }
                    openedAccordion = label;
                    return null;
                }

                if(openedAccordion != null && openedAccordion.equals(label)){
                    openedAccordion = null;
                }else{
                    openedAccordion = label;
                }

                return null;
            }
        };



    }

    /**
     * True only for the section recorded as open; with nothing open it returns false.
     */
    public boolean showExpanded(final String label){
        return label.equals(openedAccordion);
    }

    /**
     * Thrown by configureController for an unknown type; initPropSheet catches it before a bus
     * proxy or matrix subscription is created.
     */
    private class UnsupportedElementType extends Exception {
    }

    /**
     * Removes the old element's matrix subscriptions first, because initPropSheet only ever adds a
     * subscription.
     */
    private void contextChanged(Handle oldElement) {
        matrix.removeAllSubscriptions(this);
        initPropSheet(oldElement);
    }

    protected void initPropSheet(Handle oldElement) {
        // Disposed before the early return below, so an element that has disappeared leaves the
        // sheet with no live event proxy.
        if (busProxy != null) {
            busProxy.dispose();
        }
        oldValues.clear();
        lastRow = null;

        if (element == null || model.getObject(element) == null) {
            return;
        }
        // On a type change the old type's sections are cleared, so the new layout starts empty and
        // the open-section check in configureController resets.
        if(oldElement == null || !oldElement.getType().equals(element.getType())) {
            panel.getAccordionPanels().clear();

        }
        try {

            // A null previous element counts as a type change, so the first call always builds the
            // layout.
            configureController(oldElement == null ? false : oldElement.getType().equals(element.getType()));
            // Created after configuration succeeds and before the snapshot is read; playEvents at
            // the end of this method starts it once everything is in place.
            busProxy = new EventsSynchronizer(bus, this, executor);
            final Handled elem = model.getObject(element);

            try {
                // Fields that have a simple text component get a string value: null becomes "",
                // and "id" is shown in hex, so id 4096 becomes "1000". All other fields go to
                // their registered commands.
                for (final String fieldName : fieldToGetter.keySet()) {
                    if (panel.getSimpleLabelComponents().containsKey(fieldName)) {
                        final String fieldNameFinal = fieldName;
                        final String value = fieldToGetter.get(fieldNameFinal).invoke(elem) != null ?
                                (fieldName.equals("id") ? Long.toHexString((Long)fieldToGetter.get(fieldNameFinal).invoke(elem)) : fieldToGetter.get(fieldNameFinal).invoke(elem).toString()) : "";


                        // The text field is written on the Swing event thread; the value is
                        // computed here on the calling thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ((JTextField) panel.getSimpleLabelComponents().get(fieldNameFinal)).setText(value);
                            }
                        });
                    } else {
                        // A null value is logged and its commands are skipped, so those components
                        // keep whatever they showed before.
                        List<GuiChangingCommand<Object, PropSheetPanel>> commands = nonSimpleProps.get(fieldName);

                        if (commands != null) {
                            Object value = fieldToGetter.get(fieldName).invoke(elem);
                            if (value != null) {
                                for (GuiChangingCommand<Object, PropSheetPanel> command : commands) {
                                    command.execute(value, oldValues, panel);
                                }
                            } else {
                                log.error("Got null for field " + fieldName);
                            }
                        } else {
                            log.debug("Property {} does not exist in the list of all properties for object type {}", fieldName, elem.getClass());
                        }
                    }
                }

                // Parent nodes are filled first, then each registered interset type is read from
                // the model and rendered into its tree bucket.
                updateRelationsForParent();
                for(Class interSetType: interSets.values()){
                    updateRelations(model.getObjectSet(element, interSetType), interSetType);
                }
                CommonControllerConfigurator.updateAlertsPanel(alertServer.getAlerts().getAlertsForSingleObject(element), panel);
            } catch (IllegalAccessException e) {
                log.error("Property sheet try to access a field without proper permissions", e);
            } catch (InvocationTargetException e) {
                log.error("Property sheet try to access a field via getter and failed", e);
            }
            // Subscribes only when there are fast-changing properties, so element types without
            // live counters receive no matrix rows.
            if (fastChangingProps != null && !fastChangingProps.isEmpty()) {
                matrix.addSubscription(this, new Subscription(element, fastChangingProps));
            }

            busProxy.playEvents();
        } catch (UnsupportedElementType unsupportedElementType) {
        }
    }

    /**
     * For each parent type registered for the element's class, it calls get<SimpleName>Id
     * reflectively, for example getSdsId and getStoragePoolId for a device, and looks the parent
     * up in the model. The parent is pushed as a single tree node, or as an empty list when the
     * model has no such parent. Failures are logged per parent type, and the loop moves on to the
     * next one.
     */
    public void updateRelationsForParent(){
        Handled elem = model.getObject(element);
        for(Class c : relationsTreeMap.get(elem.getClass()).parentTypes) {
            try {
                // The getter must be declared on the element's own class, because
                // getDeclaredMethod does not search superclasses.
                Long parentId = (Long) elem.getClass().getDeclaredMethod("get" + c.getSimpleName() + "Id").invoke(elem);
                Handled parent = model.getObject(c, parentId);
                try {
                    ArrayList<RelationshipController.NodeValuePair> names = new ArrayList<>();
                    if(parent != null) {
                        names.add(new RelationshipController.NodeValuePair(getVirtualName(parent, c), parent));
                    }
                    relationsTreeController.updateRelations(relationsTreeMap.get(c).elementsByOrder, names);
                } catch (IllegalAccessException e) {
                    log.warn("can't access method getName in object type {}", (String) c.toString());
                } catch (InvocationTargetException e) {
                    log.warn("can't access method getName in object type {}", (String) c.toString());
                } catch (NoSuchMethodException e) {
                    log.warn("Method getName in object type {} does not exist", (String) c.toString());
                }
            } catch (IllegalAccessException e) {
                log.warn("can't access method {} in object type {}", "get" + c.getName() + "Id", elem.getClass());
            } catch (InvocationTargetException e) {
                log.warn("can't access method {} in object type {}", "get" + c.getName() + "Id", elem.getClass());
            } catch (NoSuchMethodException e) {
                log.warn("Method {} in object type {} does not exist", "get" + c.getName() + "Id", elem.getClass());
            }

        }

    }

    /**
     * Returns getName when it is non-null. Otherwise it falls back by type: the hex id for system,
     * protection domain, storage pool, volume and fault set; the first SDS IP address for an SDS;
     * the current device pathname for a device; the SDC IP for an SDC. Any other type gives null.
     * Every method is looked up with getDeclaredMethod on the given class, so it must be declared
     * there.
     */
    private String getVirtualName(Handled parent, Class c) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        String name = (String)c.getDeclaredMethod("getName").invoke(parent);
        if(name != null){
            return name;
        }else{
            if(c == com.emc.ecs.api.model.gen.System.class || c == ProtectionDomain.class || c == StoragePool.class || c == Volume.class || c == FaultSet.class) {
                return Long.toHexString((Long)c.getDeclaredMethod("getId").invoke(parent));
            }else if(c == Sds.class) {
                return ((SdsIp)((List)c.getDeclaredMethod("getSdsIpsList").invoke(parent)).get(0)).getIp();
            }else if(c == Device.class) {
                return c.getDeclaredMethod("getDeviceCurrentPathname").invoke(parent).toString();
            }else if(c == Sdc.class) {
                return c.getDeclaredMethod("getSdcIp").invoke(parent).toString();
            }
        }
        return null;
    }

    /**
     * Introspects the bean down to, but not including, Object. Each property with a plain read
     * method maps to that method. An indexed property without one maps to the method named after
     * its indexed getter plus "List", so getSdsIps leads to getSdsIpsList. Properties with neither
     * are logged and left out, and an introspection failure returns an empty map.
     */
    public static HashMap<String, Method> getFieldValue(Class bean) {
        HashMap<String, Method> fieldToGetter = new HashMap<>();

        BeanInfo info = null;
        try {
            info = Introspector.getBeanInfo(bean, Object.class);
        } catch (IntrospectionException e) {
            log.error("Error mapping the class name to an object for class {}", bean, e);
        }

        if (info != null) {
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {

                if (pd.getReadMethod() != null) {
                    fieldToGetter.put(pd.getName(), pd.getReadMethod());
                } else if (pd instanceof IndexedPropertyDescriptor) {
                    String getterName = ((IndexedPropertyDescriptor) pd).getIndexedReadMethod().getName() + "List";
                    try {
                        fieldToGetter.put(pd.getName(), bean.getDeclaredMethod(getterName));
                    } catch (NoSuchMethodException e) {
                        log.warn("Field {} doesn't have a getter named {} in {}", pd.getName(), getterName, bean);
                    }
                } else {
                    log.warn("Field {} in {} has no getter without parameters", pd.getName(), bean);
                }
            }
        }

        return fieldToGetter;
    }

    /**
     * Handles only rows for the current element and remembers the row. Simple properties show
     * their counter as text. Non-simple properties take the bandwidth counter for BWC and the
     * plain counter for CAPACITY, COUNT and VAC; any other type leaves the value null, so it is
     * logged and its commands do not run.
     */
    @Handler
    protected void handle(final IMatrixRow row) {
        if (row.getHandle().equals(element)) {
            lastRow = row;
            for (Property property : row.getDefinedProperties()) {
                Object value;
                if (panel.getSimpleLabelComponents().containsKey(property.name())) {
                    final Property finalProperty = property;
                    // The counter is read from the row inside the Swing task, so the text reflects
                    // this row even if a newer row arrives first.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ((JTextField) panel.getSimpleLabelComponents().get(finalProperty.name())).setText(row.get(finalProperty).getCounter().toString());
                        }
                    });
                } else if (nonSimpleProps.containsKey(property.name())) {
                    List<GuiChangingCommand<Object, PropSheetPanel>> commands = nonSimpleProps.get(property.name());
                    value = null;
                    switch (row.get(property).getType()) {
                        case BWC:
                            value = row.get(property).getBwCounter();
                            break;
                        case CAPACITY:
                        case COUNT:
                        case VAC:
                            value = row.get(property).getCounter();
                            break;
                        default:
                            log.warn("Listening to a type2 property {} with unhandled type {}", property, row.get(property).getType());
                    }

                    if (value != null) {
                        for (GuiChangingCommand<Object, PropSheetPanel> command : commands) {
                            // Fast-changing commands also receive the row, the property and the
                            // polling time in milliseconds, so they can track when the value was
                            // sampled.
                            if (command instanceof FastChangingCommand) {
                                ((FastChangingCommand) command).execute(row, property, value, oldValues, panel, row.get(property).getPollingDate().getTime());
                            } else {
                                command.execute(value, oldValues, panel);
                            }
                        }
                    } else {
                        log.warn("Got null for property " + property);
                    }

                }
            }
        }
    }

    /**
     * Returns the new row unchanged when there is no previous row. Otherwise it keeps only the
     * properties that are missing from the previous row or whose bandwidth counter or plain
     * counter differ. If a bandwidth counter is present but equal, the plain counter is still
     * compared. The result is an immutable row for the current element's type and id.
     */
    private IMatrixRow rowWithChanges(IMatrixRow newRow) {
        if (lastRow == null) {
            return newRow;
        }
        Map<Property, PollingResult> changes = new HashMap<>();
        for (Property property : newRow.getDefinedProperties()) {
            boolean isChanged = false;
            if (lastRow.get(property) == null) {
                isChanged = true;
            } else if (newRow.get(property).getBwCounter() != null && !compareBWCounter(newRow.get(property).getBwCounter(), lastRow.get(property).getBwCounter())) {
                isChanged = true;
            } else if (newRow.get(property).getCounter() != null && !newRow.get(property).getCounter().equals(lastRow.get(property).getCounter())) {
                isChanged = true;
            }
            if (isChanged) {
                changes.put(property, newRow.get(property));
            }
        }
        return new ImmutableMatrixRow(element.getType(), element.getId(), changes);
    }

    /**
     * Two bandwidth counters count as equal when their occurrence count, second count and total
     * weight all match.
     */
    private boolean compareBWCounter(PollingResult.ImmutableBandwidthCounter bwc1, PollingResult.ImmutableBandwidthCounter bwc2) {
        return (bwc1.getNumOccured() == bwc2.getNumOccured() && bwc1.getNumSeconds() == bwc2.getNumSeconds() && bwc1.getTotalWeight() == bwc2.getTotalWeight());
    }

    /**
     * Accepts an event only when both the id and the source type match the current element. Its
     * work runs on the executor: the schema turns the field number into a name, simple fields get
     * the new value's text and non-simple fields run their commands. A change to "name" also
     * rewrites the title and its tooltip on the Swing thread.
     */
    @Handler
    protected void handle(final ChangeEvent event) {
        if (event.getHandle().getId().equals(element.getId()) && event.getSourceType().equals(element.getType())) {
            final ChangeEvent changeEvent = event;
            executor.execute(new Runnable() {
                public void run() {
                    final String propName = elementSchema.getFieldName((Integer) changeEvent.getProperty());
                    if (panel.getSimpleLabelComponents().containsKey(propName)) {
                        final Object newValue = changeEvent.getNewValue();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ((JTextField) panel.getSimpleLabelComponents().get(propName)).setText(newValue != null ? newValue.toString() : "");
                            }
                        });
                    } else if (nonSimpleProps.containsKey(propName)) {
                        List<GuiChangingCommand<Object, PropSheetPanel>> commands = nonSimpleProps.get(propName);
                        for (GuiChangingCommand<Object, PropSheetPanel> command : commands) {
                            // A null new value is logged once for each command and not passed on,
                            // so those components keep their previous state.
                            if (changeEvent.getNewValue() != null) {
                                command.execute(changeEvent.getNewValue(), oldValues, panel);
                            } else {
                                log.warn("Got null for property " + propName);
                            }
                        }
                    }
                    if (propName.equals("name")) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ((JLabel) panel.components.get("title")).setText(i18n.x("sheet-title-" + element.getType().getSimpleName(), changeEvent.getNewValue()));
                                panel.components.get("title").setToolTipText(i18n.x("sheet-title-" + element.getType().getSimpleName(), changeEvent.getNewValue()));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only keys registered through setInterSets are handled; the set is read again from the model
     * instead of from the event, and its tree bucket is rebuilt.
     */
    @Handler
    protected void handle(final InterSetChangeEvent event) {
        InterSet interset;
        if (interSets.containsKey(event.getKey())) {
            interset = model.getObjectSet(element, event.getElementType());

            updateRelations(interset, event.getElementType());
        }
    }

    /**
     * Closes the sheet by firing a fresh ExitAction bound to this panel with a null action event.
     */
    @Override
    public void closeDialog() {
        ExitAction exit = createExitAction();
        exit.actionPerformed(null);
    }

    /**
     * The anonymous subclass points the action at this controller's panel; the flag arguments are
     * passed to ExitAction as given.
     */
    private ExitAction createExitAction() {
        String toolTipKey = "close-tooltip";
        String colorPrefix = "button";
        ExitAction action = new ExitAction(i18n, manager, toolTipKey, colorPrefix, false, true) {
            @Override
            public ECSPanel getPanel() {
                return panel;
            }
        };

        return action;
    }

    @Override
    public void showPanel() {
    }

    /**
     * Property sheets are grouped under the PROPERTIES group in the taskbar.
     */
    @Override
    public TaskbarController.TaskbarGroups getGroup() {
        return TaskbarController.TaskbarGroups.PROPERTIES;
    }

    /**
     * Uses the "name" getter, so fieldToGetter must contain that key; a null name or a reflective
     * failure yields an empty task name.
     */
    @Override
    public String getTaskName() {
        Handled elem = model.getObject(element);

        String value = "";
        try {
            Object name = fieldToGetter.get("name").invoke(elem);
            value = name != null ? name.toString() : "";
        } catch (IllegalAccessException e) {
            log.error("Property sheet try to access a field without proper permissions", e);
        } catch (InvocationTargetException e) {
            log.error("Property sheet try to access the field \"name\" via getter and failed", e);
        }

        return value;
    }

    /**
     * Each member of the set gets a display name from getVirtualName, based on its own runtime
     * class. A member whose name lookup fails is logged and left out. The third argument is false
     * for SDC and volume sets and true for every other type.
     */
    private void updateRelations(InterSet interset, Class type) {
        ArrayList<RelationshipController.NodeValuePair> names = new ArrayList<>();
        for(Object element : interset.values()) {
            try {
                String name =  getVirtualName((Handled) element, element.getClass());
                names.add(new RelationshipController.NodeValuePair(name, (AbstractHandled) element));
            } catch (IllegalAccessException e) {
                log.warn("can't invoke method getName on class {}", (String) element.getClass().toString(), e);
            } catch (InvocationTargetException e) {
                log.warn("can't invoke method getName on class {}", (String) element.getClass().toString(), e);
            } catch (NoSuchMethodException e) {
                log.warn("class {} don't have a getName method", (String) element.getClass().toString(),e);
            }
        }
        relationsTreeController.updateRelations(relationsTreeMap.get(type).elementsByOrder, names, !Sdc.class.isAssignableFrom(type) && !Volume.class.isAssignableFrom(type));
    }

    /**
     * Builds the hierarchy used for parent lookups. A system has no parent. A protection domain
     * has the system as parent, and storage pools and fault sets have the protection domain. An
     * SDS has a protection domain and a fault set, a device has an SDS and a storage pool, a
     * volume has a storage pool, and an SDC has the system.
     */
    private static HashMap<Class, relationTreeMapObject> fillRelationsTreeMap(){
        HashMap<Class, relationTreeMapObject> map = new HashMap<>();
        map.put(com.emc.ecs.api.model.gen.System.class, new relationTreeMapObject(RelationshipController.ElementsByOrder.SYSTEM));
        map.put(ProtectionDomain.class, new relationTreeMapObject(RelationshipController.ElementsByOrder.PD, com.emc.ecs.api.model.gen.System.class));
        map.put(StoragePool.class, new relationTreeMapObject(RelationshipController.ElementsByOrder.SP, ProtectionDomain.class));
        map.put(FaultSet.class, new relationTreeMapObject(RelationshipController.ElementsByOrder.FaultSet, ProtectionDomain.class));
        map.put(Sds.class, new relationTreeMapObject(RelationshipController.ElementsByOrder.SDS, ProtectionDomain.class, FaultSet.class));
        map.put(Device.class, new relationTreeMapObject(RelationshipController.ElementsByOrder.DEVICE, Sds.class, StoragePool.class));
        map.put(Volume.class, new relationTreeMapObject(RelationshipController.ElementsByOrder.VOLUME, StoragePool.class));
        map.put(Sdc.class, new relationTreeMapObject(RelationshipController.ElementsByOrder.SDC, com.emc.ecs.api.model.gen.System.class));
        return map;
    }

    /**
     * A docked sheet asks the window manager to open a separate sheet for the chosen element,
     * titled with its display name. An undocked sheet switches itself to that element. If the name
     * lookup fails, the title is built with an empty name.
     */
    public void relationSelected(Handled element){

        if(panel.isDocked()){
            String elementName = "";
            try {
                elementName = getVirtualName(element, element.getClass());
            } catch (IllegalAccessException e) {
                log.warn("can't invoke method getName on class {}", (String) element.getClass().toString(), e);
            } catch (InvocationTargetException e) {
                log.warn("can't invoke method getName on class {}", (String) element.getClass().toString(), e);
            } catch (NoSuchMethodException e) {
                log.warn("class {} don't have a getName method", (String) element.getClass().toString(),e);
            }
            manager.showPropertySheet(element.getHandle(), i18n.x("sheet-title-" + element.getClass().getSimpleName(), elementName));
        }else{
            setElement(element.getHandle());
        }
    }

    /**
     * When the sheet is docked this opens a second sheet for the same element. When it is
     * undocked, it re-initialises this sheet with the same handle as a same-type switch.
     */
    public void duplicateSheet(){
        if(element != null) {
            relationSelected(model.getObject(element));
        }
    }

    /**
     * Reacts only to the advanced-view key, and shows the advanced components only when the new
     * value is exactly Boolean.TRUE.
     */
    @Handler
    protected void handlePreferenceChangeEvent(Preference event) {
        if(event.getKey() == PreferenceKey.SheetAdvancedView){
            toggleAdvancedVisible(Boolean.TRUE.equals(event.getValue()));
        }
    }

    /**
     * Sets visibility on the calling thread for every component the panel registered as advanced.
     */
    private void toggleAdvancedVisible(boolean show){
        for(JComponent component : panel.advancedComponents){
            component.setVisible(show);
        }
    }

    /**
     * Reloads the full alert list for the element, not just the added alert, so the panel shows
     * the server's current state.
     */
    @Handler
    public void handle(AlertAddedEvent event){
        if(event.getHandle().equals(element)){
            CommonControllerConfigurator.updateAlertsPanel(alertServer.getAlerts().getAlertsForSingleObject(element), panel);
        }
    }

    /**
     * Handled the same way as an added alert: the whole list for the element is fetched again.
     */
    @Handler
    public void handle(AlertRemovedEvent event){
        if(event.getHandle().equals(element)){
            CommonControllerConfigurator.updateAlertsPanel(alertServer.getAlerts().getAlertsForSingleObject(element), panel);
        }
    }

    /**
     * Queues an action that asks the command service for device test results. On SUCCESS, the
     * listener scans the response for the entry whose device id equals the id captured when this
     * action was built, and updates the panel from the first match. Any other result code leaves
     * the panel unchanged. The command itself reads the element field when it executes; if the
     * request throws, the error is logged and null is returned.
     */
    private void getDeviceTestResults(){
        final Long elementId = element.getId();
        SingleAction<Response> queryDeviceTestResults = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {

            @Override
            public void onReady(CommandResult<Response> result) {
                if(result.getResultCode() == ResultCode.SUCCESS){
                    for (SingleDevTestResults singleDevResults : ((QueryDeviceTestResultsResponse) result.getResponse()).getDeviceTestResultsList()){
                        if (singleDevResults.getDevId().equals(elementId)) {
                            DeviceControllerConfigurator.updateTestResults(singleDevResults , panel);
                            break;
                        }
                    }
                }
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    return commandService.queryDeviceTestResults(element);
                } catch (Exception e) {
                    log.error("Couldn't get device test results", e);
                }
                return null;
            }
        };
        actionManager.enqueueAndRunActions(queryDeviceTestResults);
    }

    /**
     * True only when the stored advanced-view preference value is exactly Boolean.TRUE.
     */
    public boolean showAdvanced(){
        return Boolean.TRUE.equals(preferences.get(PreferenceKey.SheetAdvancedView).getValue());
    }
}
