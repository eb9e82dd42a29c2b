/*
 * Builds the dialog panel for one SDS. It shows the SDS's protection domain name and SDS name and
 * lets the user edit the SDS port and its IP list in a table. Port text edits go to
 * EditSdsIpsController.setPort, and IP edits go to updateIp and checkAllIpRoles. The controller
 * calls back into the public setters to show progress, warnings and results for the port and for
 * each IP row. addForm builds the fixed widgets and the empty table container; initForm must run
 * afterwards, because it fills that container and the labels created there.
 */
package com.emc.ecs.ui.commands.editsdsips;

import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonController;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.WarningLabel;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.components.StateIcon;
import com.emc.ecs.ui.components.StatefulTextField;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

public class EditSdsIpsPanel extends CommandPanel {

	private EditSdsIpsController controller;
	private JTextArea portErrorLabel;
	private StateIcon portStateIcon;
	private JLabel rightDomainLabel;
	private JLabel rightSdsLabel;
	private JTextField rightPortField;
	private WarningLabel ipTableWarningLabel;
	private JLabel ipsLabel = new JLabel();
	/**
	 * Maps each IP text field to its table row; refreshIps walks it to rebuild the controller's IP
	 * state from what the fields currently hold.
	 */
	private HashMap<StatefulTextField, Integer> ipTextFieldToRow = Maps.newHashMap();
	/**
	 * Indexed by row number in the row warning and progress setters, so a row outside the list
	 * throws IndexOutOfBoundsException from ArrayList.get.
	 */
	private ArrayList<StatefulTextField> ipTextFields = Lists.newArrayList();
	private JButton addIpButton = new JButton();
	private ECSTable<TgtHostName> ipsTable;
	private JPanel ipTableContainer;
	/**
	 * Removal status line, hidden until setRemovingIpsProgress or a failed setRemovingIpsFinish
	 * shows it.
	 */
	private StatefulTextField ipRemovingLabel;
	private JLabel ipRemovingSecondLabel;

	@Inject
	public EditSdsIpsPanel(I18Ner i18n, ECSWindowManager manager, EditSdsIpsController controller) {
		super(i18n, manager, "edit-ips-dialog", controller, false, true, null, CommonUiConfigurator
			.DangerousCommandLevel.Level0);
	}

	@Override
	protected void setSpecificController(CommandController controller) {
		// The cast throws ClassCastException if any other controller type is handed in.
		this.controller = (EditSdsIpsController) controller;
	}

	@Override
	protected void addForm(JPanel panel) {
		// Created here, before the table exists, because addIpsTable later hands this same label
		// to the table section during initForm.
		ipTableWarningLabel = new WarningLabel(i18n, warningUtil);
		addInnerForm(panel);
		GuiConfigurator.addSeparator(i18n, this);
		addIpTableContainer(panel);
		addIpRemovalLabel(panel);
	}

	private void addIpRemovalLabel(JPanel panel) {
		ipRemovingLabel = new StatefulTextField(i18n, 47, false, true, false);
		ipRemovingLabel.setText(getString("removing-ips"));
		ipRemovingLabel.setMaximumSize(new Dimension(300, 30));
		ipRemovingLabel.setVisible(false);

		ipRemovingSecondLabel = new JLabel(getString("removing-ips-error-hover"));
		ipRemovingSecondLabel.setVisible(false);
		GuiConfigurator.configLabels(i18n, ipRemovingSecondLabel);

		panel.add(ipRemovingLabel, "gapbefore 12, top, span, wrap");
		panel.add(ipRemovingSecondLabel, "gapbefore 28, top, span, wrap");
	}

	private void addIpTableContainer(JPanel panel) {
		// Only an empty, 130-pixel-high container is added now; the table itself needs the host
		// names that arrive in initForm.
		ipTableContainer = CommonUiConfigurator.createOuterPanel(i18n, new Dimension(getMinimumSize().width, 130));
		panel.add(ipTableContainer, "span, wrap");
	}

