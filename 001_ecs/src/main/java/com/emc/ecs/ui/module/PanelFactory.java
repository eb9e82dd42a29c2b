/*
 * Declares one no-argument builder method for each panel of the program: the login and password
 * panels, the frame pieces such as header, footer and title bars, the property sheet, preferences
 * and about panels, and one dialog panel per command package. Guice generates the implementation.
 * Because no method takes arguments, every constructor argument of a built panel comes from the
 * injector, and the return type decides what is built, not the method name.
 */
package com.emc.ecs.ui.module;

import com.emc.ecs.ui.about.AboutPanel;
import com.emc.ecs.ui.commands.abortremove.AbortRemovePanel;
import com.emc.ecs.ui.commands.adddev.AddDevPanel;
import com.emc.ecs.ui.commands.adddomain.AddDomainPanel;
import com.emc.ecs.ui.commands.addfaultset.AddFsPanel;
import com.emc.ecs.ui.commands.addsds.MultipleAddSdsPanel;
import com.emc.ecs.ui.commands.addsp.AddSpPanel;
import com.emc.ecs.ui.commands.changedevices.ActivateDevicesPanel;
import com.emc.ecs.ui.commands.changedevices.ClearDevicesErrorsPanel;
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
import com.emc.ecs.ui.dashboard.MiniDashboardPanel;
import com.emc.ecs.ui.frames.ActivityCentersPanel;
import com.emc.ecs.ui.frames.ECSFooterPanel;
import com.emc.ecs.ui.frames.ECSHeaderPanel;
import com.emc.ecs.ui.login.ChangePasswordPanel;
import com.emc.ecs.ui.login.LoginPanel;
import com.emc.ecs.ui.pref.PreferencesPanel;
import com.emc.ecs.ui.propsheet.PropSheetPanel;
import com.emc.ecs.ui.taskbar.TasksAggregatorPanel;
import com.emc.ecs.ui.titlebar.ECSLateralTitleBarPanel;
import com.emc.ecs.ui.titlebar.ECSMainTitleBarPanel;

/**
 * Creates a new panel, with its controller, on each call (Guice assisted injection). Each method
 * names the class it builds.
 */
public interface PanelFactory {

	/**
	 * A fresh LoginPanel on each call means a second login window gets fields of its own, though
	 * anything bound as a singleton is still shared with the earlier panel.
	 */
	LoginPanel createLogin();

	ChangePasswordPanel createChangePasswordPanel();

	ActivityCentersPanel createActivityCentersPanel();

	MiniDashboardPanel createMiniDashboard();

	ECSMainTitleBarPanel createMainTitleBar();

	ECSLateralTitleBarPanel createLateralTitleBar();

	ECSHeaderPanel createHeader();

	ECSFooterPanel createFooter();

	TasksAggregatorPanel createTasksAggregatorPanel();

	PropSheetPanel createPropSheetPanel();

	PreferencesPanel createPreferences();

	AboutPanel createAboutPanel();

	/**
	 * ConfirmPanel comes from the shared components package rather than a command package, so any
	 * caller holding this factory can build one next to its command dialog.
	 */
	ConfirmPanel createConfirmPanel();

	/**
	 * The command dialog panels follow, grouped by their import packages. To add a command, add a
	 * method here that returns its panel type; that panel class must be constructible by the
	 * injector.
	 */
	AddDomainPanel createAddDomainPanel();

	RemoveDomainPanel createRemoveDomainPanel();

	TogglePdEnabledPanel createTogglePdEnabledPanel();

	EditPdThrottlingPanel createEditPdThrottlingPanel();

	AddSpPanel createSpPanel();

	/**
	 * RemoveSpPanel and RemoveFsPanel have no create prefix, but Guice matches factory methods by
	 * return type, so they build their panels like the rest; callers must use these exact names.
	 */
	RemoveSpPanel RemoveSpPanel();

	SetCapacityThresholdsPanel createSetCapacityThrehsoldsPanel();

	SetSpZeroPadPolicyPanel createSetSpZeroPadPolicyPanel();

	EnableRebuildRebalancePanel createEnableRebuildRebalancePanel();

	ToggleSpDiEnabledPanel createSpDiScannerModePanel();

	ResetSpScannerCountersPanel createResetSpDiScannerCountersPanel();

	EditSpRamPanel createEditSpRamPanel();

	EditSpSparePanel createEditSpSparePanel();

	SetSpIoPriorityPanel createSetSpIoPriorityPanel();

	AddFsPanel createAddFsPanel();

	RemoveFsPanel RemoveFsPanel();

	MultipleAddSdsPanel createAddSdsPanel();

	RemoveSdsPanel createRemoveSdsPanel();

	EditSdsIpsPanel createEditSdsIpsPanel();

	EditSdsRamPanel createEditSdsRamPanel();

	SetSdsDrlModePanel createSetDrlModePanel();

	StartNetworkTestPanel createStartNetworkTestPanel();

	AddDevPanel createAddDevPanel();

	RemoveDevPanel createRemoveDevPanel();

	ActivateDevicesPanel createActivateDevicesPanel();

	ClearDevicesErrorsPanel createClearErrorsPanel();

	AbortRemovePanel createAbortRemovePanel();

	ResizeDevicePanel createResizeDevicePanel();

	StartDeviceNetworkTestPanel createStartDeviceNetworkTestPanel();

	RenamePanel createRenamePanel();
}
