/*
 * Base Swing dialog for a command. The title and size come from i18n keys built from
 * commandPrefix. The constructor sets the layout, links the controller both ways, builds the
 * progress widgets, then runs initPanel to add the error area, the subclass form and a footer with
 * submit and cancel. A listener disables the panel while the glass pane is shown. Single commands
 * show a progress field that setSubmitClicked and setFinished update. With showTriNumBar the
 * footer gets a tri-number bar and a total label instead of that field.
 */
package com.emc.ecs.ui.commands.abstractcommand;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TriNumProgBar;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.components.StatefulTextField;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public abstract class CommandPanel extends DialogPanel {
	protected final I18Ner i18n;
	
	// Can be inherited or afterward changed at runtime
	protected final JButton submitButton = new JButton();
	protected final JButton cancelButton = new JButton();
	protected final JButton noButton = new JButton();
	
	// Model/controller
	protected final CommandController commandController;
	protected final WarningUtil warningUtil;

	// Controller attributes
	protected final boolean showTriNumBar;
	/**
	 * When true, progField is neither preset with the sending text nor revealed on submit.
	 */
	protected final boolean multiCommand;
	
	// View attributes
	protected JPanel topErrorPanel;
	protected final String commandPrefix;
	protected final String confirmationText;
	protected JTextArea errorLabel = new JTextArea();
	/**
	 * Starts hidden. Only single commands reveal it in setSubmitClicked, and setFinished writes
	 * the outcome into it.
	 */
	protected StatefulTextField progField;
	protected JLabel totalLabel = new JLabel();
	protected TriNumProgBar triNumProgBar;
	protected final CommonUiConfigurator.DangerousCommandLevel dangerousCommandLevel;
	
	protected final static boolean SHOW_TRINUM_BAR = true;

	protected final static boolean IS_MULTI_COMMAND = true;
	protected final static boolean INIT_PANEL = true;

	protected JPanel footerPanel;

	public CommandPanel(I18Ner i18n, ECSWindowManager manager,
						String commandPrefix, CommandController commandController, boolean showTriNumBar, boolean multiCommand, String confirmationText, CommonUiConfigurator.DangerousCommandLevel dangerousCommandLevel) {
		// With prefix abort-rem-dialog, the keys are abort-rem-dialog-title,
		// abort-rem-dialog-width and abort-rem-dialog-height. Integer.valueOf throws
		// NumberFormatException if a size value is not a whole number.
		super(i18n, i18n.x(commandPrefix + "-title"),
				Integer.valueOf(i18n.x(commandPrefix + "-width")),
				Integer.valueOf(i18n.x(commandPrefix + "-height")));

		this.multiCommand = multiCommand;
		this.dangerousCommandLevel = dangerousCommandLevel;
		this.confirmationText = confirmationText;

		this.i18n = i18n;
		this.commandPrefix = commandPrefix;

		// setLayout reads i18n and commandPrefix, so it must come after both are assigned.
		setLayout();

		this.commandController = commandController;
		// The subclass receives its typed controller before initPanel builds the form that may use
		// it.
		setSpecificController(this.commandController);
		
		this.showTriNumBar = showTriNumBar;
		this.triNumProgBar = new TriNumProgBar(i18n);
		this.progField = new StatefulTextField(i18n, 16, false, true, false);
		this.progField.setVisible(false);
		if (!multiCommand)
			this.progField.setText(getString("sending-command"));

		warningUtil = new WarningUtil(i18n);

		// After this call, the controller's actions can reach this panel through commandPanel.
		this.commandController.setCommandPanel(this);

		initPanel();

		addPropertyChangeListener("GLASS_PANE_IS_SHOWN", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A new value of FALSE, meaning the glass pane is hidden, enables the panel; TRUE
				// or any other value disables it.
				setEnabled(Boolean.FALSE.equals(evt.getNewValue()));
			}
		});
	}

	protected void setLayout() {
		// The trailing ! fixes the height to the -height key value; the column constraint puts
		// 2-pixel gaps on both sides.
		setLayout(new MigLayout("ins 0, c, h " + i18n.x(commandPrefix + "-height") + "!", "2![]2!"));
	}

	protected abstract void setSpecificController(CommandController commandController);

	protected void initPanel() {
		// The error panel is 4 pixels narrower than the panel's minimum width.
		topErrorPanel = CommonUiConfigurator.createTopErrorPanel(this, errorLabel, i18n, getMinimumSize().width - 4);
		setBackground(getColor("bg"));
		addForm(this);
		GuiConfigurator.addPushySpacer(this);
		setFooter();
	}

	protected int getTopPanelsHeight() {
		// A height key of 300, for example, gives 250.
		return getPanelHeight() - 50;
	}

	protected void setFooter() {
		// The tri-number variant shows a total label starting at 0; the other variant passes
		// progField to the footer instead.
		if (showTriNumBar) {
			footerPanel = CommonUiConfigurator.addStatefulFooter(i18n, totalLabel, getString("total", 0), triNumProgBar, this, submitButton, cancelButton,
					commandController.getSubmitAction(), commandController.getExitAction(), false, null, dangerousCommandLevel, commandPrefix);
		} else {
			footerPanel = CommonUiConfigurator.addStatefulFooter(i18n, totalLabel, null, null, this, submitButton, cancelButton,
					commandController.getSubmitAction(), commandController.getExitAction(), true, progField, dangerousCommandLevel, commandPrefix);
		}
		// Submit starts disabled; subclasses or setSubmitEnabled turn it on.
		submitButton.setEnabled(false);
	}

	protected void setError(ResultCode error) {
		CommonUiConfigurator.setError(error, errorLabel, topErrorPanel, i18n);
	}

	protected abstract void addForm(JPanel panel);

	protected int getPanelWidth() {
		return Integer.valueOf(getString("width"));
	}
	
	protected int getPanelHeight() {
		return Integer.valueOf(getString("height"));
	}
	
	protected String getString(String key, Object... args) {
		// Keys take the form prefix-key. With prefix abort-rem-dialog, getString("total", 0) looks
		// up abort-rem-dialog-total with argument 0.
		return i18n.x(String.format("%s-%s", commandPrefix, key), args);
	}
	
	protected String getCommonString(String key, Object... args) {
		// Shared by all commands: for example, key success becomes command-dialog-success.
		return i18n.x(String.format("command-dialog-%s", key), args);
	}

	protected Color getSpecificColor(String colorName) {
		return i18n.getColor(commandPrefix + "-" + colorName);
	}

	protected Color getColor(String colorName) {
		return i18n.getColor(String.format("command-dialog-%s", colorName));
	}
	
	public void setSubmitClicked() {
		if (!multiCommand) {
			// Immediately show progress
			progField.setVisible(true);
			progField.setProgress();
		}
		
		CommonUiConfigurator.setSubmitWasClicked(submitButton, cancelButton, i18n);
	}

	public void setFinished(ResultCode resultCode) {
		// SUCCESS and PENDING end the progress display with a message. Every other code, ERROR
		// included, shows the error panel, hides the progress field and passes 70 to
		// enlargeWindow.
		if (resultCode == ResultCode.SUCCESS) {
			progField.setFinished(true);
			progField.setText(getCommonString("success"));
		} else if (resultCode == ResultCode.PENDING) {
			progField.setFinished(true);
			progField.setText(getCommonString("pending"));
		} else {
			setError(resultCode);
			progField.setVisible(false);
			CommonUiConfigurator.enlargeWindow(this, 70);
		}
	}
	
	public void setHandle(Handle handle) {
		setHandle(handle, true);
	}
	
	/**
	 * With initPanel false, the handle is set without asking the controller to refill the form.
	 */
	public void setHandle(Handle handle, boolean initPanel) {
		
		commandController.setHandle(handle);
		if (initPanel)
			commandController.initPanelForm();
	}

	public void setSubmitEnabled(boolean enable) {
		CommonUiConfigurator.toggleOkEnabled(enable, submitButton);
	}

	@Override
	public abstract void setEnabled(boolean enabled);

	@Override
	public void exit() {
		// Fires the controller's exit action with a null event.
		commandController.getExitAction().actionPerformed(null);
	}

	@Override
	public void shutdown() {
		// Undoes the subscription made in the CommandController constructor.
		commandController.bus.unsubscribe(commandController);
	}
}