	private void addIpsTable(ArrayList<TgtHostName> tgtHostnames) {
		// Both the creator and the section below are given the container's width minus 15 pixels,
		// so rows and table share one width.
		CommonUiConfigurator.ECSTableCreator ipTableCreator = CommonUiConfigurator.makeIpTableCreator(i18n,
			ipTableContainer.getMinimumSize().width - 15, tgtHostnames,
			ipTextFields, ipTextFieldToRow, ipsLabel, addIpButton, new CommonController.IpRefresher() {
				@Override
				public void refreshIps() {
					//Remove all controller modifications
					controller.clearIps();

					//Now replace them by actual textfield modifications.
					for (Map.Entry<StatefulTextField, Integer> entry : ipTextFieldToRow.entrySet()) {
						// The old IP is null because clearIps has just dropped every earlier
						// value, so each row is re-added from its field text and row number.
						controller.updateIp(null, entry.getKey().getText(), entry.getValue());
					}
					controller.checkAllIpRoles();
				}
			});

		// The role checker and updater forward single-row edits to the controller, while the
		// refresher above resynchronises all rows at once.
		ipsTable = CommonUiConfigurator.addIpsTableSection(i18n, ipTableWarningLabel, ipsLabel,
			ipTableContainer.getMinimumSize().width - 15, ipTextFieldToRow,
			ipTextFields, ipTableCreator, addIpButton, ipTableContainer, tgtHostnames, new CommonController.IpRoleChecker() {
				@Override
				public void checkRoles() {
					controller.checkAllIpRoles();
				}
			}, new CommonController.ControllerIpUpdater() {
				@Override
				public void updateControllerWithIp(String oldIp, String newIp, int rowNum) {
					controller.updateIp(oldIp, newIp, rowNum);
				}
			});
	}

	private void addInnerForm(JPanel panel) {
		JLabel leftDomainLabel = new JLabel(getString("domain"));
		JLabel leftSdsLabel = new JLabel(getString("sds-name"));
		JLabel leftPortLabel = new JLabel(getString("port"));

		rightPortField = new JTextField();
		rightSdsLabel = new JLabel();
		rightDomainLabel = new JLabel();

		//error states
		portStateIcon = new StateIcon(i18n, false);
		portErrorLabel = new JTextArea();
		GuiConfigurator.configTextAreas(i18n, 14, 2, portErrorLabel);

		GuiConfigurator.configTextFields(i18n, 5, new JTextField[] {rightPortField});

		GuiConfigurator.configLabels(i18n, rightSdsLabel);
		GuiConfigurator.configLabels(i18n, leftSdsLabel, leftPortLabel, leftDomainLabel, rightDomainLabel);
		portErrorLabel.setForeground(getColor("error-fg-color"));

		bindPort(rightPortField);

		((AbstractDocument)rightPortField.getDocument()).setDocumentFilter(new DigitDocumentFilter(5));

		// Two columns: labels in a fixed 160-pixel column, values in the second.
		JPanel formPanel = new JPanel(new MigLayout("ins 0", "[160!][]"));
		formPanel.setOpaque(false);
		formPanel.add(leftDomainLabel, "gaptop 12, gapbottom 5, gapbefore 12");
		formPanel.add(rightDomainLabel, "wrap");
		formPanel.add(leftSdsLabel, "gapbefore 12, gapbottom 5");
		formPanel.add(rightSdsLabel, "wrap");
		formPanel.add(leftPortLabel, "gapbefore 12");
		// "split 2" places the port field and its state icon in the same cell.
		formPanel.add(rightPortField, "split 2");
		formPanel.add(portStateIcon, "wrap");
		formPanel.add(portErrorLabel, "gapbefore 10, gapbottom 0, span, wrap, w 250!");

		panel.add(formPanel, "wrap");
		// The error area is laid out but starts hidden.
		portErrorLabel.setVisible(false);
	}

