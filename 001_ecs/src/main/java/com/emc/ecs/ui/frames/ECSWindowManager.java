/*
 * Creates, tracks and tears down the application's undecorated top-level windows, one per shown
 * panel. Each public show method gets a panel from the panel factory, configures it with handles,
 * and passes it to show. show wraps the panel in a MigLayout container, adds a title bar (plus
 * header and footer for the main kind), and records it in maps keyed by panel and by window. It
 * sets the content pane and makes the window visible later on the event dispatch thread. The
 * window's size and shape are fixed on the panel's first resize, and command and property-sheet
 * dialogs are registered as taskbar tasks. Closing a window runs dispose, which clears the maps;
 * when no main, widget or login window is left, the injected at-end runnable runs. Off Windows,
 * dialog modality is imitated by an input-blocking pane laid into the activity-centers frame.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.net.events.LogoutEvent;
import com.emc.ecs.ui.commands.abortremove.AbortRemovePanel;
import com.emc.ecs.ui.commands.adddev.AddDevPanel;
import com.emc.ecs.ui.commands.adddomain.AddDomainPanel;
import com.emc.ecs.ui.commands.addfaultset.AddFsPanel;
import com.emc.ecs.ui.commands.addsds.MultipleAddSdsPanel;
import com.emc.ecs.ui.commands.addsp.AddSpPanel;
import com.emc.ecs.ui.commands.changedevices.ChangeDevicesPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.editsdsips.EditSdsIpsPanel;
import com.emc.ecs.ui.commands.editsdsram.EditSdsRamPanel;
import com.emc.ecs.ui.commands.editspiopriority.SetSpIoPriorityPanel;
import com.emc.ecs.ui.commands.editspram.EditSpRamPanel;
import com.emc.ecs.ui.commands.editspspare.EditSpSparePanel;
import com.emc.ecs.ui.commands.enablerebuildrebalance.EnableRebuildRebalancePanel;
import com.emc.ecs.ui.commands.pdthrottling.EditPdThrottlingPanel;
import com.emc.ecs.ui.commands.removedevices.RemoveDevPanel;
import com.emc.ecs.ui.commands.removedomain.RemoveDomainPanel;
import com.emc.ecs.ui.commands.removefs.RemoveFsPanel;
import com.emc.ecs.ui.commands.removesds.RemoveSdsPanel;
import com.emc.ecs.ui.commands.removesp.RemoveSpPanel;
import com.emc.ecs.ui.commands.rename.RenamePanel;
import com.emc.ecs.ui.commands.resetscannercounters.ResetSpScannerCountersPanel;
import com.emc.ecs.ui.commands.resizedev.ResizeDevicePanel;
import com.emc.ecs.ui.commands.setcapacitythresholds.SetCapacityThresholdsPanel;
import com.emc.ecs.ui.commands.setdrlmode.SetSdsDrlModePanel;
import com.emc.ecs.ui.commands.setzeropadpolicy.SetSpZeroPadPolicyPanel;
import com.emc.ecs.ui.commands.startdevnettest.StartDeviceNetworkTestPanel;
import com.emc.ecs.ui.commands.startnetworktest.StartNetworkTestPanel;
import com.emc.ecs.ui.commands.togglepdenabled.TogglePdEnabledPanel;
import com.emc.ecs.ui.commands.togglespscanner.ToggleSpDiEnabledPanel;
import com.emc.ecs.ui.components.ConfirmPanel;
import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.components.DisconnectedGlassPane;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel;
import com.emc.ecs.ui.events.PoisonPillEvent;
import com.emc.ecs.ui.login.ChangePasswordPanel;
import com.emc.ecs.ui.login.LoginController;
import com.emc.ecs.ui.login.LoginPanel;
import com.emc.ecs.ui.module.PanelFactory;
import com.emc.ecs.ui.propsheet.PropSheetPanel;
import com.emc.ecs.ui.taskbar.TaskController;
import com.emc.ecs.ui.taskbar.TaskbarController;
import com.emc.ecs.ui.titlebar.ECSTitleBarPanel;
import com.emc.ecs.ui.util.UIUtil;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.engio.mbassy.listener.Handler;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single owner of the panel-to-window bookkeeping; every map below is read and written only on the
 * paths through show, dispose and the window-closing handler.
 */
public class ECSWindowManager {


    /**
     * Client-property keys under which createWindow stores a dialog's listeners and blocking pane
     * on its panel, so setPanelModal can later find and remove exactly those objects.
     */
    private static final String WINDOW_PROP_CHANGE_LISTENER = "WINDOW_PROP_CHANGE_LISTENER";
    private static final String WINDOW_STATE_CHANGE_LISTENER = "WINDOW_STATE_CHANGE_LISTENER";
    private static final String WINDOW_GLASS_PANE = "WINDOW_GLASS_PANE";
    /**
     * Property name fired on dialogs with old value -1 and new value 0 (restored) or 1
     * (minimized); the -1 old value always differs from the new one, so the change is actually
     * delivered.
     */
    private static final String WINDOW_STATE_CHANGED = "WINDOW_STATE_CHANGED";
    /**
     * Most recently created input-blocking pane; it is overwritten each time createWindow builds
     * one.
     */
    private DisableGlassPane disabledGlassPane;


    /**
     * Chooses how a panel is hosted: Modal, PopupDialog, PropSheet and Command get a dialog and
     * the other kinds get a frame. The kind also picks gutter width, insertion index, background
     * colour, title bar and shaping extras.
     */
    public enum WindowKind {
        Main, Lateral, Modal, Widget, Login, PopupDialog, PropSheet, Command,
    }

    private static final Logger log = LoggerFactory.getLogger(ECSWindowManager.class);
    public static final String RESIZED_PANEL = "RESIZED_PANEL";
    /**
     * Passed to reshape so the kind-specific size additions apply on the first sizing only.
     */
    private static final boolean INITIAL_RESHAPE = true;

    private final I18Ner i18n;
    private final WindowHandler windowHandler;
    /**
     * Runs once the last main, widget or login window has closed; see lastOneClosesTheLight.
     */
    private final Runnable atEnd;
    private final PreferencesService preferencesService;
    private final StructuralDataModel model;
    private PanelFactory panelFactory;
    private final IEventBus bus;
    /**
     * Filled with six images in the constructor and set as the icon list of every window
     * createWindow builds.
     */
    private final List<Image> icons = Lists.newLinkedList();

    private final CommandService commandService;
    private final TaskbarController taskbarController;

    /**
     * Panel-to-window map; its key set is the set of panels currently shown or hidden but not yet
     * disposed, and it is the inverse of frameToPanelMap.
     */
    private final Map<JComponent, ECSWindow> panelToFrameMap = Maps.newHashMap();
    /**
     * Holds a task controller only for Command and PropSheet panels, and only when a taskbar
     * controller was injected; used to rename and remove taskbar entries.
     */
    private final Map<JComponent, TaskController> panelToTaskController = Maps.newHashMap();
    /**
     * The MigLayout container that becomes each window's content pane, kept so the disconnected
     * glass pane code can reorder it inside the frame's layered pane.
     */
    private final Map<JComponent, JPanel> panelToContainerMap = Maps.newHashMap();
    /**
     * Reverse of panelToFrameMap; the window-closing handler removes from it first to learn which
     * panel to dispose.
     */
    private final Map<ECSWindow, JComponent> frameToPanelMap = Maps.newHashMap();

    /**
     * One instance shared by every main window; each show of a Main panel points it at the newest
     * frame, header and title bar.
     */
    private final MainTitleCustomizer mainTitleCustomizer;
    private final ECSWindowManager.WidgetTitleCustomizer widgetTitleCustomizer;

