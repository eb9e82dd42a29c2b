/*
 * Builds the dialog form for adding devices to the handle set by setSds: a name row, a devices
 * table, an error area and a collapsible advanced section with a test mode and a test timeout.
 * Each table row has a path field, a name field and a storage-pool combo box, and is paired with
 * one AddTgtDevRequest in addDevRequests, a list taken from the controller in
 * setSpecificController so that both sides see the same requests. Listeners copy every edit into
 * the matching request and then call controller.refreshWarnings, which reports back through the
 * toggle* methods. loadStoragePools must run before setSds, because setSds adds the first row only
 * when pools are loaded. During execution, setAllDevicesProgress starts the progress display and
 * setFinishedDevAction reports each row's outcome.
 */
package com.emc.ecs.ui.commands.adddev;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.AddTgtDevRequest;
import com.emc.ecs.api.net.gen.SPKey;
import com.emc.ecs.api.net.gen.TgtDeviceTestMode;
import com.emc.ecs.api.net.gen.TgtKey;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.WarningLabel;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.components.ECSComboBox;
import com.emc.ecs.ui.components.ECSRadioButton;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.components.StatefulTextField;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDevPanel extends CommandPanel {
	private static final Logger                      log                        = LoggerFactory.getLogger(AddDevPanel.class);
	/**
	 * Inner dialog size, read from the "width" and "inner-height" resource strings in addForm.
	 */
	private Dimension                                size;
	/**
	 * Width left for the devices table: the dialog width minus 25 and minus the look-and-feel
	 * scroll bar width.
	 */
	private int                                      maxInnerWidth;
	private JScrollPane                              scrollPane;
	private JPanel                                   outerPanelForScrollPane;

	/**
	 * Each row is tagged with the AddTgtDevRequest it edits, so a deleted row can find and drop
	 * its request.
	 */
	private ECSTable<AddTgtDevRequest>               devsTable;

	private ECSRadioButton<TgtDeviceTestMode>        testAndActivateRadioButton;
	private ECSRadioButton<TgtDeviceTestMode>        testOnlyRadioButton;
	private ECSRadioButton<TgtDeviceTestMode>        activateOnlyRadioButton;
	private JTextField                               testTimeoutField;

	private JButton                                  addDevButton;

	// For displaying warning in case one or more of the text fields is in the illegal state
	private final ArrayList<StatefulTextField>       pathTextFields             = Lists.newArrayList();
	/**
	 * Kept in row order, in step with pathTextFields; the toggle* methods and the row-deleted
	 * listener index both lists by the same row number.
	 */
	private final ArrayList<StatefulTextField>       nameTextFields             = Lists.newArrayList();
	private WarningLabel                             devsTableWarningLabel;
	private WarningLabel                             testTimeoutWarningLabel;
	private JLabel                                   nameLabel;

	// Displays errors, e.g. when the SDS has no storage pool or a device failed
	private JTextArea                                errorLabel;
	private JLabel                                   errorIcon;

	private AddDevController                         controller;
	/**
	 * Maps each path field to its current row index. Listeners look the index up when an event
	 * fires rather than capturing it, so indices stay right after rows above are deleted and the
	 * maps are shifted down.
	 */
	private final HashMap<StatefulTextField, Integer> devPathTextFieldToRow     = Maps.newHashMap();
	private final HashMap<StatefulTextField, Integer> devNameTextFieldToRow     = Maps.newHashMap();
	protected Color                                  bgColor;

	/**
	 * The controller's own request list, assigned in setSpecificController; the panel adds, edits
	 * and removes requests in it, one per table row.
	 */
	protected ArrayList<AddTgtDevRequest>            addDevRequests;

	/**
	 * Sorted pools used to fill each row's combo box; loadStoragePools and
	 * refreshStoragePoolsInTable lock on this list while using it.
	 */
	private final ArrayList<StoragePool>             storagePools               = new ArrayList<StoragePool>();

	/**
	 * Kept as a field so setSds can hide the advanced section when no storage pool exists.
	 */
	private JPanel                                   advancedTitlePanel;

	@Inject
	public AddDevPanel(I18Ner i18n, ECSWindowManager manager, final AddDevController controller) {
		// Passes the dialog resource key "add-dev-dialog" and danger level Level0 to CommandPanel;
		// the other arguments are interpreted there.
		super(i18n, manager, "add-dev-dialog", controller, true, false, null,
				CommonUiConfigurator.DangerousCommandLevel.Level0);
	}

	@Override
	protected void setSpecificController(final CommandController controller) {
		// The controller must be an AddDevController, or the cast throws. Sharing its request list
		// means the controller sends exactly the requests edited here.
		this.controller = (AddDevController) controller;
		addDevRequests = this.controller.addDevRequests;
	}

	/**
	 * Steps run in a fixed order: the scroll pane and the outer panel must exist before the
	 * sections add to them, and the warning labels must exist before the sections place them.
	 * bgColor must be set before addAdvancedSection calls createInnerPanel. The name row goes on
	 * this panel itself, outside the scroll area. The advanced section comes last because it sets
	 * the scroll pane's viewport and adds the scroll pane to the form.
	 */
	@Override
	protected void addForm(final JPanel panel) {
		// Create panel
		size = new Dimension(Integer.valueOf(getString("width")), Integer.valueOf(getString("inner-height")));
		// For example, a width of 600 and a scroll bar width of 17 give 600 - 25 - 17 = 558.
		maxInnerWidth = size.width - 25 - UIManager.getInt("ScrollBar.width");
		scrollPane = createPanelScrollPane(size);
		outerPanelForScrollPane = createOuterPanel(size);

		// Create warning labels
		devsTableWarningLabel = createWarningLabel();
		testTimeoutWarningLabel = createWarningLabel();
		errorIcon = new JLabel(i18n.getIcon("x-icon"));

		bgColor = getSpecificColor("bg");

		addNameRow(this);
		addDevicesSection(outerPanelForScrollPane);
		addErrorLabel(outerPanelForScrollPane);
		addAdvancedSection(panel);
	}

	/**
	 * A non-opaque, word-wrapping JTextArea of four rows serves as a multi-line message label.
	 * Both it and the icon start hidden, and "hidemode 3" makes hidden components take no layout
	 * space; "split 2" puts the icon and the text on one row.
	 */
	private void addErrorLabel(final JPanel panel) {
		errorLabel = new JTextArea();
		errorLabel.setLineWrap(true);
		errorLabel.setWrapStyleWord(true);
		errorLabel.setRows(4);
		errorLabel.setColumns(20);
		errorLabel.setOpaque(false);
		errorLabel.setForeground(getColor("fg"));
		errorIcon.setVisible(false);
		errorIcon.setVerticalAlignment(SwingConstants.TOP);
		errorLabel.setVisible(false);
		panel.add(errorIcon, "growy, gapbefore 15, span, split 2, hidemode 3");
		panel.add(errorLabel, "wrap, hidemode 3");
	}

	/**
	 * The test-mode choices and the timeout sit in an accordion panel under an "advanced" title.
	 * The callable passed for it does nothing and returns null.
	 */
	private void addAdvancedSection(final JPanel panel) {
		JPanel advancedPanel = createInnerPanel();

		addTestModeSelector(advancedPanel);
		addTestSecondsTimeout(advancedPanel);

		advancedTitlePanel = new JPanel();
		GuiConfigurator.configAccordionTitle(i18n, advancedTitlePanel, getString("advanced"), advancedPanel, 23,
				"add-sds-dialog", GuiConfigurator.SHOW_UPPER_SEPARATOR.booleanValue(), new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						return null;
					}
				});

		// Add components to main panel
		outerPanelForScrollPane.add(advancedTitlePanel, "wrap, grow, shrinky, span 2");

		// The viewport is set only here, after every section has been added to the outer panel.
		scrollPane.setViewportView(outerPanelForScrollPane);
		panel.add(scrollPane, "wrap, span 2, grow, shrinky, gapafter 2, gapbefore 1");
	}

	/**
	 * The timeout field starts at 10 seconds and takes input only through a DigitDocumentFilter.
	 */
	private void addTestSecondsTimeout(final JPanel advancedPanel) {
		JLabel testTimeoutLabel = new JLabel(getString("device-test-timeout"));
		testTimeoutLabel.setOpaque(false);
		advancedPanel.add(testTimeoutLabel, "split 4, gapbefore 5");

		testTimeoutField = new JTextField(2);
		testTimeoutField.setText(String.valueOf(10));
		GuiConfigurator.configTextFields(i18n, testTimeoutField);
		((AbstractDocument) testTimeoutField.getDocument()).setDocumentFilter(new DigitDocumentFilter(3));
		advancedPanel.add(testTimeoutField, "gapafter 3");
		// Refreshes warnings on every edit so the empty-timeout warning tracks the field;
		// bindTestTimeout also adds its own listener that updates the requests.
		testTimeoutField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(final DocumentEvent e) {
				controller.refreshWarnings();
			}
		});

		JLabel secondsLabel = new JLabel(getString("seconds"));
		secondsLabel.setOpaque(false);
		GuiConfigurator.configLabels(i18n, secondsLabel, testTimeoutLabel);
		advancedPanel.add(secondsLabel, "gapbottom 15");

		advancedPanel.add(testTimeoutWarningLabel, "wrap, gapbottom 17");

		bindTestTimeout(testTimeoutField);
	}

	/**
	 * Applies the timeout to every existing request, with empty text mapped to -1. For example,
	 * typing "15" sets each request to 15, and clearing the field sets each to -1. Rows added
	 * later read the field themselves in postAddRowCallable.
	 */
	private void bindTestTimeout(final JTextField testTimeoutField) {
		testTimeoutField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(final DocumentEvent e) {
				if (testTimeoutField.getText().length() > 0) {
					for (AddTgtDevRequest request : addDevRequests) {
						request.setDevTestTimeSecs(Integer.valueOf(testTimeoutField.getText()));
					}
				} else {
					for (AddTgtDevRequest request : addDevRequests) {
						request.setDevTestTimeSecs(-1);
					}
				}
				controller.refreshWarnings();
			}
		});
	}

	/**
	 * Each radio button carries its TgtDeviceTestMode as a tag, and the ButtonGroup keeps exactly
	 * one selected. Test-and-activate is selected by default, and new rows take the current choice
	 * through getSelectedRadioButton.
	 */
	private void addTestModeSelector(final JPanel advancedPanel) {
		final ButtonGroup buttonGroup = new ButtonGroup();
		testAndActivateRadioButton = new ECSRadioButton<TgtDeviceTestMode>(
				TgtDeviceTestMode.DEV_TEST_MODE_TEST_AND_ACTIVATE, getString("test-and-activate"));
		testOnlyRadioButton = new ECSRadioButton<TgtDeviceTestMode>(TgtDeviceTestMode.DEV_TEST_MODE_TEST_ONLY,
				getString("test-only"));
		activateOnlyRadioButton = new ECSRadioButton<TgtDeviceTestMode>(TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST,
				getString("activate-without-test"));

		GuiConfigurator.configRadioButton(testAndActivateRadioButton, i18n);
		GuiConfigurator.configRadioButton(testOnlyRadioButton, i18n);
		GuiConfigurator.configRadioButton(activateOnlyRadioButton, i18n);

		buttonGroup.add(testAndActivateRadioButton);
		buttonGroup.add(testOnlyRadioButton);
		buttonGroup.add(activateOnlyRadioButton);
		testAndActivateRadioButton.setSelected(true);

		advancedPanel.add(testAndActivateRadioButton, "gaptop 6, wrap");
		advancedPanel.add(testOnlyRadioButton, "gaptop 6, wrap");
		advancedPanel.add(activateOnlyRadioButton, "gaptop 6, wrap, gapbottom 5");

		bindTestmodeOption(buttonGroup);
	}

	/**
	 * A single listener is shared by every button in the group. It applies the clicked button's
	 * tag to all current requests, and the cast assumes every group member is an
	 * ECSRadioButton<TgtDeviceTestMode>.
	 */
	private void bindTestmodeOption(final ButtonGroup buttonGroup) {
		ActionListener clickListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				ECSRadioButton<TgtDeviceTestMode> button = (ECSRadioButton<TgtDeviceTestMode>) e.getSource();
				for (AddTgtDevRequest request : addDevRequests) {
					request.setDevTestMode(button.getTag());
				}
				controller.refreshWarnings();
			}
		};

		Enumeration<AbstractButton> buttonEnumeration = buttonGroup.getElements();
		while (buttonEnumeration.hasMoreElements()) {
			ECSRadioButton<TgtDeviceTestMode> button = (ECSRadioButton<TgtDeviceTestMode>) buttonEnumeration
					.nextElement();
			button.addActionListener(clickListener);
		}
	}

	private JPanel createOuterPanel(final Dimension size) {
		// One column with fixed zero gaps and no insets except 10 at the bottom; equal minimum and
		// maximum sizes pin the panel to the dialog size.
		JPanel outerPanelForScrollPane = new JPanel(new MigLayout("ins 0 0 10 0, gap 0", "0![]0!", ""));
		outerPanelForScrollPane.setMinimumSize(size);
		outerPanelForScrollPane.setMaximumSize(size);
		outerPanelForScrollPane.setBackground(getSpecificColor("bg"));
		return outerPanelForScrollPane;
	}

	/**
	 * Scrolls vertically only, so content wider than the pane is not reachable by scrolling.
	 */
	private JScrollPane createPanelScrollPane(final Dimension size) {
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		GuiConfigurator.configScrollPane(scrollPane, getSpecificColor("bg"));
		scrollPane.setMinimumSize(size);
		scrollPane.setMaximumSize(size);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		return scrollPane;
	}

	private JPanel createInnerPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, gapy 0"));
		panel.setBorder(null);
		panel.setBackground(bgColor);
		return panel;
	}

	/**
	 * nameLabel starts empty; setSdsName fills it later on the event thread.
	 */
	private void addNameRow(final JPanel innerPanel) {
		nameLabel = new JLabel();
		JLabel sdsLabel = new JLabel(getString("sds"));
		GuiConfigurator.configLabels(i18n, nameLabel, sdsLabel);
		nameLabel.setFont(i18n.getFont("ecs-bold-font"));

		innerPanel.add(sdsLabel, "gaptop 10, gapbottom 20, gapbefore 15, span, split 2");
		innerPanel.add(nameLabel, "wrap");
	}

	private WarningLabel createWarningLabel() {
		return new WarningLabel(this.i18n, this.warningUtil);
	}

	/**
	 * The toggle* methods are driven by controller.refreshWarnings. Each row argument must be a
	 * valid index into pathTextFields or nameTextFields, or get throws.
	 */
	public void toggleNoDevicesSelected(final boolean isEmpty) {
		devsTableWarningLabel.toggleWarning(WarningUtil.WarningCause.NoDeviceDefined, isEmpty);
	}

	public void toggleTimeoutEmpty(final boolean empty) {
		testTimeoutWarningLabel.toggleWarning(WarningUtil.WarningCause.TimeoutEmpty, empty);
	}

	/**
	 * Empty-path and duplicate-path warnings appear on the path field, while illegal-character and
	 * duplicate-name warnings appear on the name field.
	 */
	public void toggleDevEmpty(final int row, final boolean empty) {
		pathTextFields.get(row).toggleWarning(WarningUtil.WarningCause.EmptyDevice, empty);
	}

	public void toggleDevIllegalChars(final int row, final boolean illegal) {
		nameTextFields.get(row).toggleWarning(WarningUtil.WarningCause.IllegalChars, illegal);
	}

	public void toggleDevDuplicatePath(final int row, final boolean isDuplicate) {
		pathTextFields.get(row).toggleWarning(WarningUtil.WarningCause.DuplicateDev, isDuplicate);
	}

	public void toggleDevDuplicateName(final int row, final boolean isDuplicate) {
		nameTextFields.get(row).toggleWarning(WarningUtil.WarningCause.DuplicateDev, isDuplicate);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// Enables or disables only the input widgets listed here.
		devsTable.toggleEnabled(enabled);
		testAndActivateRadioButton.setEnabled(enabled);
		testOnlyRadioButton.setEnabled(enabled);
		activateOnlyRadioButton.setEnabled(enabled);
		testTimeoutField.setEnabled(enabled);
		addDevButton.setEnabled(enabled);
	}

	/**
	 * Called by addRowToDevsTable after it builds a row. Input slots are [1] the pool key, [2] the
	 * path field, [3] the name field and [4] the row. It builds a request for the current target
	 * id, maps an empty name to null, reads the selected test mode and the timeout (empty gives
	 * -1), appends the request and tags the row with it so deletion can find it.
	 */
	private Function postAddRowCallable = new Function<Object[], Void>() {
		@Override
		@Nullable
		public Void apply(@Nullable final Object[] input) {
			StatefulTextField pathField = (StatefulTextField) input[2];
			StatefulTextField nameField = (StatefulTextField) input[3];
			@SuppressWarnings({ "unchecked" })
			ECSTable.TableRow<AddTgtDevRequest> tableRow = (ECSTable.TableRow<AddTgtDevRequest>) input[4];

			SPKey poolKey = (SPKey) input[1];
			TgtKey tgtKey = new TgtKey().setId(controller.sds.getId());
			AddTgtDevRequest newRequest = new AddTgtDevRequest(tgtKey, pathField.getText()).setSpKey(poolKey)
					.setName(nameField.getText().length() == 0 ? null : nameField.getText())
					.setDevTestMode((TgtDeviceTestMode) getSelectedRadioButton().getTag())
					.setDevTestTimeSecs(
							testTimeoutField.getText().isEmpty() ? -1 : Integer.valueOf(testTimeoutField.getText()));
			addDevRequests.add(newRequest);
			tableRow.setTag(newRequest);
			controller.refreshWarnings();
			return null;
		}
	};

	/**
	 * Lays out the devices header: a label showing the row count, the table warning label and a
	 * "+" button. The button adds a row through addRowToDevsTable and then binds its listeners
	 * with bindDevRow.
	 */
	private void addDevicesSection(final JPanel innerPanel) {
		// Create label
		final JLabel devsLabel = new JLabel(getString("devices", 0));
		GuiConfigurator.configLabels(i18n, devsLabel);
		devsLabel.setFont(i18n.getFont("ecs-bold-font"));

		// Devices label
		innerPanel.add(devsLabel, "split 2, gapbefore 15, gaptop 8, gapbottom 10");

		// Devices warning label
		innerPanel.add(devsTableWarningLabel, "gaptop 8, gapbottom 10");

		// Create '+' button
		ToggleAction addDevRowAction = new ToggleAction(this.i18n, "bu_addrow_dev-tooltip", "bu_addrow", true, false,
				false) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				ECSTable.TableRow tableRow = CommonUiConfigurator.addRowToDevsTable(i18n, storagePools, devsTable, null,
						devPathTextFieldToRow, devNameTextFieldToRow, pathTextFields, nameTextFields,
						controller.sds.getProtectionDomainId(), postAddRowCallable);
				bindDevRow(tableRow);
			}
		};

		addDevButton = new JButton();
		GuiConfigurator.configIconButton(i18n, addDevButton, addDevRowAction);
		innerPanel.add(addDevButton, "wrap, right, gapbottom 3, gapafter 10");

		// add scroller
		ECSTable table = createDevsTable(new Callable() {
			@Override
			public Void call() throws Exception {
				devsLabel.setText(getString("devices", devsTable.getNumOfRows()));
				addDevButton.setEnabled(true);
				addDevButton.setToolTipText(i18n.x("bu_addrow_dev-tooltip"));
				return null;
			}
		}, new Callable() {
			@Override
			public Void call() throws Exception {
				devsLabel.setText(getString("devices", devsTable.getNumOfRows()));
				addDevButton.setEnabled(!devsTable.isMaxRowsReached());
				addDevButton.setToolTipText(
						addDevButton.isEnabled() ? i18n.x("bu_addrow_dev-tooltip") : getString("reached-max-devs"));
				return null;
			}
		});
		JScrollPane scrollPane = new JScrollPane(table);
		GuiConfigurator.configScrollPane(scrollPane, getSpecificColor("field-bg"));
		scrollPane.setBackground(getSpecificColor("field-bg"));
		scrollPane.setColumnHeaderView(table.getHeader());
		// The table area has a fixed preferred height of 140 and spans the computed inner width.
		scrollPane.setPreferredSize(new Dimension(maxInnerWidth, 140));
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		innerPanel.add(scrollPane, "span, growx, wrap, gapbottom 30, gapbefore 15, gapafter 10");
	}

	/**
	 * Each listener looks up its row through the maps and writes one field of that row's request
	 * before refreshing warnings. The pool is written only when the combo has more than one item.
	 * Choosing the blank entry yields an SPKey with a null id.
	 */
	private void bindDevRow(final StatefulTextField devPathField, final StatefulTextField devNameField,
			final ECSComboBox<StoragePool> poolComboBox) {
		devPathField.addTextChangeListener(new TextChangeAdapter() {
			@Override
			public void updateText(final DocumentEvent e) {
				int rowNum = devPathTextFieldToRow.get(devPathField);
				addDevRequests.get(rowNum).setPath(devPathField.getText());
				controller.refreshWarnings();
			}
		});

		devNameField.addTextChangeListener(new TextChangeAdapter() {
			@Override
			public void updateText(final DocumentEvent e) {
				int rowNum = devNameTextFieldToRow.get(devNameField);
				addDevRequests.get(rowNum).setName(devNameField.getText());
				controller.refreshWarnings();
			}
		});

		poolComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (poolComboBox.getItemCount() > 1) {
					int rowNum = devPathTextFieldToRow.get(devPathField);
					addDevRequests.get(rowNum).setSpKey(new SPKey().setId(poolComboBox.getSelectedItemGeneric() == null
							? null : poolComboBox.getSelectedItemGeneric().getId()));
				}
				controller.refreshWarnings();
			}
		});
	}

	/**
	 * Builds a three-column table for path, name and pool with widths 220, 180 and -1. The two
	 * callables run after row deletes and row adds.
	 */
	private ECSTable createDevsTable(final Callable postRowDeleted, final Callable postRowAdded) {
		devsTable = new ECSTable<AddTgtDevRequest>(i18n, maxInnerWidth, 32, true,
				new String[] { getString("path"), getString("name"), getString("sp") });
		int[] columnWidths = new int[] { 220, 180, -1 };
		devsTable.setColumnWidths(columnWidths);
		devsTable.addHeader();

		devsTable.addPropertyChangeListener("EditableTable_RowDeleted", new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				@SuppressWarnings({ "unchecked" })
				ECSTable.TableRow<AddTgtDevRequest> devRow = (ECSTable.TableRow<AddTgtDevRequest>) evt.getNewValue();
				// The event carries the removed row as its new value and that row's former index
				// as its old value.
				int rowNum = (Integer) evt.getOldValue();
				AddTgtDevRequest request = devRow.getTag();
				// The request is removed by identity through the row tag, and the field lists by
				// index. The maps are then shifted down, so for example deleting row 1 of 3 remaps
				// the old row 2 fields to 1. This all happens before refreshWarnings so its row
				// indices match the remaining rows.
				addDevRequests.remove(request);
				pathTextFields.remove(rowNum);
				nameTextFields.remove(rowNum);
				CommonUiConfigurator.downgradeAllTextFieldsAboveRow(rowNum, devPathTextFieldToRow,
						devNameTextFieldToRow);
				controller.refreshWarnings();
				totalLabel.setText(getString("total", devsTable.getNumOfRows()));

				// A failure in the callable is printed and does not stop the deletion.
				try {
					postRowDeleted.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		devsTable.addPropertyChangeListener("EditableTable_RowAdded", new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				try {
					// Runs after the table has added the row, so getNumOfRows already counts it.
					postRowAdded.call();
					totalLabel.setText(getString("total", devsTable.getNumOfRows()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return devsTable;
	}

	/**
	 * Replaces the list contents under its lock. Combo boxes already in the table change only when
	 * refreshStoragePoolsInTable runs.
	 */
	public void loadStoragePools(final Set<StoragePool> storagePoolsSet) {
		synchronized (storagePools) {
			storagePools.clear();
			storagePools.addAll(CommonUiConfigurator.sort(storagePoolsSet));
		}
	}

	/**
	 * On the event thread, each row's combo box is rebuilt. A leading null entry is added only
	 * when there is more than one pool, and the previously selected pool is reselected by id. For
	 * example, with pools A and B and a row that had B, the items become [null, A, B] with B
	 * selected. A row that had nothing selected is set back to null.
	 */
	public void refreshStoragePoolsInTable() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (storagePools) {
					for (int i = 0; i < devsTable.getNumOfRows(); i++) {
						@SuppressWarnings("unchecked")
						ECSTable.TableRow<AddTgtDevRequest> deviceRow = devsTable.getTableRow(i);
						@SuppressWarnings("unchecked")
						ECSComboBox<StoragePool> storagePoolComboBox = (ECSComboBox<StoragePool>) deviceRow
								.getComponent(2);
						StoragePool selectedPool = storagePoolComboBox.getSelectedItemGeneric();
						storagePoolComboBox.removeAllItems();

						if (storagePools.size() > 1) {
							storagePoolComboBox.addItemGeneric(null);
						}
						for (StoragePool pool : storagePools) {
							storagePoolComboBox.addItemGeneric(pool);
							if (selectedPool != null && pool.getId().equals(selectedPool.getId())) {
								storagePoolComboBox.setSelectedItem(pool);
							}
						}
						if (selectedPool == null) {
							storagePoolComboBox.setSelectedItem(null);
						}
					}
				}
			}
		});
	}

	/**
	 * Table row components are, by position, path field (0), name field (1) and pool combo box
	 * (2).
	 */
	@SuppressWarnings({ "unchecked" })
	private void bindDevRow(final ECSTable.TableRow tableRow) {
		StatefulTextField pathField = (StatefulTextField) tableRow.getComponent(0);
		StatefulTextField nameField = (StatefulTextField) tableRow.getComponent(1);
		ECSComboBox<StoragePool> poolComboBox = (ECSComboBox<StoragePool>) tableRow.getComponent(2);
		bindDevRow(pathField, nameField, poolComboBox);
	}

	/**
	 * When pools are loaded, adds the first row. Otherwise it disables adding, hides the advanced
	 * section and shows the NO_STORAGE_POOL_IN_PD message with the error icon.
	 */
	public void setSds(final Handle sds) {
		super.setHandle(sds);
		if (!storagePools.isEmpty()) {
			ECSTable.TableRow tableRow = CommonUiConfigurator.addRowToDevsTable(i18n, storagePools, devsTable, null,
					devPathTextFieldToRow, devNameTextFieldToRow, pathTextFields, nameTextFields,
					controller.sds.getProtectionDomainId(), postAddRowCallable);
			bindDevRow(tableRow);
		} else {
			addDevButton.setEnabled(false);
			errorLabel.setText(i18n.x("NO_STORAGE_POOL_IN_PD"));
			advancedTitlePanel.setVisible(false);
			errorLabel.setVisible(true);
			errorLabel.setEnabled(false);
			errorIcon.setVisible(true);
		}
	}

	/**
	 * Runs on the event thread, so it may be called from any thread.
	 */
	public void setSdsName(final String name) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				nameLabel.setText(name);
			}
		});
	}

	/**
	 * Falls back to test-only when neither other button is selected.
	 */
	public ECSRadioButton<TgtDeviceTestMode> getSelectedRadioButton() {
		if (activateOnlyRadioButton.isSelected()) {
			return activateOnlyRadioButton;
		}
		if (testAndActivateRadioButton.isSelected()) {
			return testAndActivateRadioButton;
		}
		return testOnlyRadioButton;
	}

	/**
	 * Called once per device as its result arrives, and runs on the event thread. It advances the
	 * progress bar, locks the name field and marks the path field finished or failed. It then adds
	 * a click listener to the row: a successful row clears the error area, and a failed row shows
	 * its error. Each call adds one more listener to that row.
	 */
	public void setFinishedDevAction(final int row, final boolean success) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				triNumProgBar.finishOne(success);
				nameTextFields.get(row).setTextFieldEnabled(false);
				if (success) {
					pathTextFields.get(row).setFinished(true);
					devsTable.getTableRow(row).addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(final MouseEvent e) {
							super.mouseClicked(e);
							errorLabel.setText(null);
							errorLabel.setVisible(false);
							errorIcon.setVisible(false);
						}
					});
				} else {
					pathTextFields.get(row).setFinished(false);
					devsTable.getTableRow(row).addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(final MouseEvent e) {
							super.mouseClicked(e);
							showFailedRow(row);
						}
					});
				}
			}
		});
	}

	/**
	 * A null row gives a generic hint. Otherwise the text is the row's request path and the
	 * controller's error, joined as "path: error".
	 */
	protected void showFailedRow(final Integer row) {
		String rowFailText;
		if (row == null) {
			rowFailText = getString("click_on_x_for_details");
		} else {
			rowFailText = String.format("%s: %s",
					((AddTgtDevRequest) devsTable.getTableRow(row).getTag()).getPath(),
					controller.getErrorForDev(row));
		}
		errorLabel.setText(rowFailText);
		errorLabel.setVisible(true);
		errorIcon.setVisible(true);

	}

	/**
	 * Puts every path field into its in-progress state and shows the progress bar set to the row
	 * count. The later setFinishedDevAction calls then count results against that total.
	 */
	protected void setAllDevicesProgress() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (StatefulTextField statefulTextField : pathTextFields) {
					statefulTextField.setProgress();
				}
				triNumProgBar.setVisible(true);
				triNumProgBar.setInProg(devsTable.getNumOfRows());
			}
		});
	}
}