	private void bindPort(final JTextField portField) {
		portField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				// Empty text is skipped, so the controller keeps the last parsed port; deleting
				// "7072" key by key sends 707, 70 and 7, then nothing, leaving 7.
				if (portField.getText() != null && !portField.getText().isEmpty()) {
					controller.setPort(Integer.valueOf(portField.getText()));
				}

			}
		});

	}

	public void setSubmitClicked(int objectChangedCount) {
		CommonUiConfigurator.setSubmitWasClicked(submitButton, cancelButton, i18n);
	}

	public void setChangedPortResult(final ResultCode result) {
		CommonUiConfigurator.setResult(i18n, result, portStateIcon, portErrorLabel);
	}

	/**
	 * Call only after addForm. Setting the port text fires the listener from bindPort, so the
	 * controller receives the SDS's current port as a setPort call.
	 */
	protected void initForm(Sds sds, ProtectionDomain domain, ArrayList<TgtHostName> tgtHostnames) {
		addIpsTable(tgtHostnames);
		rightDomainLabel.setText(domain.getName());
		rightPortField.setText(String.valueOf(sds.getSdsPort()));
		rightSdsLabel.setText(sds.getName());
	}

	@Override
	public void setSubmitEnabled(boolean enabled) {
		CommonUiConfigurator.toggleOkEnabled(enabled, submitButton);
	}

	public void setPortProgress() {
		portStateIcon.setProgress();
	}

	@Override
	public void setEnabled(boolean enabled) {
		ipsTable.toggleEnabled(enabled);
		addIpButton.setEnabled(enabled);
		rightPortField.setEnabled(enabled);
	}

	public void togglePortWarning(boolean warning) {
		portStateIcon.toggleWarning(WarningUtil.WarningCause.PortNotInBounds, warning);
	}

	public void toggleAllIpsSelected(boolean selected) {
		// The flag is inverted: the warning shows when not every IP has a role selected.
		ipTableWarningLabel.toggleWarning(WarningUtil.WarningCause.NotAllIpRolesDefined, !selected);
	}

	public void toggleIpDuplicateWarning(int row, boolean warn) {
		ipTextFields.get(row).toggleWarning(WarningUtil.WarningCause.DuplicateIp, warn);
	}

	public void clearAllIpDuplicates() {
		for (StatefulTextField ipTextField : ipTextFields) {
			ipTextField.toggleWarning(WarningUtil.WarningCause.DuplicateIp, false);
		}
	}

	public void toggleIpNotSupported(int rowNum, boolean warn) {
		ipTextFields.get(rowNum).toggleWarning(WarningUtil.WarningCause.IpNotSupported, warn);
	}

	public void setRemovingIpsProgress() {
		ipRemovingLabel.setProgress();
		ipRemovingLabel.setVisible(true);
	}

	/**
	 * On success the label is not made visible here; it is visible only if setRemovingIpsProgress
	 * ran. On failure both labels show a tooltip listing each IP's result.
	 */
	public void setRemovingIpsFinish(boolean allSucceeded, Map<String, ResultCode> resultCodes) {
		if (allSucceeded) {
			ipRemovingLabel.setFinished(true);
			ipRemovingLabel.setText(getString("removing-ips-complete"));
		} else {
			ipRemovingLabel.setFinished(false);
			ipRemovingLabel.setText(getString("removing-ips-error"));
			ipRemovingLabel.setVisible(true);
			String tooltip = getErrorCodesStrings(resultCodes);
			ipRemovingLabel.setToolTipText(tooltip);

			ipRemovingSecondLabel.setForeground(getColor("fg"));
			ipRemovingSecondLabel.setVisible(true);
			ipRemovingSecondLabel.setToolTipText(tooltip);
		}
	}

	/**
	 * Joins one translated line per IP and result code with <br> inside html tags; an empty map
	 * gives just the html tags.
	 */
	private String getErrorCodesStrings(Map<String, ResultCode> resultCodes) {
		final StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		for (Map.Entry<String, ResultCode> entry : resultCodes.entrySet()) {
			sb.append(getString("ip-remove-result-code", entry.getKey(), i18n.x(entry.getValue())));
			sb.append("<br>");
		}
		sb.append("</html>");
		System.out.println("STRING BUILDER: " + sb.toString());
		return sb.toString();
	}

	public void setIpRowActionFinished(int row, ResultCode error) {
		// Any code other than SUCCESS marks the row as failed; the tooltip shows the translated
		// code in either case.
		ipTextFields.get(row).setFinished(error == ResultCode.SUCCESS);
		ipTextFields.get(row).setToolTipText(i18n.x(error));
	}

	public void setIpRowProgress(int row) {
		ipTextFields.get(row).setProgress();
	}

	@Override
	public void exit() {
		// Closing the panel runs the controller's exit action with a null event.
		controller.getExitAction().actionPerformed(null);
	}
}