    /**
     * Injected constructor. It loads the icons and creates both title customizers, subscribing
     * them to the bus, so connection events update titles even before any window exists.
     */
    @Inject
    public ECSWindowManager(I18Ner i18n,
            PreferencesService preferencesService,
            @Named("at-end") Runnable atEnd,
            PanelFactory panelFactory,
            @Core IEventBus bus,
            StructuralDataModel model,
            CommandService commandService,
            TaskbarController taskbarController) {
        this.i18n = i18n;
        this.atEnd = atEnd;
        this.bus = bus;
        this.model = model;
        this.preferencesService = preferencesService;
        this.panelFactory = panelFactory;

        this.taskbarController = taskbarController;
        this.windowHandler = new WindowHandler();
        this.commandService = commandService;
        setApplicationIcons();
        this.mainTitleCustomizer = createTitleCustomizerForMainPanel();
        this.widgetTitleCustomizer = createTitleCustomizerForWidget();
    }

    /**
     * Operating system name, read from the system property on the first call and cached
     * afterwards.
     */
    private static String OS = null;

    public static String getOsName()
    {
        if (OS == null) {
            OS = System.getProperty("os.name");
        }
        return OS;
    }

    /**
     * Drives platform branches: native dialog modality and rounded window shapes on Windows, a
     * simulated blocking pane and plain centring elsewhere.
     */
    public static boolean isWindows()
    {
        return getOsName().startsWith("Windows");
    }


    /**
     * Set and cleared by showGlassPaneOnPanel as it shows or hides the disconnected pane.
     */
    private boolean isShowingDisconnectedPane = false;
    public boolean isShowingDisconnectedPane() {
        return isShowingDisconnectedPane;
    }

