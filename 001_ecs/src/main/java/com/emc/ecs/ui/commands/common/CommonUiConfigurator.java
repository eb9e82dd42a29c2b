/*
 * Builds and wires the Swing pieces that command dialogs share: a storage-pool impact table, error
 * labels and panels, OK/Cancel footers, live name validation, IP and device tables, and a
 * confirmation overlay for dangerous commands. The static helpers take components and collections
 * owned by the caller and change them in place. The maps from text field to row index must stay in
 * step with table rows, and the row-deleted listener keeps them so through
 * downgradeAllTextFieldsAboveRow. Dangerous-command confirmation keeps static state shared by
 * every dialog: the saved password, a flag saying a password confirmation is still valid, and the
 * timer that clears that flag.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.FDKey;
import com.emc.ecs.api.net.gen.SPKey;
import com.emc.ecs.api.net.gen.TgtDevInfo;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.common.CommonController.ControllerIpUpdater;
import com.emc.ecs.ui.commands.common.CommonController.IpRefresher;
import com.emc.ecs.ui.commands.common.CommonController.IpRoleChecker;
import com.emc.ecs.ui.components.DisconnectedGlassPane;
import com.emc.ecs.ui.components.ECSComboBox;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.components.ECSTable.TableRow;
import com.emc.ecs.ui.components.LengthDocumentFilter;
import com.emc.ecs.ui.components.StateIcon;
import com.emc.ecs.ui.components.StatefulTextField;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.ui.util.NameHelper.NameProperty;
import com.emc.ecs.util.HandledNameComparator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

public class CommonUiConfigurator {

	/**
	 * Upper bound on name length, used by the name-enforcer document and the device name filter.
	 */
	public static final int MAX_NAME_LENGTH = 31;
	public static final String SHOULD_SUBMIT_BE_ENABLED = "SHOULD_SUBMIT_BE_ENABLED";
	/**
	 * Client-property key under which addStatefulFooter records the command's danger level on the
	 * submit button.
	 */
	private static final String DANGER_LEVEL = "DANGER_LEVEL";
	/**
	 * Container client property holding the installed glass pane. A null value means none is
	 * installed, which is how addGlassPane and removeGlassPane avoid adding twice or removing
	 * nothing.
	 */
	public static final String GLASS_PANE = "GLASS_PANE";
	/**
	 * Submit-button client property holding the listener that addGlassPane registers, so
	 * removeGlassPane can detach exactly that listener.
	 */
	private static final String GLASS_PANE_ACTION_LISTENER = "GLASS_PANE_ACTION_LISTENER";
	private static final String WAS_SUBMIT_ENABLED = "WAS_SUBMIT_ENABLED";
	/**
	 * Set to true when the overlay is raised, and set to false only by the overlay's inner Cancel
	 * button.
	 */
	public static final String GLASS_PANE_IS_SHOWN = "GLASS_PANE_IS_SHOWN";
	/**
	 * Value that a Level3 password entry must equal exactly. Until savePassword is called it is
	 * null, and String.equals(null) is false, so no entry can enable the inner OK button.
	 */
	private static String password;
	/**
	 * Shared by all dialogs. While true, a Level3 panel starts with its inner OK enabled and its
	 * password field disabled. It is cleared by the revoke timer, by revokeDangerConfirmation, or
	 * by unticking the stay-confirmed box.
	 */
	private static boolean dangerConfirmed;
	/**
	 * Replaced by a fresh Timer each time stay-confirmed is ticked, because a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	private static Timer dangerConfirmationRevokeTimer = new Timer();

	/**
	 * Level0 installs no overlay. Level1 shows an overlay whose inner OK is enabled at once.
	 * Level2 needs the risk checkbox ticked, and Level3 needs the saved password.
	 */
	public enum DangerousCommandLevel {
		Level0, Level1, Level2, Level3
	}

	public static void savePassword(String password) {
		CommonUiConfigurator.password = password;
	}

	/**
	 * Cancelling the timer discards its pending clear task. The flag is reset here directly so the
	 * revoke takes effect at once.
	 */
	public static void revokeDangerConfirmation() {
		dangerConfirmed = false;
		dangerConfirmationRevokeTimer.cancel();
	}

	/**
	 * Adds a titled, scrollable five-column table of affected pools to the panel, holding only a
	 * loading placeholder row. The caller fills it later through initSpTable.
	 */
	public static ECSTable<SpRowInfo> addStoragePoolsTableSection(final JPanel panel, final I18Ner i18n,
			final int width) {
		final JLabel title = new JLabel(i18n.x("rem-sds-dialog-affected-sp"));
		title.setForeground(i18n.getColor("rem-sds-dialog-fg"));
		ECSTable<SpRowInfo> spTable = new ECSTable<>(i18n, width, -1, false, new String[] {
				i18n.x("rem-sds-dialog-sp"), i18n.x("rem-sds-dialog-capacity"), i18n.x("rem-sds-dialog-free"),
				i18n.x("rem-sds-dialog-exp-capacity"), i18n.x("rem-sds-dialog-exp-free") });
		int[] columnWidths = new int[] { 170, -1, -1, 120, 120 };
		spTable.setColumnWidths(columnWidths);
		spTable.addHeader();
		// The placeholder must stay the last row, because initSpTable removes it with
		// removeLastRow before appending real rows.
		addLoadingRow(spTable, i18n);
		JScrollPane scrollPane = new JScrollPane(spTable);
		GuiConfigurator.configScrollPane(scrollPane, i18n.getColor("rem-sds-dialog-field-bg"));
		scrollPane.setBackground(i18n.getColor("rem-sds-dialog-field-bg"));
		scrollPane.setColumnHeaderView(spTable.getHeader());

		scrollPane.setPreferredSize(new Dimension(width, 100));
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel.add(title, "gapbefore 16, wrap, gapbottom 10");
		panel.add(scrollPane, "gapx 16, gapbottom 15, wrap, pushy, top");
		return spTable;
	}

	/**
	 * Runs later on the event thread. It drops the loading row, then appends one row per entry in
	 * the collection's iteration order. An empty collection leaves a table with only its header.
	 */
	public static void initSpTable(final Collection<SpRowInfo> spRows, final ECSTable<SpRowInfo> spTable,
			final I18Ner i18n) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				spTable.removeLastRow();
				for (SpRowInfo spRowInfo : spRows) {
					addRowToSpTable(spTable, spRowInfo, i18n);
				}
			}
		});

	}

	/**
	 * Appends one row tagged with its SpRowInfo and fills all five columns. A negative expected
	 * free amount means removal would leave the pool short. The name field then gets a warning,
	 * and the last column shows the shortfall as a positive amount: an expected free of -20 is
	 * formatted as 20 inside the "missing" text.
	 */
	public static void addRowToSpTable(final ECSTable spTable, final SpRowInfo spRowInfo, final I18Ner i18n) {
		spTable.addRow();
		// addRow appends, so the new row is always the last index.
		int rowNum = spTable.getNumOfRows() - 1;
		TableRow<SpRowInfo> spRow = spTable.getTableRow(rowNum);
		spRow.setTag(spRowInfo);
		StatefulTextField spTextField = new StatefulTextField(i18n, 18, false, false, false);
		spTextField.setText(NameHelper.getSpName(spRowInfo.getStoragePool(), NameProperty.Virtual));
		if (spRowInfo.getExpFree() < 0) {
			spTextField.toggleWarning(WarningUtil.WarningCause.NotEnoughFreeSpaceAfterRemoving, true);
		}

		JLabel capacityLabel = new JLabel(i18n.formatAmount(spRowInfo.getCapacity()));
		JLabel freeLabel = new JLabel(i18n.formatAmount(spRowInfo.getFree()));
		JLabel expCapacityLabel = new JLabel(i18n.formatAmount(spRowInfo.getExpCapacity()));
		JLabel expFreeLabel;

		if (spRowInfo.getExpFree() < 0) {
			expFreeLabel = new JLabel(i18n.x("rem-sds-dialog-missing", i18n.formatAmount((-1 * spRowInfo.getExpFree()))));
			expFreeLabel.setToolTipText(i18n.x("rem-sds-dialog-missing-tooltip"));
			expFreeLabel.setForeground(i18n.getColor("rem-sds-dialog-missing-fg"));
		} else {
			expFreeLabel = new JLabel(i18n.formatAmount(spRowInfo.getExpFree()));
			expFreeLabel.setForeground(i18n.getColor("rem-sds-dialog-fg"));
		}

		freeLabel.setForeground(i18n.getColor("rem-sds-dialog-fg"));
		capacityLabel.setForeground(i18n.getColor("rem-sds-dialog-fg"));
		expCapacityLabel.setForeground(i18n.getColor("rem-sds-dialog-fg"));

		spTable.setComponentAt(rowNum, 0, spTextField);
		spTable.setComponentAt(rowNum, 1, capacityLabel);
		spTable.setComponentAt(rowNum, 2, freeLabel);
		spTable.setComponentAt(rowNum, 3, expCapacityLabel);
		spTable.setComponentAt(rowNum, 4, expFreeLabel);
	}

	/**
	 * Appends a row whose only content is a progress field showing the loading text. Any
	 * row-deleted event on this table marks the field finished, not only the removal of this row.
	 */
	public static void addLoadingRow(ECSTable table, I18Ner i18n) {
		final StatefulTextField loadingField = new StatefulTextField(i18n, 15, false, true, false);
		table.addRow();
		table.addPropertyChangeListener("EditableTable_RowDeleted", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				loadingField.setFinished(true);
			}
		});
		int rowNum = table.getNumOfRows() - 1;
		table.getTableRow(rowNum);
		loadingField.setProgress();
		loadingField.setText(i18n.x("rem-sds-dialog-loading"));
		table.setComponentAt(rowNum, 0, loadingField);
	}

	/**
	 * Writes "sds: error", or "Device dev on sds: error" when dev is non-null. The text is set
	 * even when show is false, so a hidden label still holds the last message.
	 */
	public static void showError(JLabel errorIcon, JTextArea errorLabel, boolean show, String error, String sds,
			String dev) {
		errorLabel.setEditable(false);
		if (dev == null) {
			errorLabel.setText(String.format("%s: %s", sds, error));
		} else {
			errorLabel.setText(String.format("Device %s on %s: %s", dev, sds, error));
		}
		errorLabel.setVisible(show);
		errorIcon.setVisible(show);
	}

	public static void showError(JLabel errorIcon, JTextArea errorLabel, boolean show, String error, String sds) {
		showError(errorIcon, errorLabel, show, error, sds, null);
	}

	/**
	 * Sets up a wrapping, read-only-looking two-row area and its icon, both hidden. The hidemode
	 * constraints let the layout collapse them until showError makes them visible.
	 */
	public static void addErrorLabel(JTextArea errorLabel, JLabel errorIcon, Container parent, I18Ner i18n) {
		errorLabel.setLineWrap(true);
		errorLabel.setWrapStyleWord(true);
		errorLabel.setRows(2);
		errorLabel.setColumns(35);
		errorLabel.setOpaque(false);
		errorLabel.setForeground(i18n.getColor("rem-sds-dialog-fg"));
		errorIcon.setVisible(false);
		errorIcon.setVerticalAlignment(SwingConstants.TOP);
		errorIcon.setHorizontalAlignment(SwingConstants.LEFT);
		errorLabel.setVisible(false);
		parent.add(errorIcon, "growy, span, split 2, hidemode 2, gapafter 3, gaptop 5, gapx 5");
		parent.add(errorLabel, "wrap, hidemode 2");
	}

	/**
	 * Treats both SUCCESS and PENDING as finished. Any other code marks the icon as failed and
	 * shows the localized message for that code.
	 */
	public static void setResult(I18Ner i18n, ResultCode resultCode, StateIcon affectedStateIcon, JTextArea errorText) {
		if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.PENDING) {
			affectedStateIcon.setFinished(true);
			errorText.setVisible(false);
		} else {
			affectedStateIcon.setFinished(false);
			setError(i18n, resultCode, errorText);
		}
	}

	protected static void setError(I18Ner i18n, ResultCode error, JTextArea errorText) {
		errorText.setText(i18n.x(error));
		errorText.setVisible(true);
	}

	/**
	 * Posts the change to the event thread, so it can be called from a background thread. The
	 * button changes state only once the queued task runs.
	 */
	public static void toggleOkEnabled(final boolean enabled, final JButton submitButton) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				submitButton.setEnabled(enabled);
			}
		});
	}

	/**
	 * After submission the OK button is disabled and Cancel is relabelled so it only closes the
	 * dialog.
	 */
	public static void setSubmitWasClicked(JButton submitButton, JButton cancelButton, I18Ner i18n) {
		submitButton.setEnabled(false);
		cancelButton.setText(i18n.x("close"));
	}

	/**
	 * The span and split constraints place both fixed 85-pixel buttons in one centred cell.
	 */
	public static void addFooter(Container parent, JButton submitButton, JButton cancelButton, I18Ner i18n,
			ToggleAction submitAction, ToggleAction cancelAction) {
		GuiConfigurator.configColored(i18n, submitButton, submitAction, i18n.x("ok"), 2, 10);
		parent.add(submitButton, "span, split 2, gapbottom 8, w 85!, c");

		GuiConfigurator.configColored(i18n, cancelButton, cancelAction, i18n.x("cancel"), 2, 10);
		parent.add(cancelButton, "w 85!");

	}

	public static JPanel createTopErrorPanel(JPanel panel, JTextArea errorLabel, I18Ner i18n, int width) {
		return createTopErrorPanel(panel, errorLabel, i18n, width, 3);
	}

	/**
	 * Builds a hidden error strip that setError later reveals. The text area is disabled so it
	 * cannot be edited, which is why its colour is set through the disabled-text colour.
	 */
	public static JPanel createTopErrorPanel(JPanel panel, JTextArea errorLabel, I18Ner i18n, int width, int gaptop) {
		final JPanel topErrorPanel = new JPanel(new MigLayout("hmin 30"));
		topErrorPanel.setBackground(i18n.getColor("error-panel-bg"));
		errorLabel.setEnabled(false);
		errorLabel.setDisabledTextColor(i18n.getColor("error-panel-fg"));
		errorLabel.setFont(i18n.getFont("error-panel-font"));
		errorLabel.setBackground(i18n.getColor("error-panel-bg"));
		errorLabel.setLineWrap(true);
		errorLabel.setColumns(50);
		errorLabel.setWrapStyleWord(true);
		errorLabel.setMaximumSize(new Dimension(width, 60));
		topErrorPanel.add(errorLabel, "growy, pushy, shrinky");
		topErrorPanel.setVisible(false);
		panel.add(topErrorPanel, "gaptop " + gaptop + ", span, growy, pushy, wrap, c, hidemode 2, w " + width + "!");
		return topErrorPanel;
	}

	/**
	 * On the event thread, sets the localized text, shows the strip, and sets its minimum height
	 * to the label's preferred height, capped at 60. A preferred height of 90 gives 60, and 24
	 * gives 24. The existing minimum width is kept.
	 */
	public static void setError(final ResultCode error, final JTextArea errorLabel, final JPanel topErrorPanel,
			final I18Ner i18n) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				errorLabel.setText(i18n.x(error));
				topErrorPanel.setVisible(true);
				int height = Math.min(errorLabel.getPreferredSize().height, 60);
				topErrorPanel
						.setMinimumSize(new Dimension((int) topErrorPanel.getMinimumSize().getWidth(), height));
			}
		});
	}

	/**
	 * Gives the field a new document that caps its length, then re-checks the name on every
	 * change. The checks cover legal characters, emptiness (unless allowed), and a case-sensitive
	 * duplicate among the parent's objects of the given type. Any failure disables the optional
	 * submit button and is reported to the optional callback. Listeners on the field's previous
	 * document are not moved to the new one.
	 */
	public static void bindNameEnforcer(final StateIcon stateIconToWarn, final JButton submitButton,
			final JTextField textField, final Class<? extends Handled> type, final Handle parent,
			final IDataModel model, final OnNameChangedCallback callback, final boolean canBeEmpty) {
		textField.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				// The whole insertion is rejected if it would pass the limit. With 29 characters
				// present, pasting 3 inserts nothing rather than 2. Removals are never limited.
				if (getLength() + str.length() <= MAX_NAME_LENGTH) {
					super.insertString(offs, str, a);
				}
			}
		});
		textField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				String text = textField.getText();
				boolean foundDup = false;
				// Every warning is recomputed from scratch on each change. An empty string passes
				// the character check, so emptiness is judged separately below.
				boolean foundError = !isNameLegal(text);
				stateIconToWarn.toggleWarning(WarningUtil.WarningCause.IllegalChars, foundError);
				if (!canBeEmpty && text.isEmpty()) {
					stateIconToWarn.toggleWarning(WarningUtil.WarningCause.Empty, true);
					foundError = true;
				} else {
					stateIconToWarn.toggleWarning(WarningUtil.WarningCause.Empty, false);
				}
				// For System objects the sibling scan is skipped and the Duplicate warning is left
				// as it was.
				if (type != com.emc.ecs.api.model.gen.System.class) {
					// Only StoragePool, ProtectionDomain, FaultSet, Sds and Device siblings are
					// compared, and the first name match ends the scan. Objects of any other type
					// never count as duplicates.
					for (Handled sibling : model.getObjectSet(parent, type).values()) {
						if (StoragePool.class.isAssignableFrom(sibling.getHandle().getType())) {
							StoragePool storagePool = (StoragePool) sibling;
							if (!text.isEmpty() && text.equals(storagePool.getName())) {
								foundDup = true;
								foundError = true;
								break;
							}
						} else if (ProtectionDomain.class.isAssignableFrom(sibling.getHandle().getType())) {
							ProtectionDomain domain = (ProtectionDomain) sibling;
							if (!text.isEmpty() && text.equals(domain.getName())) {
								foundDup = true;
								foundError = true;
								break;
							}
						} else if (FaultSet.class.isAssignableFrom(sibling.getHandle().getType())) {
							FaultSet faultSet = (FaultSet) sibling;
							if (!text.isEmpty() && text.equals(faultSet.getName())) {
								foundDup = true;
								foundError = true;
								break;
							}
						} else if (Sds.class.isAssignableFrom(sibling.getHandle().getType())) {
							Sds sds = (Sds) sibling;
							if (text.equals(sds.getName()) && !text.isEmpty()) {
								foundDup = true;
								foundError = true;
								break;
							}
						} else if (Device.class.isAssignableFrom(sibling.getHandle().getType())) {
							Device device = (Device) sibling;
							if (text.equals(device.getName()) && !text.isEmpty()) {
								foundDup = true;
								foundError = true;
								break;
							}
						}
					}
					stateIconToWarn.toggleWarning(WarningUtil.WarningCause.Duplicate, foundDup);
				}
				if (submitButton != null) {
					submitButton.setEnabled(!foundError);
				}
				if (callback != null) {
					callback.setWarning(foundError);
				}
			}
		});
	}

	/**
	 * A null name is legal. Otherwise every character must lie in printable ASCII from '!' to '~',
	 * so spaces and non-ASCII letters fail: "pd_1" passes, "pd 1" does not.
	 */
	public static boolean isNameLegal(String text) {
		if (text == null) {
			return true;
		}
		for (char currentChar : text.toCharArray()) {
			if (!isCharLegal(currentChar)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isCharLegal(char currentChar) {
		return currentChar <= '~' && currentChar >= '!';
	}

	/**
	 * Uses the generic "danger-title" and "danger-desc" suffixes for the overlay's text keys.
	 */
	public static void bindDangerousCommand(final ToggleAction submitAction, final JButton submitButton,
			final JButton cancelButton, final DangerousCommandLevel dangerousCommandLevel, final I18Ner i18n,
			final JPanel container, final String prefix) {
		bindDangerousCommand(submitAction, submitButton, cancelButton, dangerousCommandLevel, i18n, container, prefix,
				"danger-title", "danger-desc");
	}

	/**
	 * Installs the confirmation overlay for non-Level0 commands, and removes any existing overlay
	 * for Level0. If the container is not yet inside a window, the work waits for hierarchy events
	 * and retries on each one until it succeeds.
	 */
	public static void bindDangerousCommand(final ToggleAction submitAction, final JButton submitButton,
			final JButton cancelButton, final DangerousCommandLevel dangerousCommandLevel, final I18Ner i18n,
			final JPanel container, final String prefix, final String title, final String description) {
		submitButton.isEnabled();
		// The window ancestor must be a JDialog, or this cast throws ClassCastException.
		final JDialog frame = (JDialog) SwingUtilities.getWindowAncestor(container);
		if (frame == null) {
			// Not yet attached to a dialog; install the glass pane once it is
			container.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					if (dangerousCommandLevel != DangerousCommandLevel.Level0) {
						// Removing first means a re-bind replaces an earlier overlay. The listener
						// unregisters itself only once addGlassPane reports that it actually
						// installed one.
						removeGlassPane(i18n, submitButton, submitAction, container);
						if (addGlassPane(i18n, submitButton, cancelButton, submitAction, container,
								dangerousCommandLevel, prefix, title, description)) {
							container.removeHierarchyListener(this);
						}
					} else if (removeGlassPane(i18n, submitButton, submitAction, container)) {
						container.removeHierarchyListener(this);
					}
				}
			});
		} else {
			if (dangerousCommandLevel != DangerousCommandLevel.Level0) {
				removeGlassPane(i18n, submitButton, submitAction, container);
				addGlassPane(i18n, submitButton, cancelButton, submitAction, container, dangerousCommandLevel, prefix,
						title, description);
			} else {
				removeGlassPane(i18n, submitButton, submitAction, container);
			}
		}
	}

	/**
	 * Returns true only when the container is in a dialog and an overlay was installed. It takes
	 * the pane off the layered pane, puts submitAction back on the button, restores the OK text,
	 * and detaches the overlay listener. setAction copies the action's enabled state onto the
	 * button, so the earlier enabled state is saved and reapplied.
	 */
	private static boolean removeGlassPane(I18Ner i18n, JButton submitButton, ToggleAction submitAction,
			JPanel container) {
		JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(container);
		if (dialog != null) {
			if (container.getClientProperty(GLASS_PANE) != null) {
				final JPanel glasspane = (JPanel) container.getClientProperty(GLASS_PANE);
				container.putClientProperty(GLASS_PANE, null);
				dialog.getLayeredPane().remove(glasspane);
				boolean submitEnabled = submitButton.isEnabled();
				submitButton.setAction(submitAction);
				submitButton.setText(i18n.x("ok"));
				submitButton.removeActionListener(
						(ActionListener) submitButton.getClientProperty(GLASS_PANE_ACTION_LISTENER));
				submitButton.setEnabled(submitEnabled);
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Returns true only when it installs a new overlay now; it returns false with no dialog or
	 * when one is already present. The translucent pane is parked behind the content and the
	 * danger panel is built on it. The submit button's own action is then swapped for a listener
	 * that hides OK/Cancel and raises the pane.
	 */
	private static boolean addGlassPane(final I18Ner i18n, final JButton submitButton, final JButton cancelButton,
			final ToggleAction submitAction, final JPanel container, final DangerousCommandLevel level,
			final String prefix, String title, String description) {
		final JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(container);
		if (dialog != null) {
			if (container.getClientProperty(GLASS_PANE) == null) {
				final JPanel glasspane = new JPanel(new MigLayout("", "push[]push"));
				// A component with a mouse listener receives mouse events itself, so while in
				// front this pane keeps clicks from reaching the controls beneath it.
				glasspane.addMouseListener(DisconnectedGlassPane.emptyMouseAdapter);
				glasspane.setBackground(setTransparent(i18n.getColor("glasspane-color")));
				glasspane.setBounds(6, 21, dialog.getPreferredSize().width - 9,
						dialog.getPreferredSize().height - 23);
				container.putClientProperty(GLASS_PANE, glasspane);
				// Layer -30000 is far below the default layer of 0, and moveToBack places the pane
				// last within it, so it stays hidden until moveToFront.
				dialog.getLayeredPane().add(glasspane, new Integer(-30000));
				dialog.getLayeredPane().moveToBack(glasspane);
				// Title and description arguments are keys until resolved here, so the panel
				// receives translated text.
				title = computeDangerousConfirmation(i18n, prefix, title, "danger-panel-generic-title");
				description = computeDangerousConfirmation(i18n, prefix, description,
						"danger-panel-generic-description");
				final ConfirmDangererousPanel confirmDangererousPanel = new ConfirmDangererousPanel(i18n, level,
						container, dialog, submitAction, glasspane, submitButton, cancelButton, title, description);
				glasspane.add(confirmDangererousPanel, "gaptop 3");
				// The button's enabled state is captured and reapplied, so swapping listeners
				// leaves it as the caller set it.
				boolean submitEnabled = submitButton.isEnabled();
				// Removing submitAction means the outer OK only raises the overlay. The command
				// itself then runs only from the overlay's inner OK button.
				submitButton.removeActionListener(submitAction);
				submitButton.setText(i18n.x("ok"));
				ActionListener actionListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						container.putClientProperty(GLASS_PANE_IS_SHOWN, true);
						submitButton.setVisible(false);
						cancelButton.setVisible(false);
						// Raising and revealing run in a later event-queue turn, after the current
						// click has finished processing.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								dialog.getLayeredPane().moveToFront(glasspane);
								confirmDangererousPanel.setComponentsVisible(true);
								container.revalidate();
								container.repaint();
							}
						});
					}
				};
				// Stored so that removeGlassPane can find and detach this exact listener.
				submitButton.putClientProperty(GLASS_PANE_ACTION_LISTENER, actionListener);
				submitButton.addActionListener(actionListener);
				submitButton.setEnabled(submitEnabled);
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	// Uses the prefixed key if it has a translation, otherwise the default key
	private static String computeDangerousConfirmation(final I18Ner i18n, final String prefix, final String suffix,
			final String defaultKey) {
		// The lookup counts as missing when x returns the key unchanged. For example, prefix
		// "rem-sds" with suffix "danger-title" tries "rem-sds-danger-title", and if that has no
		// translation the generic default key is used.
		if (prefix != null && suffix != null) {
			String titleKey = String.format("%s-%s", prefix, suffix);
			String titleValue = i18n.x(titleKey);
			if (!titleKey.equals(titleValue)) {
				return titleValue;
			}
		}
		return i18n.x(defaultKey);
	}

	/**
	 * Keeps the colour's RGB values and sets alpha to 200 of 255, so the content behind shows
	 * faintly through the pane.
	 */
	private static Color setTransparent(Color color) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), 200);
	}

	/**
	 * Card drawn on the glass pane: the level icon, title, description, a level-specific
	 * confirmation section, and inner OK/Cancel buttons. Inner OK runs submitAction with a null
	 * event and then hides the overlay. Inner Cancel hides it and clears GLASS_PANE_IS_SHOWN.
	 * Everything starts hidden until the outer OK listener reveals it.
	 */
	static class ConfirmDangererousPanel extends JPanel {
		/**
		 * Checkbox client property recording whether the box may be shown. It is false for Level3
		 * when a confirmation is already valid.
		 */
		private static final String VISIBLE = "VISIBLE";
		private final I18Ner i18n;
		private final DangerousCommandLevel level;
		private final JPanel container;
		private final JButton innerOkButton;
		private final JButton innerCancelButton;
		private final JButton submitButton;
		private final JButton cancelButton;
		private final JDialog dialog;
		private final JPanel glasspane;
		private final JTextPane titleTextPane;
		private final JTextPane descTextPane;
		/**
		 * These three components are created only by the Level2 or Level3 section and stay null
		 * otherwise, which is why setComponentsVisible checks them for null.
		 */
		private JCheckBox checkBox;
		private JPasswordField passwordField;
		private JLabel passwordLabel;

		ConfirmDangererousPanel(I18Ner i18n, DangerousCommandLevel level, final JPanel container, final JDialog dialog,
				final ToggleAction submitAction, final JPanel glasspane, final JButton submitButton,
				final JButton cancelButton, final String title, final String description) {
			this.i18n = i18n;
			this.level = level;
			this.container = container;
			this.submitButton = submitButton;
			this.cancelButton = cancelButton;
			this.dialog = dialog;
			this.glasspane = glasspane;
			descTextPane = new JTextPane();
			titleTextPane = new JTextPane();
			GuiConfigurator.configTextPanes(i18n, descTextPane, titleTextPane);
			JLabel iconLabel = new JLabel(getIcon(level));
			iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
			iconLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			titleTextPane.setText(title);
			descTextPane.setText(description);
			setLayout(new MigLayout("ins 0, w 425!"));
			setBorder(new RoundedBorder(i18n.getColor("danger-panel-bg-color"), 1, 8, 0));
			setBackground(i18n.getColor("danger-panel-bg-color"));
			innerOkButton = new JButton();
			innerCancelButton = new JButton();
			GuiConfigurator.configColored(i18n, innerOkButton, new ToggleAction(i18n, "submit", "button", false, true,
					false) {
				@Override
				public void onActionPerformed(ActionEvent event) {
					// The event passed is null, so submitAction implementations must not rely on
					// it.
					submitAction.onActionPerformed(null);
					hideGlasspane();
				}
			}, i18n.x("ok"), 2, 10);
			GuiConfigurator.configColored(i18n, innerCancelButton, new ToggleAction(i18n, "cancel", "button", false,
					true, false) {
				@Override
				public void onActionPerformed(ActionEvent event) {
					hideGlasspane();
					container.putClientProperty(GLASS_PANE_IS_SHOWN, false);
				}
			}, i18n.x("cancel"), 2, 10);
			add(iconLabel, "span 1 2, bottom, w 56!, h 56!, gapbefore 18!, gapbottom 10!");
			add(titleTextPane, "wrap, pushx, growx, gapbefore 0!, gaptop 10!, w 350!");
			add(descTextPane, "wrap, pushx, growx, gapbefore 0!, gapbottom 10!, gaptop 10!, w 350!");

			GuiConfigurator.addSeparator(i18n, this);
			addDangerConfirmationSection(this, level);
			add(innerOkButton, "gapbefore push, span, split 2, w 85!, gapafter 6");
			add(innerCancelButton, "w 85!, gapafter 6, wrap, gapbottom 7!");
			// Because && binds tighter than ||, this enables OK for Level1, or for Level3 only
			// when a confirmation is still valid. Level2 waits for its checkbox and Level3
			// otherwise waits for a password match.
			innerOkButton.setEnabled(
					level == DangerousCommandLevel.Level1 || level == DangerousCommandLevel.Level3 && dangerConfirmed);
			// Kept hidden until the outer OK click calls setComponentsVisible(true).
			setComponentsVisible(false);

		}

		/**
		 * Level2 adds an acknowledge-risks checkbox that mirrors its state onto inner OK. Level3
		 * adds a password row and a stay-confirmed checkbox, unless an earlier confirmation is
		 * still valid. In that case the field is disabled and the checkbox hidden. Level0 and
		 * Level1 add nothing.
		 */
		private void addDangerConfirmationSection(ConfirmDangererousPanel confirmDangererousPanel,
				DangerousCommandLevel level) {
			if (level == DangerousCommandLevel.Level2) {
				checkBox = new JCheckBox();
				checkBox.setText(i18n.x("danger-panel-i-ack-risks"));
				GuiConfigurator.configCheckbox(i18n, checkBox);
				confirmDangererousPanel.add(checkBox, "span, gapbefore 25, gaptop 10, gapbottom 18, wrap");
				GuiConfigurator.addSeparator(i18n, confirmDangererousPanel);
				checkBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						innerOkButton.setEnabled(checkBox.isSelected());
					}
				});
			} else if (level == DangerousCommandLevel.Level3) {
				// When already confirmed, "ed" is appended, so the label uses the
				// "danger-panel-password-confirmed" key instead.
				passwordLabel = new JLabel(
						i18n.x("danger-panel-password-confirm" + (dangerConfirmed ? "ed" : "")));
				GuiConfigurator.configLabels(i18n, passwordLabel);
				passwordField = new JPasswordField(" " + i18n.x("danger-panel-enter-password"), 15);
				GuiConfigurator.configTextFields(i18n, new JTextField[] { passwordField });
				if (!dangerConfirmed) {
					// An echo char of 0 shows the hint text unmasked until the field first gains
					// focus.
					passwordField.setEchoChar((char) 0);
					passwordField.setForeground(i18n.getColor("danger-panel-bg-color"));
				} else {
					passwordField.setEnabled(false);
				}
				passwordField.setBackground(i18n.getColor("danger-panel-password-bg-color"));
				checkBox = new JCheckBox(i18n.x("danger-panel-stay-confirmed"));
				checkBox.setVisible(!dangerConfirmed);
				checkBox.putClientProperty(VISIBLE, !dangerConfirmed);
				GuiConfigurator.configCheckbox(i18n, checkBox);
				confirmDangererousPanel.add(passwordLabel, "span, split 2, gapbefore 24!, gapbottom 8!");
				confirmDangererousPanel.add(passwordField, "wrap, gapbottom 8!");
				confirmDangererousPanel.add(checkBox, "span, gapbefore 22!, gapbottom 13!, wrap, hidemode 3");
				GuiConfigurator.addSeparator(i18n, confirmDangererousPanel);
				passwordField.addFocusListener(new FocusAdapter() {
					// Makes the hint reset happen once per panel, so refocusing later does not
					// wipe what the user typed.
					boolean resetHint = false;

					@Override
					public void focusGained(FocusEvent e) {
						super.focusGained(e);
						if (!resetHint) {
							resetHint = true;
							passwordField.setText("");
							passwordField.setEchoChar('*'); // Set echo char for
															// password hiding
						}
					}
				});
				// Every edit compares the whole entry with the saved password, so inner OK is
				// enabled only on an exact match. Clearing the hint on first focus also passes
				// through here.
				passwordField.getDocument().addDocumentListener(new TextChangeAdapter() {
					@Override
					public void updateText(DocumentEvent e) {
						innerOkButton
								.setEnabled(String.valueOf(passwordField.getPassword()).equals(password));
						passwordField.setForeground(i18n.getColor("ecs-fg-color"));
					}
				});
				// Ticking the box sets the shared flag and starts a new timer that clears it after
				// 300000 ms, which is five minutes. Unticking cancels the current timer. The timer
				// task cancels its own Timer after running, ending its thread.
				checkBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dangerConfirmed = checkBox.isSelected();
						if (dangerConfirmed) {
							final Timer revokeTimer = new Timer();
							dangerConfirmationRevokeTimer = revokeTimer;
							dangerConfirmationRevokeTimer.schedule(new TimerTask() {

								@Override
								public void run() {
									dangerConfirmed = false;
									revokeTimer.cancel();
								}
							}, 300000);
						} else {
							dangerConfirmationRevokeTimer.cancel();
						}
					}
				});
			}
		}

		/**
		 * Returns null for Level0, which never builds this panel through bindDangerousCommand.
		 */
		private Icon getIcon(DangerousCommandLevel level) {
			if (level == DangerousCommandLevel.Level1) {
				return i18n.getIcon("danger-panel-level1");
			}
			if (level == DangerousCommandLevel.Level2) {
				return i18n.getIcon("danger-panel-level2");
			}
			if (level == DangerousCommandLevel.Level3) {
				return i18n.getIcon("danger-panel-level3");
			}
			return null;
		}

		/**
		 * Sends the pane back, shows the outer buttons again, and hides the card's contents. It
		 * leaves GLASS_PANE_IS_SHOWN alone, so after inner OK that property stays true.
		 */
		private void hideGlasspane() {
			dialog.getLayeredPane().moveToBack(glasspane);
			submitButton.setVisible(true);
			cancelButton.setVisible(true);
			setComponentsVisible(false);
		}

		private void setComponentsVisible(boolean visible) {
			innerCancelButton.setVisible(visible);
			innerOkButton.setVisible(visible);
			if (checkBox != null) {
				// A Level2 checkbox has no VISIBLE property, and null is not FALSE, so it shows
				// whenever the card does.
				checkBox.setVisible(visible && !Boolean.FALSE.equals(checkBox.getClientProperty(VISIBLE)));
			}
			if (passwordField != null) {
				passwordField.setVisible(visible);
			}
			titleTextPane.setVisible(visible);
			descTextPane.setVisible(visible);
		}

	}

	/**
	 * Records the danger level on the submit button and builds a footer. The footer has a
	 * separator, the optional total label, then either a hidden progress bar or the optional
	 * progress field, a spacer, and OK/Cancel. It then binds dangerous-command handling and adds
	 * the footer to the container. When showOnlyProgressBar is false, totalLabel must be non-null
	 * because its text is set to the zero count.
	 */
	public static JPanel addStatefulFooter(I18Ner i18n, JLabel totalLabel, String totalString,
			TriNumProgBar triNumProgBar, JPanel container, JButton submitButton, JButton cancelButton,
			ToggleAction submitAction, ToggleAction cancelAction, boolean showOnlyProgressBar,
			StatefulTextField progField, DangerousCommandLevel dangerousCommandLevel, String prefix) {
		submitButton.putClientProperty(DANGER_LEVEL, dangerousCommandLevel);
		JPanel footerPanel = new JPanel(new MigLayout("ins 0"));
		footerPanel.setBackground(i18n.getColor("footer-bg-color"));
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setForeground(i18n.getColor("multi-separator"));
		footerPanel.add(separator, "h 1!, growx, gapx 0, gapy 0, wrap, span");
		if (totalLabel != null) {
			GuiConfigurator.configLabels(i18n, totalLabel);
			footerPanel.add(totalLabel, "gapbefore 16!, gapafter 10!, hidemode 3");
		}
		if (!showOnlyProgressBar) {
			totalLabel.setText(i18n.x(totalString, 0));
			triNumProgBar.setVisible(false);
			footerPanel.add(triNumProgBar, "hidemode 3, gapbefore 14!");
		} else {
			if (progField != null) {
				footerPanel.add(progField, "gapbefore 0!, hidemode 3");
			}
		}

		GuiConfigurator.addPushxSpacer(footerPanel);
		GuiConfigurator.configColored(i18n, submitButton, submitAction, i18n.x("ok"), 2, 10);
		footerPanel.add(submitButton, "gaptop 8, gapbottom 8, w 85!");

		GuiConfigurator.configColored(i18n, cancelButton, cancelAction, i18n.x("cancel"), 2, 10);
		footerPanel.add(cancelButton, "w 85!, gapafter 6!, wrap");
		// Bound before the footer is added. If the container is not yet inside a dialog, the
		// overlay is deferred through the hierarchy listener.
		bindDangerousCommand(submitAction, submitButton, cancelButton, dangerousCommandLevel, i18n, container, prefix);
		container.add(footerPanel, "span, growx, pushx, gaptop 0, gapbottom 2");
		return footerPanel;
	}

	/**
	 * Adds heightAddition to the current preferred height, so repeated calls accumulate; for
	 * example, 300 plus 40 twice gives 380. The panel is also flagged with RESIZED_PANEL.
	 */
	public static void enlargeWindow(JPanel panel, int heightAddition) {
		panel.setPreferredSize(
				new Dimension(panel.getPreferredSize().width, panel.getPreferredSize().height + heightAddition));
		panel.putClientProperty("RESIZED_PANEL", true);
	}

	/**
	 * Two checkboxes choosing whether an IP carries SDC traffic, SDS traffic, or both. User clicks
	 * can never leave both unticked: unticking the last one re-ticks the other. Each click fires
	 * ROLE with the resulting SdsIpRole.
	 */
	public static class IpRoleChooser extends JPanel {
		public static final String ROLE = "IpRoleChooser_ROLE";
		private final I18Ner i18n;
		private boolean isSdsRole;
		private boolean isSdcRole;
		private JCheckBox isSdsCheckbox;
		private JCheckBox isSdcCheckbox;

		public IpRoleChooser(I18Ner i18n) {
			super(new MigLayout("insets 0", "0![]3![]"));
			this.i18n = i18n;
			// Roles are set before the checkboxes exist, and configComponents then copies them
			// onto the boxes, so the order of these calls matters.
			initRole();
			initPanel();
			initComponents();
			configComponents();
		}

		private void initPanel() {
			setBackground(i18n.getColor("add-sds-dialog-field-bg"));

		}

		private void initComponents() {
			isSdsCheckbox = new JCheckBox(i18n.x("add-sds-dialog-sds"));
			isSdcCheckbox = new JCheckBox(i18n.x("add-sds-dialog-sdc"));
			GuiConfigurator.configCheckbox(i18n, isSdsCheckbox);
			GuiConfigurator.configCheckbox(i18n, isSdcCheckbox);
			isSdsCheckbox.setBackground(i18n.getColor("add-sds-dialog-field-bg"));
			isSdcCheckbox.setBackground(i18n.getColor("add-sds-dialog-field-bg"));
			add(isSdcCheckbox);
			add(isSdsCheckbox);
		}

		private void configComponents() {
			isSdsCheckbox.setSelected(isSdsRole);
			isSdcCheckbox.setSelected(isSdcRole);
			isSdsCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					isSdsRole = isSdsCheckbox.isSelected();
					if (!isSdcRole && !isSdsRole) {
						isSdcCheckbox.setSelected(true);
						isSdcRole = true;
					}
					// Passing null as the old value makes the event fire on every click, because
					// firePropertyChange skips only when old and new are equal and non-null.
					firePropertyChange(ROLE, null, getRole());
				}
			});
			isSdcCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					isSdcRole = isSdcCheckbox.isSelected();
					if (!isSdsRole && !isSdcRole) {
						isSdsCheckbox.setSelected(true);
						isSdsRole = true;
					}
					firePropertyChange(ROLE, null, getRole());
				}
			});
		}

		private void initRole() {
			isSdcRole = true;
			isSdsRole = true;
		}

		/**
		 * Both roles give SDS_AND_SDC_COMMUNICATION. SDS_IP_ROLE_INVALID appears only after
		 * setRole with a role outside the three handled ones.
		 */
		public SdsIpRole getRole() {
			if (isSdcRole && isSdsRole) {
				return SdsIpRole.SDS_AND_SDC_COMMUNICATION;
			}
			if (isSdcRole) {
				return SdsIpRole.SDC_COMMUNICATION_ONLY;
			}
			if (isSdsRole) {
				return SdsIpRole.SDS_COMMUNICATION_ONLY;
			}
			return SdsIpRole.SDS_IP_ROLE_INVALID;
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			isSdsCheckbox.setEnabled(enabled);
			isSdcCheckbox.setEnabled(enabled);
		}

		/**
		 * Unknown roles clear both boxes. setSelected fires no action events, so no ROLE change is
		 * reported and the at-least-one rule is not applied here.
		 */
		public void setRole(SdsIpRole role) {
			if (role == SdsIpRole.SDS_AND_SDC_COMMUNICATION) {
				isSdsRole = true;
				isSdcRole = true;
			} else if (role == SdsIpRole.SDC_COMMUNICATION_ONLY) {
				isSdcRole = true;
				isSdsRole = false;
			} else if (role == SdsIpRole.SDS_COMMUNICATION_ONLY) {
				isSdcRole = false;
				isSdsRole = true;
			} else {
				isSdcRole = false;
				isSdsRole = false;
			}
			isSdsCheckbox.setSelected(isSdsRole);
			isSdcCheckbox.setSelected(isSdcRole);
		}
	}

	/**
	 * Adds a label and a fault-set combo to the panel. The combo's first item is null, for "no
	 * fault set", followed by the given list. If faultSet is non-null, the item with the same id
	 * is selected; -1 is passed when none matches.
	 */
	public static void addFaultSetChooser(final JPanel advancedPanel, final I18Ner i18n,
			final ECSComboBox<FaultSet> faultSetComboBox, final FaultSet faultSet, ArrayList<FaultSet> faultSets,
			int gapBefore, final int gapBottom, final int gaptop, final boolean span, final boolean wrap) {
		JLabel faultSetLabel = new JLabel(i18n.x("fault-set"));
		faultSetLabel.setOpaque(false);
		faultSetLabel.setForeground(i18n.getColor("ecs-fg-color"));
		faultSetLabel.setFont(i18n.getFont("normal-font"));
		String labelConstraints = "gapbefore " + gapBefore + ", gapafter 8";
		// With span, the label starts a cell split three ways that the combo continues.
		labelConstraints += span ? ", span, split 3" : "";
		advancedPanel.add(faultSetLabel, labelConstraints);
		faultSetComboBox.setRenderer(new FaultSetRenderer(i18n));
		faultSetComboBox.setPreferredSize(new Dimension(120, 22));
		faultSetComboBox.setMaximumSize(new Dimension(120, 22));
		faultSetComboBox.addItemGeneric(null);
		for (FaultSet currentFaultSet : faultSets) {
			faultSetComboBox.addItemGeneric(currentFaultSet);
		}
		if (faultSet != null) {
			final int index = findFaultSetIndex(faultSetComboBox, faultSet.getId());
			faultSetComboBox.setSelectedIndex(index);
		}
		// The concatenation yields "split 2", optionally followed by ", wrap".
		advancedPanel.add(faultSetComboBox, "gapafter 3, gaptop " + gaptop + ", gapbottom " + gapBottom + ", span, split "
				+ 2 + (wrap ? ", wrap" : ""));
	}

	/**
	 * Starts at index 1 to skip the null placeholder and compares ids with equals. It returns -1
	 * when no fault set has that id.
	 */
	private static int findFaultSetIndex(final ECSComboBox<FaultSet> faultSetComboBox, Long id) {
		for (int i = 1; i < faultSetComboBox.getItemCount(); i++) {
			FaultSet faultSet = faultSetComboBox.getItemAt(i);
			if (faultSet.getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Keeps the host list and controller in step with one IP row. Text edits write the host name
	 * and report the previous and new values; role changes write the role and re-run the role
	 * check. The row index is read from the map at event time, so it follows the renumbering done
	 * on deletions. The field must still be in the map, or unboxing the missing value throws.
	 */
	public static void bindIpRow(final StatefulTextField ipTextField, final IpRoleChooser roleChooser,
			final List<TgtHostName> tgtHostNameList, final HashMap<StatefulTextField, Integer> ipTextFieldToRow,
			final IpRoleChecker ipRoleChecker, final ControllerIpUpdater controllerIpUpdater) {
		ipTextField.addTextChangeListener(new TextChangeAdapter() {
			// Starts as the text at bind time, then tracks the last value reported to the
			// controller.
			private String prevIpValue = ipTextField.getText();

			@Override
			public void updateText(DocumentEvent e) {
				int rowNum = ipTextFieldToRow.get(ipTextField);

				tgtHostNameList.get(rowNum).setHostName(ipTextField.getText());
				controllerIpUpdater.updateControllerWithIp(prevIpValue, ipTextField.getText(), rowNum);
				prevIpValue = ipTextField.getText();
			}
		});

		roleChooser.addPropertyChangeListener(IpRoleChooser.ROLE, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				SdsIpRole ipRole = (SdsIpRole) evt.getNewValue();
				int rowNum = ipTextFieldToRow.get(ipTextField);
				tgtHostNameList.get(rowNum).setRole(ipRole);
				ipRoleChecker.checkRoles();
			}
		});
	}

	/**
	 * Returns a factory whose tables have an address column and a role column. After a deletion,
	 * the label shows the new row count and the add button is re-enabled. After an addition, the
	 * button is enabled only while the table's row limit is not reached, and its tooltip explains
	 * which case applies.
	 */
	public static ECSTableCreator makeIpTableCreator(final I18Ner i18n, final int width,
			final List<TgtHostName> tgtHostNameList, final ArrayList<StatefulTextField> ipTextFields,
			final HashMap<StatefulTextField, Integer> ipTextFieldToRow, final JLabel ipsLabel,
			final JButton addIpButton, final IpRefresher ipRefresher) {
		return new ECSTableCreator() {
			@Override
			public ECSTable create() {
				final ECSTable<TgtHostName> ipsTable = new ECSTable<TgtHostName>(i18n, width, 8,
						true, i18n.x("add-sds-dialog-ip-address"), i18n.x("add-sds-dialog-roles"));
				int[] columnWidths = new int[] { 130, -1 };
				ipsTable.setColumnWidths(columnWidths);
				return configIpsTable(i18n, width, tgtHostNameList, ipsTable, ipTextFields, ipTextFieldToRow,
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								ipsLabel.setText(i18n.x("add-sds-dialog-ips", ipsTable.getNumOfRows()));
								addIpButton.setEnabled(true);
								addIpButton.setToolTipText(i18n.x("bu_addrow_ip-tooltip"));
								return null;
							}
						}, new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								ipsLabel.setText(i18n.x("add-sds-dialog-ips", ipsTable.getNumOfRows()));
								addIpButton.setEnabled(!ipsTable.isMaxRowsReached());
								addIpButton.setToolTipText(addIpButton.isEnabled() ? i18n.x("bu_addrow_ip-tooltip")
										: i18n.x("add-sds-dialog-reached-max-ips"));
								return null;
							}
						}, ipRefresher);

			}
		};

	}

	/**
	 * Adds the header and the row listeners. A deleted-row event carries the removed row as its
	 * new value and the row index as its old value. The listener drops that row's host from the
	 * list and the field at that index from ipTextFields, renumbers the map, refreshes IPs, and
	 * runs postRowDeleted. Exceptions from either callback are printed and not rethrown.
	 */
	public static ECSTable configIpsTable(final I18Ner i18n, final int width, final List<TgtHostName> tgtHostNames,
			final ECSTable<TgtHostName> ipsTable, final ArrayList<StatefulTextField> ipTextFields,
			final HashMap<StatefulTextField, Integer> ipTextFieldToRow, final Callable postRowDeleted,
			final Callable postRowAdded, final IpRefresher ipRefresher) {

		ipsTable.addHeader();

		ipsTable.addPropertyChangeListener("EditableTable_RowDeleted", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				final TableRow<TgtHostName> hostRow = (TableRow<TgtHostName>) evt.getNewValue();
				int rowNum = (Integer) evt.getOldValue();
				TgtHostName hostname = (TgtHostName) hostRow.getTag();
				tgtHostNames.remove(hostname);
				// Removes by index, so ipTextFields must be in the same order as the table rows.
				ipTextFields.remove(rowNum);
				downgradeAllTextFieldsAboveRow(rowNum, ipTextFieldToRow);
				ipRefresher.refreshIps();
				try {
					postRowDeleted.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ipsTable.addPropertyChangeListener("EditableTable_RowAdded", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					postRowAdded.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return ipsTable;
	}

	/**
	 * Minimum and maximum are both set to size, so MigLayout keeps the panel at that fixed size.
	 */
	public static JPanel createOuterPanel(I18Ner i18n, Dimension size) {
		JPanel outerPanelForScrollPane = new JPanel(new MigLayout("ins 0 0 10 0, gap 0", "0![]0!", ""));
		outerPanelForScrollPane.setMinimumSize(size);
		outerPanelForScrollPane.setMaximumSize(size);
		outerPanelForScrollPane.setBackground(i18n.getColor("add-sds-dialog-bg"));
		return outerPanelForScrollPane;
	}

	/**
	 * Adds the count label, the warning label, the add button and the scrolled table to the panel.
	 * When the host list is empty it starts with one blank row, which appends a new host to the
	 * list; otherwise it builds one row per existing host.
	 */
	public static ECSTable<TgtHostName> addIpsTableSection(final I18Ner i18n, final JLabel ipTableWarningLabel,
			final JLabel ipsLabel, final int width, final HashMap<StatefulTextField, Integer> ipTextFieldToRow,
			final ArrayList<StatefulTextField> ipTextFields, final ECSTableCreator ipTableCreator,
			final JButton addIpButton, final JPanel innerPanel, final List<TgtHostName> tgtHostNamesList,
			final IpRoleChecker ipRoleChecker, final ControllerIpUpdater controllerIpUpdater) {
		ipsLabel.setText(i18n.x("add-sds-dialog-ips", 0));
		ipsLabel.setForeground(i18n.getColor("add-sds-dialog-fg"));
		ipsLabel.setFont(i18n.getFont("add-sds-dialog-bold-font"));
		innerPanel.add(ipsLabel, "split 2, gapbefore 12, gaptop 8");
		innerPanel.add(ipTableWarningLabel, "gaptop 8");
		final ECSTable table = ipTableCreator.create();

		ToggleAction addIpRowAction = new ToggleAction(i18n, "bu_addrow_ip-tooltip", "bu_addrow", true, false, false) {
			@Override
			public void onActionPerformed(ActionEvent event) {
				addRowToIpsTable(i18n, table, ipTextFieldToRow, ipTextFields, tgtHostNamesList, ipRoleChecker,
						controllerIpUpdater);
			}
		};
		GuiConfigurator.configIconButton(i18n, addIpButton, addIpRowAction);
		innerPanel.add(addIpButton, "right, wrap, gapafter 10, gapbottom 3");
		if (tgtHostNamesList.isEmpty()) {
			addRowToIpsTable(i18n, table, ipTextFieldToRow, ipTextFields, tgtHostNamesList, ipRoleChecker,
					controllerIpUpdater);
		} else {
			// Rows are built with copyingFromExistingRequest set to true, so the list being
			// iterated is not appended to.
			for (TgtHostName hostName : tgtHostNamesList) {
				addRowToIpsTable(i18n, table, ipTextFieldToRow, ipTextFields, hostName, true, tgtHostNamesList,
						ipRoleChecker, controllerIpUpdater);
			}
		}

		JScrollPane scrollPane = new JScrollPane(table);
		GuiConfigurator.configScrollPane(scrollPane, i18n.getColor("add-sds-dialog-field-bg"));
		scrollPane.setBackground(i18n.getColor("add-sds-dialog-field-bg"));
		scrollPane.setColumnHeaderView(table.getHeader());
		scrollPane.setPreferredSize(new Dimension(width, 90));
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		innerPanel.add(scrollPane, "span 2, growx, wrap, gapbottom 8, gapbefore 10, gapafter 10");
		return table;
	}

	public static void addRowToIpsTable(I18Ner i18n, ECSTable<TgtHostName> ipsTable,
			HashMap<StatefulTextField, Integer> ipTextFieldToRow, ArrayList<StatefulTextField> ipTextFields,
			List<TgtHostName> tgtHostNameList, IpRoleChecker ipRoleChecker, ControllerIpUpdater controllerIpUpdater) {
		addRowToIpsTable(i18n, ipsTable, ipTextFieldToRow, ipTextFields, null, false, tgtHostNameList, ipRoleChecker,
				controllerIpUpdater);
	}

	/**
	 * Appends a row with an address field and a role chooser and registers the field in the row
	 * map and the field list. The row is tagged with the given host, or with a new one built from
	 * the field's text and the chooser's default role; only the new one is appended to the list.
	 * The row's listeners are then bound, and the controller and role checker are told about it.
	 * When the table refuses the row, addRow returns null and nothing is changed.
	 */
	public static void addRowToIpsTable(I18Ner i18n, ECSTable<TgtHostName> ipsTable,
			HashMap<StatefulTextField, Integer> ipTextFieldToRow, ArrayList<StatefulTextField> ipTextFields,
			TgtHostName hostname, boolean copyingFromExistingRequest, List<TgtHostName> tgtHostNameList,
			IpRoleChecker ipRoleChecker, ControllerIpUpdater controllerIpUpdater) {
		TableRow<TgtHostName> tableRow = ipsTable.addRow();
		if (tableRow == null) {
			return;
		}
		final StatefulTextField ipTextField = new StatefulTextField(i18n, 15, true, false, false);
		ipTextField.setBackground(i18n.getColor("ecs-table-row-text-field-bg-color"));
		ipTextField.setOpaque(true);
		int rowNum = ipsTable.getNumOfRows() - 1;
		IpRoleChooser ipRoleChooser = new IpRoleChooser(i18n);
		ipsTable.setComponentAt(rowNum, 0, ipTextField);
		ipsTable.setComponentAt(rowNum, 1, ipRoleChooser);
		ipTextFieldToRow.put(ipTextField, rowNum);
		ipTextFields.add(ipTextField);
		if (hostname != null) {
			ipRoleChooser.setRole(hostname.getRole());
			ipTextField.setText(hostname.getHostName());
		} else {
			hostname = new TgtHostName(ipTextField.getText(), ipRoleChooser.getRole());
		}
		ipsTable.setRowTag(hostname, rowNum);
		if (!copyingFromExistingRequest) {
			tgtHostNameList.add(hostname);
		}
		CommonUiConfigurator.bindIpRow(ipTextField, ipRoleChooser, tgtHostNameList, ipTextFieldToRow, ipRoleChecker,
				controllerIpUpdater);
		// A null previous value tells the controller this IP is new rather than changed.
		controllerIpUpdater.updateControllerWithIp(null, ipTextField.getText(), rowNum);
		ipRoleChecker.checkRoles();
	}

	/**
	 * Appends a device row with path and name fields and a storage-pool combo, registers the
	 * fields in the maps and lists, and picks the pool. The callback receives devInfoCopy,
	 * poolKey, pathField, nameField, tableRow and rowNum in that order. Returns the new row, or
	 * null when the table refuses it.
	 */
	public static <T> TableRow<T> addRowToDevsTable(final I18Ner i18n, final ArrayList<StoragePool> storagePools,
			final ECSTable<T> devsTable, TgtDevInfo devInfoCopy, final Map<StatefulTextField, Integer> devPathFieldToRow,
			final Map<StatefulTextField, Integer> devNameFieldToRow,
			final ArrayList<StatefulTextField> devPathFields, final ArrayList<StatefulTextField> devNameFields,
			final long domainId, final Function<Object[], Void> postAddRowCallable) {
		TableRow<T> tableRow = devsTable.addRow();
		if (tableRow == null) {
			return null;
		}
		StatefulTextField pathField = new StatefulTextField(i18n, 17, true, false, false);
		final StatefulTextField nameField = new StatefulTextField(i18n, 13, true, false, false);
		nameField.setDocumentFilter(new LengthDocumentFilter(MAX_NAME_LENGTH));
		pathField.setOpaque(true);
		nameField.setOpaque(true);
		pathField.setBackground(i18n.getColor("ecs-table-row-text-field-bg-color"));
		nameField.setBackground(i18n.getColor("ecs-table-row-text-field-bg-color"));
		final ECSComboBox<StoragePool> poolComboBox = new ECSComboBox<StoragePool>(i18n);
		// A null "select pool" entry is offered only when there is more than one pool, so a single
		// pool is always preselected at index 0.
		if (storagePools.size() > 1) {
			poolComboBox.addItemGeneric(null);
		}

		for (StoragePool pool : storagePools) {
			poolComboBox.addItemGeneric(pool);
		}
		// A new row copies the previous row's pool index. That row's component 2 must therefore be
		// this kind of combo.
		if (devsTable.getNumOfRows() > 1) {
			final int prevRowNum = devsTable.getNumOfRows() - 2;
			TableRow<T> prevRow = devsTable.getTableRow(prevRowNum);
			int prevRowPoolIndex = ((ECSComboBox<StoragePool>) prevRow.getComponent(2)).getSelectedIndex();
			poolComboBox.setSelectedIndex(prevRowPoolIndex);
		}
		poolComboBox.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				StoragePool pool = (StoragePool) value;
				if (pool != null) {
					value = NameHelper.getSpName(pool, NameProperty.Virtual);
				} else {
					value = i18n.x("select_sp");
				}
				Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				((JLabel) result).setToolTipText(value.toString());
				return result;
			}
		});
		poolComboBox.setPreferredSize(new Dimension(120, 22));
		poolComboBox.setMaximumSize(new Dimension(120, 22));
		int rowNum = devsTable.getNumOfRows() - 1;
		devPathFieldToRow.put(pathField, rowNum);
		devNameFieldToRow.put(nameField, rowNum);
		devsTable.setComponentAt(rowNum, 0, pathField);
		devsTable.setComponentAt(rowNum, 1, nameField);
		devsTable.setComponentAt(rowNum, 2, poolComboBox);
		devPathFields.add(pathField);
		devNameFields.add(nameField);
		FDKey domainKey = new FDKey().setId(domainId);
		String name = "";
		String path = "";
		SPKey poolKey;
		// Without a copy, the key takes the id of the copied selection, so for pools A and B with
		// B chosen above, index 2 gives B's id. findPoolIndex then returns 2 again. If the null
		// placeholder is selected, the key's id is null and the selection becomes -1.
		if (devInfoCopy == null) {
			poolKey = new SPKey().setId((poolComboBox.getSelectedItemGeneric() == null) ? null
					: poolComboBox.getSelectedItemGeneric().getHandle().getId()).setFdKey(domainKey);
		} else {
			// With a copy, the pool, name and path come from it, and its SP key must be non-null.
			poolKey = new SPKey().setId(devInfoCopy.getSpKey().getId()).setFdKey(domainKey);
			name = devInfoCopy.getName();
			path = devInfoCopy.getPath();
		}
		pathField.setText(path == null ? "" : path);
		nameField.setText(name == null ? "" : name);
		int poolIndex = findPoolIndex(poolComboBox, poolKey);
		poolComboBox.setSelectedIndex(poolIndex);
		postAddRowCallable
				.apply(new Object[] { devInfoCopy, poolKey, pathField, nameField, tableRow, rowNum });
		return tableRow;
	}

	/**
	 * Skips null entries and returns the first pool whose id equals the key's id, or -1 when none
	 * does, including when the key's id is null.
	 */
	private static int findPoolIndex(ECSComboBox<StoragePool> poolComboBox, SPKey poolKey) {
		for (int i = 0; i < poolComboBox.getItemCount(); i++) {
			StoragePool pool = poolComboBox.getItemAt(i);
			if (pool != null && pool.getId().equals(poolKey.getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * In each map, entries above the deleted row move down by one, and the entry for the deleted
	 * row is removed. Removal waits until after the loop so the map is not changed while being
	 * iterated. Example: {a:0, b:1, c:2} after deleting row 1 becomes {a:0, c:1}. If no entry
	 * matches, remove(null) changes nothing.
	 */
	public static void downgradeAllTextFieldsAboveRow(int rowNum,
			HashMap<StatefulTextField, Integer>... fieldMaps) {
		for (HashMap<StatefulTextField, Integer> map : fieldMaps) {
			StatefulTextField textFieldToRemove = null;
			for (HashMap.Entry<StatefulTextField, Integer> entry : map.entrySet()) {
				if (entry.getValue() > rowNum) {
					entry.setValue(entry.getValue() - 1);
				} else if (entry.getValue() == rowNum) {
					textFieldToRemove = entry.getKey();
				}
			}
			map.remove(textFieldToRemove);
		}
	}

	/**
	 * Copies the set into a new list and sorts it with HandledNameComparator; the input set is not
	 * modified.
	 */
	public static <T extends Handled> ArrayList<T> sort(final Set<T> handledArrayList) {
		final ArrayList<T> sortedArrayList = new ArrayList<T>(handledArrayList);
		Collections.sort(sortedArrayList, new HandledNameComparator());
		return sortedArrayList;
	}

	/**
	 * Adds a vertical spacer, then an "overwritten" label with its icon, text and tooltip, hidden
	 * until the caller shows it.
	 */
	public static JLabel setOverwrittenStuff(I18Ner i18n, JPanel formPanel) {
		GuiConfigurator.addPushySpacer(formPanel);
		JLabel overwrittenLabel = new JLabel(i18n.getIcon("overwritten-icon"));
		String overwrittenText = i18n.x("overwritten");
		overwrittenLabel.setText(overwrittenText);
		overwrittenLabel.setToolTipText(overwrittenText);
		GuiConfigurator.configLabels(i18n, overwrittenLabel);
		formPanel.add(overwrittenLabel, "gapbottom 10, gapleft 12, span");
		overwrittenLabel.setVisible(false);
		return overwrittenLabel;
	}

	public static interface OnNameChangedCallback {
		/**
		 * Receives true when any name rule fails, meaning the name must not be submitted.
		 */
		void setWarning(boolean foundError);
	}

	/**
	 * Lets addIpsTableSection build its table through makeIpTableCreator or another factory.
	 */
	public static interface ECSTableCreator {
		ECSTable create();
	}
}