    /**
     * Screen size, taken from the default toolkit on the first call and cached; later display
     * changes are not picked up.
     */
    private static Dimension screenSize = null;
    public static Dimension getScreenSize() {
        if (screenSize == null) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            screenSize = toolkit.getScreenSize();
        }
        return screenSize;
    }

    public void setPanelFactory(PanelFactory panelFactory) {
        this.panelFactory = panelFactory;
    }

    /**
     * Loads the keys icon1 through icon6 in order, so the list always ends up with six images
     * unless a lookup fails.
     */
    private void setApplicationIcons() {
        for (int i = 1; i <= 6; i++) {
            ImageIcon icon = i18n.getIcon("icon" + i);
            icons.add(icon.getImage());
        }
    }


    /**
     * Boolean.TRUE.equals treats a missing or non-Boolean IsWidget value as false, which opens the
     * full dashboard.
     */
    public void showMainWindow() {
        if (Boolean.TRUE.equals(preferencesService.get(PreferenceKey.IsWidget).getValue())) {
            showMiniDashboard();
        } else {
            showDashboard();
        }
    }

    /**
     * Cached dashboard panel, reused by showDashboard for as long as it still has a window.
     */
    private ActivityCentersPanel dashboardPanel = null;

    /**
     * Reuses the cached dashboard while it is still mapped; dispose removes it from
     * panelToFrameMap, so a closed dashboard is rebuilt. It records the non-widget state so
     * showMainWindow reopens the dashboard next time.
     */
    public JPanel showDashboard() {
        // recreate the panel if it was never created or its window is gone
        if (dashboardPanel == null || !panelToFrameMap.containsKey(dashboardPanel)) {
            dashboardPanel = panelFactory.createActivityCentersPanel();
        }
        show(dashboardPanel, WindowKind.Main);
        saveWidgetStatePreference(false);
        return dashboardPanel;
    }


    /**
     * Both orders occur here: handles set before show or right after it. show only builds the
     * window and defers setting the content pane and visibility to a later event dispatch task.
     */
    public RemoveSpPanel showRemoveSpPanel(Set<Handle> storagePools) {
        RemoveSpPanel panel = panelFactory.RemoveSpPanel();
        show(panel, WindowKind.Command);
        panel.setHandles(storagePools, false);
        return panel;
    }

    public RemoveFsPanel showRemoveFsPanel(Set<Handle> faultSets) {
        RemoveFsPanel panel = panelFactory.RemoveFsPanel();
        show(panel, WindowKind.Command);
        panel.setHandles(faultSets, false);
        return panel;
    }

    public RemoveDomainPanel showRemoveDomainPanel(Set<Handle> domains) {
        RemoveDomainPanel panel = panelFactory.createRemoveDomainPanel();
        panel.setHandles(domains, false);
        show(panel, WindowKind.Command);
        return panel;
    }

    public SetCapacityThresholdsPanel showSetCapacityThresholds(Handle system) {
        SetCapacityThresholdsPanel panel = panelFactory.createSetCapacityThrehsoldsPanel();
        panel.setHandle(system);
        show(panel, WindowKind.Command);
        return panel;
    }

    /**
     * Works on a copy of the caller's set so later changes by the caller do not reach the panel.
     * The activating flag is set before setHandles because the objection passed to setHandles is
     * read from the panel afterwards.
     */
    public TogglePdEnabledPanel showTogglePdEnabledPanel(Set<Handle> handles, boolean isActivating) {
        TogglePdEnabledPanel panel = panelFactory.createTogglePdEnabledPanel();
        Set<Handle> copiedSet = new HashSet<>(handles);
        show(panel, WindowKind.Command);
        panel.setIsActivating(isActivating);
        panel.setHandles(copiedSet, false, panel.getObjection());
        return panel;
    }

    /**
     * Storage pool handles are passed with the flag true here, unlike the removal panels above,
     * which pass false.
     */
    public SetSpZeroPadPolicyPanel showModZeroPaddingPolicy(Set<Handle> storagePools) {
        SetSpZeroPadPolicyPanel panel = panelFactory.createSetSpZeroPadPolicyPanel();
        show(panel, WindowKind.Command);
        panel.setHandles(storagePools, true);
        return panel;
    }


    /**
     * Only the type of the first selected handle is checked. An empty set makes iterator().next()
     * throw NoSuchElementException, and a non-storage-pool selection shows nothing.
     */
    public void showToggleRebuildRebalancePanel(Set<Handle> selection) {
        if (StoragePool.class.isAssignableFrom(selection.iterator().next().getType())) {
            EnableRebuildRebalancePanel panel = panelFactory.createEnableRebuildRebalancePanel();
            show(panel, WindowKind.Command);
            panel.setHandles(selection, true);
        }
    }


    /**
     * Dispatches on the first handle's type: SDS selections open the network test, device
     * selections open the device network test, and any other type is ignored.
     */
    public void showStartNetworkTestPanel(Set<Handle> selection) {
        if (Sds.class.isAssignableFrom(selection.iterator().next().getType())) {
            StartNetworkTestPanel panel = panelFactory.createStartNetworkTestPanel();
            show(panel, WindowKind.Command);
            panel.setHandles(selection, true);
        } else if (Device.class.isAssignableFrom(selection.iterator().next().getType())) {
            StartDeviceNetworkTestPanel panel = panelFactory.createStartDeviceNetworkTestPanel();
            show(panel, WindowKind.Command);
            panel.setHandles(selection, true);
        }
    }

    /**
     * The clear-errors and activate-devices commands share the ChangeDevicesPanel type; the
     * factory method decides which behaviour the instance gets.
     */
    public ChangeDevicesPanel showClearDevErrorsPanel(Set<Handle> devs) {
        ChangeDevicesPanel panel = panelFactory.createClearErrorsPanel();
        panel.setDevicesToChange(devs);
        show(panel, WindowKind.Command);
        return panel;
    }

    public SetSdsDrlModePanel showSetDrlMode(Set<Handle> sdses) {
        SetSdsDrlModePanel panel = panelFactory.createSetDrlModePanel();
        panel.setHandles(sdses, true);
        show(panel, WindowKind.Command);
        return panel;
    }

    public ChangeDevicesPanel showActivateDevsPanel(Set<Handle> devs) {
        ChangeDevicesPanel panel = panelFactory.createActivateDevicesPanel();
        panel.setDevicesToChange(devs);
        show(panel, WindowKind.Command);
        return panel;
    }

    public AbortRemovePanel showAbortRemovePanel(Set<Handle> selections) {
        AbortRemovePanel panel = panelFactory.createAbortRemovePanel();
        panel.setHandles(selections, false);
        show(panel, WindowKind.Command);
        return panel;
    }

    public RemoveDevPanel showRemoveDevPanel(Set<Handle> devs) {
        RemoveDevPanel panel = panelFactory.createRemoveDevPanel();
        panel.setDevicesToRemove(devs);
        show(panel, WindowKind.Command);
        return panel;
    }

    public RemoveSdsPanel showRemoveSdsPanel(Set<Handle> sdss) {
        RemoveSdsPanel panel = panelFactory.createRemoveSdsPanel();
        panel.setSdsToRemove(sdss);
        show(panel, WindowKind.Command);
        return panel;
    }

    /**
     * Shows nothing unless the first handle is a protection domain; an empty set throws from
     * iterator().next().
     */
    public void showEditPdThrottling(Set<Handle> protectionDomains) {
        if (ProtectionDomain.class.isAssignableFrom(protectionDomains.iterator().next().getType())) {
            EditPdThrottlingPanel panel = panelFactory.createEditPdThrottlingPanel();
            panel.setHandles(protectionDomains, true);
            show(panel, WindowKind.Command);
        }
    }

    /**
     * A single handle is checked directly; non-SDS handles are silently ignored.
     */
    public void showEditIps(Handle sds) {
        if (Sds.class.isAssignableFrom(sds.getType())) {
            EditSdsIpsPanel panel = panelFactory.createEditSdsIpsPanel();
            panel.setHandle(sds);
            show(panel, WindowKind.Command);
        }
    }

    /**
     * Checks only the first handle's type, so a mixed selection is accepted as long as it starts
     * with a storage pool.
     */
    public void showToggleDiScannerMode(Set<Handle> selection) {
        Handle first = selection.iterator().next();

        if (StoragePool.class.isAssignableFrom(first.getType())) {
            ToggleSpDiEnabledPanel panel = panelFactory.createSpDiScannerModePanel();
            panel.setStoragePools(selection);
            show(panel, WindowKind.Command);
        }
    }

    public void showResetDiCountersPanel(Set<Handle> selection) {
        Handle first = selection.iterator().next();
        if (StoragePool.class.isAssignableFrom(first.getType())) {
            ResetSpScannerCountersPanel panel = panelFactory.createResetSpDiScannerCountersPanel();
            panel.setHandles(selection, false);
            show(panel, WindowKind.Command);
        }
    }

    /**
     * The same command maps to two different panels: SDS selections get per-SDS RAM cache editing
     * and storage pool selections get pool RAM editing. Other types show nothing.
     */
    public void showEditRamCache(Set<Handle> selection) {
        Handle first = selection.iterator().next();

        if (Sds.class.isAssignableFrom(first.getType())) {
            EditSdsRamPanel panel = panelFactory.createEditSdsRamPanel();
            panel.setHandles(selection, true);
            show(panel, WindowKind.Command);
        } else if (StoragePool.class.isAssignableFrom(first.getType())) {
            EditSpRamPanel panel = panelFactory.createEditSpRamPanel();
            panel.setStoragePools(selection);
            show(panel, WindowKind.Command);
        }
    }

    public void showEditSpSpare(Set<Handle> handle) {
        if (StoragePool.class.isAssignableFrom(handle.iterator().next().getType())) {
            EditSpSparePanel panel = panelFactory.createEditSpSparePanel();
            panel.setHandles(handle);
            show(panel, WindowKind.Command);
        }
    }

    /**
     * Only a selection starting with a device opens the resize panel.
     */
    public void showResizeDevice(Set<Handle> devices) {
        if (Device.class.isAssignableFrom(devices.iterator().next().getType())) {
            ResizeDevicePanel panel = panelFactory.createResizeDevicePanel();
            panel.setHandles(devices, true);
            show(panel, WindowKind.Command);
        }
    }

    /**
     * updateTitles runs after show because show is where the Command title customizer is installed
     * on the panel, so the title can reach the title bar and the taskbar entry.
     */
    public void showRenamePanel(Handle editedObjectHandle) {
        RenamePanel renamePanel = panelFactory.createRenamePanel();
        renamePanel.setObject(editedObjectHandle);
        show(renamePanel, WindowKind.Command);
        renamePanel.updateTitles();
    }

    public SetSpIoPriorityPanel showSetSpIoPriorityPanel(Set<Handle> spHandles) {
        SetSpIoPriorityPanel panel = panelFactory.createSetSpIoPriorityPanel();
        panel.setHandles(spHandles, true);
        show(panel, WindowKind.Command);
        return panel;
    }

    /**
     * PopupDialog windows get the lateral title bar but no taskbar task, minimize action or dialog
     * title customizer.
     */
    public void showConfirmDialog(String text, IConfirmCaller confirmCaller) {
        ConfirmPanel panel = panelFactory.createConfirmPanel();
        panel.setText(text);
        panel.setConfirmCaller(confirmCaller);
        show(panel, WindowKind.PopupDialog);
    }


    /**
     * Branches are tried in order and the first whose type is the requested class or one of its
     * supertypes wins. Each branch demands a matching parent handle type and throws
     * IllegalArgumentException otherwise. A type matching no branch does nothing.
     */
    public void showAddPanel(Class<? extends Handled> type, Handle relativeHandle) throws IllegalArgumentException {
        if (type.isAssignableFrom(StoragePool.class)) {
            if (!relativeHandle.getType().isAssignableFrom(ProtectionDomain.class))
                throw new IllegalArgumentException("Add storage pool needs a protection domain handle");

            AddSpPanel panel = panelFactory.createSpPanel();
            panel.setDomain(relativeHandle);
            show(panel, WindowKind.Command);

        } else if (type.isAssignableFrom(ProtectionDomain.class)) {
            if (!relativeHandle.getType().isAssignableFrom(com.emc.ecs.api.model.gen.System.class))
                throw new IllegalArgumentException("Add Protection domain needs a System handle");
            AddDomainPanel panel = panelFactory.createAddDomainPanel();
            panel.setHandle(relativeHandle);
            show(panel, WindowKind.Command);

        } else if (type.isAssignableFrom(Sds.class)) {
            if (!relativeHandle.getType().isAssignableFrom(ProtectionDomain.class))
                throw new IllegalArgumentException("Add Sds needs a protection domain handle");
            MultipleAddSdsPanel panel = panelFactory.createAddSdsPanel();
            panel.setDomain(relativeHandle);
            show(panel, WindowKind.Command);

        } else if (type.isAssignableFrom(Device.class)) {
            if (!relativeHandle.getType().isAssignableFrom(Sds.class))
                throw new IllegalArgumentException("Add device needs an SDS handle");

            AddDevPanel panel = panelFactory.createAddDevPanel();
            panel.setSds(relativeHandle);
            show(panel, WindowKind.Command);

        } else if (type.isAssignableFrom(FaultSet.class)) {
            if (!relativeHandle.getType().isAssignableFrom(ProtectionDomain.class))
                throw new IllegalArgumentException("Add Fault Set needs an domain handle");

            AddFsPanel panel = panelFactory.createAddFsPanel();
            panel.setDomain(relativeHandle);
            show(panel, WindowKind.Command);
        }
    }

    /**
     * Unlike showDashboard, this always creates a fresh widget panel, then stores the widget state
     * so the next start opens the mini dashboard.
     */
    public JPanel showMiniDashboard() {
        JPanel panel = panelFactory.createMiniDashboard();
        show(panel, WindowKind.Widget);
        saveWidgetStatePreference(true);
        return panel;
    }

    /**
     * The element is set on the controller before show, so the sheet has its data when the window
     * is built.
     */
    public void showPropertySheet(Handle element, String title) {
        PropSheetPanel panel = panelFactory.createPropSheetPanel();
        panel.getController().setElement(element);
        panel.setTitle(title);
        show(panel, WindowKind.PropSheet);
    }

    /**
     * The old password array is handed to the panel as is; Modal kind gives native modality on
     * Windows and the blocking pane elsewhere.
     */
    public void showSetPasswordPanel(char[] oldPassword, LoginController.ConfirmChangePassword confirmCaller) {
        ChangePasswordPanel panel = panelFactory.createChangePasswordPanel();
        panel.setOldPassword(oldPassword);
        panel.setConfirmCaller(confirmCaller);

        show(panel, WindowKind.Modal);
    }

    /**
     * A failing preference store is only logged, so switching views never fails because of it.
     */
    private void saveWidgetStatePreference(boolean isWidget) {
        try {
            preferencesService.set(
                    new Preference(PreferenceKey.IsWidget, isWidget));
        } catch (Exception e) {
            log.warn("couldn't save widget state preference");
        }
    }

    /**
     * Blocks the calling thread until the logout future completes. Only a LogoutSuccess result
     * shows the login window and then publishes the poison pill, in that order. Interrupted or
     * failed logouts are just logged, and danger confirmations are revoked in every case.
     */
    public void logout() {
        try {
            Future<LogoutEvent> res = commandService.logout();
            if (res.get().getResult() == LogoutEvent.LogoutResult.LogoutSuccess) {
                showLogin();
                bus.publish(new PoisonPillEvent());
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e.getCause());
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e.getCause());
        }

        CommonUiConfigurator.revokeDangerConfirmation();
    }

    public JPanel showLogin() {

        // Plain login without auto-login; the four-argument overload skips auto-login when host,
        // port or user is null.
        return showLogin(null, null, null, null);

    }

    /**
     * Auto-login needs host, port and user to be non-null; a null password still enables it.
     */
    public JPanel showLogin(String host, String port, String user, String pass) {

        LoginPanel panel = panelFactory.createLogin();
        if (host != null && port != null && user != null) {
            panel.setAutoLogin(host, port, user, pass);
        }
        show(panel, WindowKind.Login);
        return panel;
    }

    public JPanel showPreferences() {
        JPanel panel = panelFactory.createPreferences();
        show(panel, WindowKind.Modal);
        return panel;
    }

    public JPanel showAbout() {
        JPanel panel = panelFactory.createAboutPanel();
        show(panel, WindowKind.Modal);
        return panel;
    }

    /**
     * The root pane's content pane and the disconnected glass pane share the frame content layer
     * (-30000). Index 0 is the frontmost there. Showing moves the container to the back, so the
     * glass pane becomes index 0; hiding moves it to the front, so the glass pane becomes index 1.
     * If the state is already as requested, the container sits at that index, and the cast fails
     * and returns early.
     */
    public void showGlassPaneOnPanel(JPanel panel, boolean show, DisconnectedGlassPane.GlassPaneType glassPaneType) {
        JFrame frame = (JFrame) panelToFrameMap.get(panel);
        if (panel == null || frame == null) {
            log.debug("Tried to show glass pane on panel: " + panel + " but no frame contains it. "
                    + "if this happens in a situation other than logout it may point to a problem.");
            return;
        }
        if (show) {
            isShowingDisconnectedPane = true;
            UIUtil.dismissPopups();
            frame.getLayeredPane().moveToBack(panelToContainerMap.get(panel));
            DisconnectedGlassPane glassPane;
            try {
                glassPane = ((DisconnectedGlassPane) frame.getLayeredPane().getComponentsInLayer(-30000)[0]);
            } catch (ClassCastException e) {
                log.error("Tried to show glasspane but glasspane is already shown:", e);
                return;
            }
            glassPane.setGlassPaneType(glassPaneType);
            glassPane.setVisible(true);

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The task runs once, 100 ms later, on the event dispatch thread.
                    javax.swing.Timer relayoutTimer = new javax.swing.Timer(100, new ActionListener() {
                        @Override public void actionPerformed(ActionEvent e) {
                            // resize back and forth to force a relayout of the frame
                            Dimension origSize = frame.getSize();
                            frame.setSize(800, 800);
                            frame.setSize(origSize);
                        }
                    });
                    relayoutTimer.setRepeats(false);
                    relayoutTimer.start();
                }
            });

        } else {
            isShowingDisconnectedPane = false;
            //Place Glasspane behind panel
            frame.getLayeredPane().moveToFront(panelToContainerMap.get(panel));
            //Make invisible
            DisconnectedGlassPane glassPane;
            try {
                glassPane = ((DisconnectedGlassPane) frame.getLayeredPane().getComponentsInLayer(-30000)[1]);
            } catch (ClassCastException e) {
                log.error("Tried to hide glasspane but glasspane is already hidden:", e);
                return;
            }
            glassPane.setVisible(false);

        }
    }

    /**
     * A panel that already has a window is only made visible again, with no rebuild, and the
     * existing window is returned. Otherwise a hidden window and container are created and
     * registered in all maps before the title bar, header or customizers are attached, because
     * those steps look the panel up.
     */
    public ECSWindow show(JComponent comp, WindowKind kind) {

        log.info("called show(" + comp.getClass().getSimpleName() + "," + kind + ")");

        if (panelToFrameMap.containsKey(comp)) {
            ECSWindow frame = panelToFrameMap.get(comp);
            frame.setVisible(true);
            log.info("Showing " + frame);
            return frame;
        } else {

            final ECSWindow window = createFrame(kind, comp);
            window.setVisible(false);
            window.setResizable(true);


            // Gutter widths become fixed gaps on both sides of the single column; for Main, for
            // example, the column spec is 95![fill, grow, shrink, c]95!.
            String gutter = getComponentGapX(kind);

            JPanel container = new JPanel(new MigLayout("insets 0",
                    String.format("%s[fill, grow, shrink, c]%s", gutter, gutter),
                    "0![top, fill]2!"));
            container.setBackground(getBackgroundColor(kind));

            panelToContainerMap.put(comp, container);

            panelToFrameMap.put(comp, window);
            frameToPanelMap.put(window, comp);

            ECSTitleBarPanel titleBarPanel = attachTitleBarIfNeeded(kind, comp, container);

            // The casts fix which panel classes each kind accepts: Main needs an ECSMainPanel, the
            // four dialog kinds need a DialogPanel, and Widget needs a MiniDashboardPanel.
            // Component 1 is the header because the title bar is inserted at index 0 before the
            // header is appended.
            if (kind == WindowKind.Main) {
                ECSMainPanel ecsMainPanel = (ECSMainPanel) comp;
                attachHeaderAndFooterToMainPanel(ecsMainPanel, container);
                setTitleCustomizerForMainPanel(ecsMainPanel, (JFrame) window, (ECSHeaderPanel) container.getComponent(1), titleBarPanel);

            } else if (kind == WindowKind.Modal || kind == WindowKind.Lateral ||
                    kind == WindowKind.PropSheet || kind == WindowKind.Command) {
                setTitleCustomizerForDialogPanel((DialogPanel) comp, titleBarPanel);
            } else if (kind == WindowKind.Widget) {
                setTitleCustomizerForWidget((MiniDashboardPanel) comp, (JFrame) window);
            }



            // Sizing waits for the first real resize of the panel, when its preferred size is
            // known. The listener removes itself, so later resizes never hide, resize or re-show
            // the window.
            comp.addComponentListener(new ComponentAdapter(){
                @Override
                public void componentResized(ComponentEvent e) {
                    super.componentResized(e);
                    comp.removeComponentListener(this);

                    window.setVisible(false);

                    log.debug("component resized! size: " + e.getComponent().getWidth() + "," + e.getComponent().getHeight() );
                    ECSWindowManager.this.setECSWindowSizeAndShape(window,kind);
                    createGlassPaneIfNeeded(kind, window, comp);
                    window.setVisible(true);
                }
            });

            // Panels fire RESIZED_PANEL after changing their contents; this repacks and reshapes
            // with the first-sizing additions switched off.
            comp.addPropertyChangeListener(RESIZED_PANEL, new PropertyChangeListener() {

                @Override public void propertyChange(PropertyChangeEvent evt) {
                    window.pack();  ((Window) window).doLayout();    //this is usefull when panel is removed or inserted - pack to layout layeredpane
                    reshape(window, kind, false);
                }
            });

            addToContainer(container, kind, comp);

            // The content pane is installed and the window shown in a later event dispatch task,
            // after the caller has had the chance to finish configuring the panel.
            SwingUtilities.invokeLater(new Runnable() {

                @Override public void run() {
                    log.info("Brought up: " + window);
                    window.setContentPane(container);
                    window.setVisible(true);
                }
            });
            return window;
        }
    }

    /**
     * Insertion index from getComponentIndex puts the panel between title bar and footer. For Main
     * the order ends as title bar 0, header 1, panel 2, footer 3; dialogs have title bar 0 and
     * panel 1; the widget panel is alone at 0.
     */
    private void addToContainer(JPanel container, WindowKind kind, JComponent comp) {
        container.add(comp, "pushy, c, gapy 0 3, wrap", getComponentIndex(kind));
    }

    /**
     * The container background shows through the side gutters, so dialogs get a border-coloured
     * frame and the main and widget windows the application background.
     */
    private Color getBackgroundColor(WindowKind windowKind) {

        if (windowKind == WindowKind.Main || windowKind == WindowKind.Widget) {
            return i18n.getColor("ecs-bg-color");
        }
        return i18n.getColor("dialog-border");
    }

    /**
     * Only Main and Widget windows get a disconnected glass pane, sized from the window after the
     * first sizing.
     */
    private void createGlassPaneIfNeeded(WindowKind kind, ECSWindow window, JComponent comp) {
        if (kind == WindowKind.Main || kind == WindowKind.Widget) {
            createGlassPane((JFrame) window, comp, window.getWidth(),window.getHeight(), kind == WindowKind.Widget);
        }
    }

    /**
     * Every kind except Widget gets a title bar inserted at container index 0, and the panel must
     * be an ECSPanel. Widget gets null, which nothing downstream uses.
     */
    private ECSTitleBarPanel attachTitleBarIfNeeded(WindowKind kind, JComponent comp, JComponent container) {
        ECSTitleBarPanel titleBarPanel = null;
        if (kind != WindowKind.Widget) {
            titleBarPanel = createTitleBar(comp, kind);
            titleBarPanel.setMainPanel((ECSPanel) comp);

            container.add(titleBarPanel, "center, north, top, wrap, gapy 0, growx", 0);
        }
        return titleBarPanel;
    }

    /**
     * Main windows get minimize and maximize actions working on the frame looked up through
     * panelToFrameMap. Other kinds get the lateral title bar; only Command and PropSheet also get
     * a minimize action and a taskbar task.
     */
    private ECSTitleBarPanel createTitleBar(final JComponent panel, final WindowKind kind) {

        if (kind == WindowKind.Main) {
            final ECSTitleBarPanel ecsTitleBarPanel = panelFactory.createMainTitleBar();

            ecsTitleBarPanel.setMinimizeAction(new ToggleAction(i18n, "minimize-tooltip", "minimize-dialog-icon", true, false, false) {
                @Override public void onActionPerformed(ActionEvent event) {

                    ((JFrame) panelToFrameMap.get(panel)).setExtendedState(Frame.ICONIFIED);
                }
            });


            ecsTitleBarPanel.setMaximizeAction(new ToggleAction(i18n, "maximize-tooltip", "maximize-dialog-icon",
                    true, false, true, MouseEvent.BUTTON2) {
                // Per-title-bar toggle state: maximizing removes the window shape, and restoring
                // returns to normal state and reapplies the fixed main size through resetShape.
                boolean maximized = false;
                @Override public void onActionPerformed(ActionEvent event) {
                    maximized = !maximized;

                    JFrame jFrame = (JFrame) panelToFrameMap.get(panel);
                    if (maximized) {

                        jFrame.setExtendedState(jFrame.getExtendedState() | Frame.MAXIMIZED_BOTH);
                        unshape((ECSWindow) jFrame);
                    } else {
                        jFrame.setExtendedState(Frame.NORMAL);
                        resetShape((ECSWindow) jFrame, kind, false);
                    }
                    setButtonMode(maximized ? 1 : 0);
                }
            });
            return ecsTitleBarPanel;
        } else {
            ECSTitleBarPanel titleBarPanel = panelFactory.createLateralTitleBar();

            if (kind == WindowKind.Command || kind == WindowKind.PropSheet) {
                // PropSheet dialogs are grouped under properties and Command dialogs under
                // commands, both here and when dispose removes the task.
                final TaskbarController.TaskbarGroups group = kind == WindowKind.PropSheet ?
                        TaskbarController.TaskbarGroups.PROPERTIES : TaskbarController.TaskbarGroups.COMMANDS;


                // Bridges the taskbar to this window: closing calls the panel's exit, the task
                // name is the dialog title, and restoring shows the dialog and fires
                // WINDOW_STATE_CHANGED with new value 0.
                final TaskController taskController = new TaskController() {
                    @Override
                    public void closeDialog() {
                        DialogPanel dialog = (DialogPanel) (panel);
                        dialog.exit();
                    }

                    @Override
                    public String getTaskName() {
                        return ((DialogPanel) panel).getTitle();
                    }

                    @Override
                    public void showPanel() {
                        panelToFrameMap.get(panel).setVisible(true);
                        ((JDialog) (panelToFrameMap.get(panel))).firePropertyChange(WINDOW_STATE_CHANGED, -1L, 0L);
                    }

                    @Override
                    public TaskbarController.TaskbarGroups getGroup() {
                        return group;
                    }


                };
                // Minimizing just hides the dialog and fires WINDOW_STATE_CHANGED with new value
                // 1; off Windows this makes the property listener take the blocking pane out of
                // the activity-centers frame.
                titleBarPanel.setMinimizeAction(new ToggleAction(i18n, "minimize", "minimize-dialog-icon", true, false, false) {

                    @Override public void onActionPerformed(ActionEvent event) {
                        hideDialog(panel);

                        JDialog dialog = ((JDialog) panelToFrameMap.get(panel));
                        dialog.firePropertyChange(WINDOW_STATE_CHANGED, -1L, 1L);

                    }
                });

                // Without a taskbar controller the minimize action is still installed, but no task
                // is registered to bring the dialog back.
                if (taskbarController != null) {
                    taskbarController.addTask(group, taskController);
                    panelToTaskController.put(panel, taskController);
                }
            }

            return titleBarPanel;
        }
    }

    /**
     * Hides without disposing, so the panel stays in every map and can be shown again.
     */
    private void hideDialog(JComponent panel) {
        panelToFrameMap.get(panel).setVisible(false);
    }

    /**
     * Header and footer get fixed 68-pixel rows in cells 1 and 3 of the single column;
     * shutdownPanelHeader relies on the header being container component 1.
     */
    private void attachHeaderAndFooterToMainPanel(ECSMainPanel ecsMainPanel, JPanel container) {
        final ECSHeaderPanel header = panelFactory.createHeader();
        header.setMainPanel(ecsMainPanel);

        ECSFooterPanel footer = panelFactory.createFooter();
        footer.setMainPanel(ecsMainPanel);
        container.add(header, "h 68!, cell 0 1, growy 0, gp 0, wrap");
        container.add(footer, "b, h 68!, cell 0 3, growy 0, gp 0, wrap");

    }

    /**
     * Adds a glass pane only while the frame content layer holds fewer than two components, in
     * practice only the content pane. It starts 20 pixels down: for a 1000 by 700 window its
     * bounds are 0, 20, 1000, 680. It is then pushed behind the content pane.
     */
    private void createGlassPane(JFrame frame, JComponent comp, int width, int height, boolean isWidget) {
        if (frame.getLayeredPane().getComponentsInLayer(-30000).length < 2) {
            DisconnectedGlassPane glassPane = new DisconnectedGlassPane(isWidget, i18n, this, comp, bus, model);
            glassPane.setBounds(0, 20, width, height - 20);
            frame.getLayeredPane().add(glassPane, new Integer(-30000));
            frame.getLayeredPane().moveToBack(glassPane);
        }
    }

    /**
     * Index at which addToContainer inserts the panel: after title bar and header for Main, first
     * for Widget, after the title bar otherwise.
     */
    private int getComponentIndex(WindowKind kind) {
        if (kind == WindowKind.Main) {
            return 2;
        } else if (kind == WindowKind.Widget) {
            return 0;
        }
        return 1;
    }

    private String getComponentGapX(WindowKind kind) {
        if (kind == WindowKind.Main) {
            return "95!";
        } else if (kind == WindowKind.Widget) {
            return "0!";
        }
        return "4!";
    }


    /**
     * Subscribed to the bus so its ConnectionEvent handler receives host changes.
     */
    private MainTitleCustomizer createTitleCustomizerForMainPanel() {
        MainTitleCustomizer titleCustomizer = new MainTitleCustomizer();
        bus.subscribe(titleCustomizer);
        return titleCustomizer;
    }

    private ECSWindowManager.WidgetTitleCustomizer createTitleCustomizerForWidget() {
        WidgetTitleCustomizer titleCustomizer = new WidgetTitleCustomizer();
        bus.subscribe(titleCustomizer);
        return titleCustomizer;
    }

    /**
     * The shared main customizer is retargeted to this frame, header and title bar, then
     * updateTitle repaints the title with the stored title and host.
     */
    private void setTitleCustomizerForMainPanel(ECSMainPanel ecsMainPanel,
            JFrame frame, ECSHeaderPanel header,
            ECSTitleBarPanel titleBarPanel) {
        ecsMainPanel.setTitleCustomizer(mainTitleCustomizer);
        mainTitleCustomizer.setFrame(frame);
        mainTitleCustomizer.setHeader(header);
        mainTitleCustomizer.setTitleBarPanel(titleBarPanel);
        mainTitleCustomizer.updateTitle();
    }

    private void setTitleCustomizerForWidget(MiniDashboardPanel widget, JFrame frame) {
        widget.setTitleCustomizer(widgetTitleCustomizer);

        widgetTitleCustomizer.setFrame(frame);
        widgetTitleCustomizer.updateTitle();
    }

    /**
     * Dialog titles go to both the title bar and the dialog's taskbar entry, which is looked up by
     * panel at each call.
     */
    private void setTitleCustomizerForDialogPanel(final DialogPanel dialogPanel,
            final ECSTitleBarPanel titleBarPanel) {
        ITitleCustomizer titleCustomizer = new ITitleCustomizer() {
            @Override public void setTitle(String title) {
                titleBarPanel.setTitle(title);
                taskbarController.renameTask(panelToTaskController.get(dialogPanel), title);
            }
        };
        dialogPanel.setTitleCustomizer(titleCustomizer);

    }

    /**
     * The panel must be hosted in an ECSDialog. Off Windows, turning modality off removes the
     * listeners and blocking pane stored as client properties by createWindow. The hide-and-show
     * pair is needed because a modality change on a visible dialog takes effect only when it is
     * shown again.
     */
    public void setPanelModal(JPanel panel, boolean isModal) {
        ECSDialog dialog = (ECSDialog) panelToFrameMap.get(panel);
        final Window activityCenterFrame = getActivityCenterFrame();
        dialog.setModal(isModal);
        if (!isWindows() && !isModal) {
            dialog.removePropertyChangeListener((PropertyChangeListener) panel.getClientProperty(WINDOW_PROP_CHANGE_LISTENER));
            dialog.removeWindowListener((WindowListener) panel.getClientProperty(WINDOW_STATE_CHANGE_LISTENER));
            ((JFrame)activityCenterFrame).getLayeredPane().remove((Component) panel.getClientProperty(WINDOW_GLASS_PANE));
        }
        panelToFrameMap.get(panel).setVisible(false);
        panelToFrameMap.get(panel).setVisible(true);

    }

    /**
     * Hides only; the panel keeps its window and map entries, so a later show reuses it.
     */
    public void hide(ActivityCentersPanel mainPanel) {

        ECSWindow window = panelToFrameMap.get(mainPanel);
        window.setVisible(false);
    }

    /**
     * Order matters: the taskbar task and main header dialogs are cleaned up while panelToFrameMap
     * still maps the panel. Only then are all three panel maps cleared. With dispatchCloseEvent,
     * the WINDOW_CLOSING event reaches WindowHandler, which finds no panel left in frameToPanelMap
     * and so does not dispose again. A panel with no window is ignored entirely.
     */
    public void dispose(ECSPanel panel, boolean dispatchCloseEvent) {
        ECSWindow window = panelToFrameMap.get(panel);
        windowsReSized.remove(window);

        if (window != null) {
            if ((window.getKind() == WindowKind.PropSheet|| window.getKind() == WindowKind.Command)) {
                taskbarController.removeTask(window.getKind() == WindowKind.PropSheet ?
                        TaskbarController.TaskbarGroups.PROPERTIES : TaskbarController.TaskbarGroups.COMMANDS, panelToTaskController.get(panel));
                panelToTaskController.remove(panel);
            }
            if (window.getKind() == WindowKind.Main) {
                shutdownPanelHeader((ECSMainPanel) panel);
            } else if (window.getKind() == WindowKind.Modal) {
                hideDialog((JComponent) panel);
            }
            panelToFrameMap.remove(panel);
            frameToPanelMap.remove(window);
            panelToContainerMap.remove(panel);

            if (dispatchCloseEvent) {
                window.dispatchEvent(new WindowEvent((Window) window, WindowEvent.WINDOW_CLOSING));
            }
            panel.shutdown();
        }
    }

    /**
     * Default path for closing a panel from code: clear bookkeeping, then close the window through
     * a synthetic closing event.
     */
    public void dispose(ECSPanel panel) {
        dispose(panel, true);
    }

    /**
     * Component 1 of the main content pane is the header, following the insertion order built in
     * show.
     */
    private void shutdownPanelHeader(ECSMainPanel panel) {
        ((ECSHeaderPanel)((JFrame) panelToFrameMap.get(panel)).getContentPane().getComponent(1)).removeDialogs();
    }

    /**
     * Every window gets the shared WindowHandler, so any close ends in dispose and the last-window
     * check.
     */
    private ECSWindow createFrame(WindowKind kind, JComponent comp) {
        Window window = (Window) init(kind, comp);
        window.addWindowListener(windowHandler);
        return (ECSWindow) window;
    }

    /**
     * Windows are undecorated and ignore the platform close button default, so closing only
     * happens through WindowHandler; makeFrameMovable restores dragging without a native title
     * bar.
     */
    private ECSWindow init(WindowKind kind, JComponent comp) {
        String title = i18n.x("application-name");
        ECSWindow window =  createWindow(kind, title, comp);
        window.setUndecorated(true);
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        makeFrameMovable((Component) window);
        return window;
    }

    /**
     * Windows already given their first size and shape; dispose removes the entry so the set does
     * not keep closed windows.
     */
    private Set<ECSWindow> windowsReSized = Sets.newHashSet();

    private void unshape(ECSWindow window) {
        ((Window) window).setShape(null);
    }

    /**
     * Main windows get a fixed size parsed from localised strings and are centred; other kinds go
     * through reshape.
     */
    private void resetShape(ECSWindow window, WindowKind kind, boolean initialReshape) {
        if (kind == WindowKind.Main) {
            Dimension dim = new Dimension(Integer.parseInt(i18n.x("ecs-window-panel-width")),
                    Integer.parseInt(i18n.x("ecs-window-panel-height")));
            window.setMinimumSize(dim);
            window.setPreferredSize(dim);
            window.pack();
            window.setLocationRelativeTo(null);

        } else {
            reshape(window,kind,initialReshape);
        }
    }

    /**
     * On the first sizing, dialog-like kinds gain 3 pixels of minimum height and Main gains 20;
     * later calls add nothing. On Windows a dialog packed to 400 by 300 gets a minimum size of 400
     * by 303 and a rounded shape of 400 by 300 with arcs of 5. Elsewhere the window is only
     * centred.
     */
    private void reshape(ECSWindow window, WindowKind kind, boolean initialReshape) {
        // extra width/height added to the minimum size on the initial reshape
        int heightAddition = 0, widthAddition = 0;
        if (kind == WindowKind.Lateral || kind == WindowKind.Login ||
                kind == WindowKind.Modal || kind == WindowKind.PropSheet ||
                kind == WindowKind.Command || kind == WindowKind.PopupDialog) {
            heightAddition = 3;
            widthAddition = 0;
        } else if (kind == WindowKind.Main) {
            heightAddition = 20;


        }

        if (!initialReshape) {
            widthAddition = 0;
            heightAddition = 0;
        }

        int wAdd = widthAddition;
        int hAdd = heightAddition;
        if (isWindows()) {
            int windowWidth = window.getWidth();
            int windowHeight = window.getHeight();
            window.setMinimumSize(new Dimension(windowWidth + wAdd, windowHeight + hAdd));
            ((Window) window).setShape(new RoundRectangle2D.Double(0, 0, windowWidth, windowHeight, 5, 5));
            window.setLocationRelativeTo(null);
        } else {
            window.setLocationRelativeTo(null);
        }
    }



    /**
     * Packs to the panel's preferred size, lays out, and applies the first-sizing reshape
     * unconditionally.
     */
    private void setECSWindowSizeAndShapeAlways(ECSWindow window, WindowKind kind) {
        window.pack();
        ((Window) window).doLayout();

        log.debug("size after pack: " + window.getWidth() + "," + window.getHeight());
        reshape(window, kind, INITIAL_RESHAPE);
    }

    /**
     * Guards the first sizing so each window is packed and shaped once until dispose forgets it.
     */
    private void setECSWindowSizeAndShape(ECSWindow window, WindowKind kind) {
        if (!windowsReSized.contains(window)) {
            setECSWindowSizeAndShapeAlways(window,kind);
            windowsReSized.add(window);
        }
    }

    private ECSWindow createWindow(WindowKind kind, String title, final JComponent comp) {
        ECSWindow window;
        if (kind == WindowKind.Modal || kind == WindowKind.PopupDialog
                || kind == WindowKind.PropSheet || kind == WindowKind.Command) {
                ECSDialog dialog = new ECSDialog(title, kind);
            window = dialog;

            // On Windows, native modality is used for every dialog kind except PropSheet.
            // Elsewhere, modality is imitated by an input-blocking pane placed in the
            // activity-centers frame, when there is one (not yet at login).
            if (isWindows()) {
                dialog.setModal(kind != WindowKind.PropSheet);
            } else if (kind != WindowKind.PropSheet && getActivityCenterFrame() != null) {
                // The blocking pane joins the frame content layer of the activity-centers frame,
                // where its mouse listener takes clicks meant for the frame while the dialog is
                // open.
                final DisableGlassPane dialogGlassPane = new DisableGlassPane(dialog);
                disabledGlassPane = dialogGlassPane;
                final Window activityCenterFrame = getActivityCenterFrame();
                ((JFrame)activityCenterFrame).getLayeredPane().add(dialogGlassPane, new Integer(-30000));

                // Activation keeps the blocking pane in front. Deactivation also brings the dialog
                // back to front so it stays above the blocked frame. Closing removes the pane and
                // this listener.
                WindowAdapter windowStateListener = new WindowAdapter() {

                    @Override public void windowActivated(WindowEvent e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                ((JFrame)activityCenterFrame).getLayeredPane().moveToFront(dialogGlassPane);
                                log.debug("window activated");

                            }
                        });

                    }



                    @Override
                    public void windowDeactivated(WindowEvent e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                dialog.toFront();
                                dialog.repaint();
                                ((JFrame) activityCenterFrame).getLayeredPane().moveToFront(dialogGlassPane);

                                log.debug("window deactivated");
                            }
                        });

                    }

                    @Override
                    public void windowClosed(WindowEvent e) {
                        ((JFrame)activityCenterFrame).getLayeredPane().remove(dialogGlassPane);
                        dialog.removeWindowListener(this);
                        log.debug("window closed");
                    }
                };

                // Reacts to the WINDOW_STATE_CHANGED values fired by the title bar and task
                // controller: 1 removes the blocking pane while minimized, any other value adds it
                // back.
                PropertyChangeListener windowPropListener = new PropertyChangeListener() {
                    @Override public void propertyChange(PropertyChangeEvent evt) {
                        // The fired values are Long objects (-1L, 0L, 1L), so this cast matches
                        // every event fired in this class.
                        if (((Long)evt.getNewValue()) == 1) {//window iconified
                            ((JFrame)activityCenterFrame).getLayeredPane().remove(dialogGlassPane);
                            log.debug("window iconified");
                        } else {
                            ((JFrame) activityCenterFrame).getLayeredPane().add(dialogGlassPane, new Integer(-30000));

                            log.debug("window deiconified");
                        }
                    }
                };




                dialog.addWindowListener(windowStateListener);

                dialog.addPropertyChangeListener(WINDOW_STATE_CHANGED, windowPropListener);
                // Stored on the panel so setPanelModal can detach this exact listener set and
                // pane.
                comp.putClientProperty(WINDOW_PROP_CHANGE_LISTENER, windowPropListener);
                comp.putClientProperty(WINDOW_STATE_CHANGE_LISTENER, windowStateListener);
                comp.putClientProperty(WINDOW_GLASS_PANE, dialogGlassPane);
            }

        } else {
            window = new ECSFrame(kind, title);
        }
        window.setIconImages(icons);
        return window;
    }

    /**
     * Returns the window of the first mapped panel that is an ActivityCentersPanel or a subclass
     * of it, or null when none is shown, as during login.
     */
    private Window getActivityCenterFrame() {

        for (ECSWindow ecsWindow : frameToPanelMap.keySet()) {
            if (ActivityCentersPanel.class.isAssignableFrom(frameToPanelMap.get(ecsWindow).getClass())) {
                    return (Window) ecsWindow;
                }
            }

        return null;
    }



    /**
     * Stores the press point in component coordinates and moves the component by the drag offset
     * from it. A press at 10,5 followed by a drag event at 30,8 moves the window by 20,3.
     */
    private void makeFrameMovable(Component component) {
        final Point pressed = new Point();

        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                pressed.setLocation(e.getX(), e.getY());
            }
        });
        component.addMouseMotionListener(new MouseAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                Point p = component.getLocation();
                component.setLocation(p.x + e.getX() - (int)pressed.getX(), p.y + e.getY() - (int)pressed.getY());
            }
        });
    }

    /**
     * Returns the first shown panel whose class is the given type or a supertype of it, in hash
     * map order, or null when none matches.
     */
    @SuppressWarnings("unchecked")
    public <T extends JComponent> T getComponent(Class<? extends JComponent> type) {
        for (JComponent panel : panelToFrameMap.keySet()) {
            if (panel.getClass().isAssignableFrom(type)) {
                return (T) panel;
            }
        }
        return null;
    }



    /**
     * Shared listener on every window; it logs openings and turns each close request into
     * bookkeeping cleanup followed by the last-window check.
     */
    private class WindowHandler extends WindowAdapter {

        @Override
        public void windowOpened(WindowEvent e) {
            ECSWindow window = (ECSWindow) e.getSource();
            log.info("Window opened: {} opened", window);
        }

        @Override
        public void windowClosing(WindowEvent e) {
            ECSWindow window = (ECSWindow) e.getSource();
            // Removing the mapping here means a window whose panel was already disposed gets null
            // and skips a second dispose.
            JComponent panel = frameToPanelMap.remove(window);
            if (panel != null) {
                dispose((ECSPanel) panel, false); //dispose, no window close
            }
            log.info("Window Closed: {} closing", window);
            lastOneClosesTheLight();
            window.dispose();
        }

    }

    private boolean isNotLateral(ECSWindow window) {
        return window.getKind() != WindowKind.Lateral;
    }

    /**
     * Runs the at-end action when no remaining mapped window is Main, Widget or Login. Closing the
     * dashboard while only a Command dialog is open shuts the application down.
     */
    private void lastOneClosesTheLight() {
        boolean shouldClose = true;
        for (ECSWindow window : panelToFrameMap.values()) {
            if (window.getKind() == WindowKind.Main ||
                    window.getKind() == WindowKind.Widget ||
                    window.getKind() == WindowKind.Login) {
                shouldClose = false;
                break;
            }
        }
        if (shouldClose) {
            log.info("Shutting down the application.\nBye bye!");
            atEnd.run();
        }
    }

    /**
     * A transparent, fixed 2000-by-2000 pane whose empty mouse listener makes Swing deliver mouse
     * events to it rather than to components beneath it.
     */
    class DisableGlassPane extends JPanel {

        DisableGlassPane(final ECSDialog dialog) {
            super(new MigLayout(""));
            addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
            }
        @Override public void mousePressed(MouseEvent e) {}
        @Override public void mouseReleased(MouseEvent e) {}
            });
            setOpaque(false);
            setBounds(0,0,2000,2000);
        }
    }


    /**
     * Callback a panel uses to push its title out to wherever the window manager shows it.
     */
    public interface ITitleCustomizer {
        void setTitle(String title);
    }

    /**
     * Common view over the dialog and frame classes the manager creates. The casts to Window,
     * JFrame and JDialog in this class require implementations to also be those Swing types.
     */
    public interface ECSWindow {

        ECSWindowManager.WindowKind getKind();

        int getId();

        void dispose();

        boolean isVisible();

        void setVisible(boolean visible);

        void dispatchEvent(AWTEvent event);

        void pack();

        void setResizable(boolean resizable);

        Component add(Component component);

        void setContentPane(Container contentPane);

        JLayeredPane getLayeredPane();

        void setMinimumSize(Dimension size);

        void setPreferredSize(Dimension size);

        void setDefaultCloseOperation(int operation);

        void setUndecorated(boolean undecorated);

        void setLocationByPlatform(boolean locationByPlatform);

        void setLocationRelativeTo(Component component);

        int getWidth();

        int getHeight();

        Dimension getPreferredSize();

        void setIconImages(List<? extends Image> compImages);
    }

    /**
     * Keeps the last title so a later host change can rebuild it. The header shows the bare title;
     * the frame and title bar show the localised main-title format built from host, application
     * name and title.
     */
    public class MainTitleCustomizer implements ITitleCustomizer {
        private String ip;
        private String title;

        private JFrame frame;
        private ECSHeaderPanel header;
        private ECSTitleBarPanel titleBarPanel;

        @Override
        public void setTitle(String title) {
            this.title = title;
            if (header != null) {
                header.setTitle(title);
            }
            final String frameTitle = i18n.x("main-title", ip, i18n.x("application-name"), title);
            if (frame != null) {
                frame.setTitle(frameTitle);
            }
            if (titleBarPanel != null) {
                titleBarPanel.setTitle(frameTitle);
            }
        }

        @Handler
        public void handle(final ConnectionEvent event) {
            this.ip = event.getHost();
            if (ip != null) {
                setTitle(title);
            }
        }

        public void setFrame(final JFrame frame) {
            this.frame = frame;
        }

        public void setHeader(final ECSHeaderPanel header) {
            this.header = header;
        }

        public void setTitleBarPanel(ECSTitleBarPanel titleBarPanel) {
            this.titleBarPanel = titleBarPanel;
        }

        public void updateTitle() {
            setTitle(title);
        }
    }

    /**
     * Ignores the title argument; the widget frame title is built only from the current host and
     * the application name.
     */
    public class WidgetTitleCustomizer implements ITitleCustomizer {

        private String ip;


        private JFrame frame;

        @Override
        public void setTitle(String title) {

            final String frameTitle = i18n.x("main-title-widget", ip, i18n.x("application-name"));
            if (frame != null) {
                frame.setTitle(frameTitle);
            }

        }


        public void updateTitle() {
            setTitle(null);
        }

        public void setFrame(JFrame frame) {
            this.frame = frame;
        }

        /**
         * Always refreshes, even when the event's host is null.
         */
        @Handler
        public void handle(final ConnectionEvent event) {
            this.ip = event.getHost();
            setTitle(null);

        }

    }


    /**
     * Callbacks a confirm panel invokes when the user accepts or declines.
     */
    public interface IConfirmCaller {
        void confirm();
        void refuse();

    }

}
