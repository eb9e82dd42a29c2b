/*
 * Builds the Swing form for adding an SDS and keeps an AddTgtRequest, which it shares with the
 * controller, in step with the user's edits. The constructor loads storage pools and fault sets
 * from the controller. Only when at least one pool exists does it lay out the name row, the IP
 * table, the port field, the device table, an optional fault-set chooser and a collapsible
 * advanced section; otherwise it shows an error. Each add* method creates a widget, seeds it from
 * the request and then calls a bind* method, whose listeners write back into the request and ask
 * the controller to re-check warnings. The controller calls back through the public toggle*
 * methods to show or hide warning marks, and through setError, refreshFaultSets and
 * refreshStoragePoolsInTable, which queue their work on the event thread.
 */
package com.emc.ecs.ui.commands.addsds;

import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddTgtRequest;
import com.emc.ecs.api.net.gen.FSKey;
import com.emc.ecs.api.net.gen.SPKey;
import com.emc.ecs.api.net.gen.TgtDevInfo;
import com.emc.ecs.api.net.gen.TgtDeviceTestMode;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.ui.commands.common.CommonController.ControllerIpUpdater;
import com.emc.ecs.ui.commands.common.CommonController.IpRefresher;
import com.emc.ecs.ui.commands.common.CommonController.IpRoleChecker;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.FieldWithWarning;
import com.emc.ecs.ui.commands.common.IntegerFieldValidator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.WarningLabel;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.commands.common.WarningUtil.WarningCause;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.components.ECSComboBox;
import com.emc.ecs.ui.components.ECSRadioButton;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.components.MaxCharFilter;
import com.emc.ecs.ui.components.StatefulTextField;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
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

import static com.emc.ecs.api.net.gen.TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST;
import static com.emc.ecs.api.net.gen.TgtDeviceTestMode.DEV_TEST_MODE_TEST_AND_ACTIVATE;
import static com.emc.ecs.api.net.gen.TgtDeviceTestMode.DEV_TEST_MODE_TEST_ONLY;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.DuplicateDev;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.DuplicateIp;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.DuplicateName;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.EmptyDevice;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.EmptySDSName;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.EmptyValue;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.IllegalChars;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.IpNotSupported;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.MissingSpOnStoragePool;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.NoDeviceDefined;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.NotAllIpRolesDefined;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.RamCacheEmpty;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.SizeLargerThanMaxSize;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.SizeLessThanMinimum;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.TimeoutEmpty;

/**
 * Implements ECSPanel so that shutdown can detach the controller from its bus. Widgets are kept in
 * fields because the controller reaches back through the toggle* methods, often by row index.
 */
public class AddSdsPanel extends JPanel implements ECSPanel {
	private static final Logger log = LoggerFactory.getLogger(AddSdsPanel.class);

	// section headers
	private JLabel ipsLabel = new JLabel();

	private final I18Ner i18n;
	private final AddSdsController controller;

	/**
	 * Usable width inside the scroll pane: the configured single width minus 20 and minus the
	 * look-and-feel scroll bar width. For example, with a width of 500 and a 17-pixel bar it is
	 * 463, so the tables fit without a horizontal bar.
	 */
	private final int maxInnerWidth;
	/**
	 * The max and min sizes are computed the same way, which pins the scroll pane to one size: the
	 * configured width by the configured height less 76 pixels.
	 */
	private final Dimension maxSize;
	private final Dimension minSize;
	private final JScrollPane scrollPane;
	/**
	 * Holds every section below the name row; it becomes the scroll pane's viewport only at the
	 * end of initComponents.
	 */
	private final JPanel outerPanelForScrollPane;

	// ips table
	private ECSTable<TgtHostName> ipsTable;

	// devices table
	private ECSTable<TgtDevInfo> devsTable;

	// Testing options
	private ECSRadioButton<TgtDeviceTestMode> testAndActivateRadioButton;
	private ECSRadioButton<TgtDeviceTestMode> testOnlyRadioButton;
	private ECSRadioButton<TgtDeviceTestMode> activateOnlyRadioButton;

	/**
	 * Created in both branches of initPanel, so setError and clearError have a panel to show or
	 * hide whether or not storage pools exist.
	 */
	private JPanel topErrorPanel;
	private JTextArea errorLabel = new JTextArea();
	/**
	 * Column counts only size the fields; the document filters set in addTestSecondsTimeout and
	 * addRamCacheSize bound the input length to 3 and 5 characters.
	 */
	private JTextField testTimeoutField = new JTextField(2);
	private JTextField ramCacheSizeField = new JTextField(4);
	private JCheckBox useRamCacheCheckbox;
	private ECSComboBox<FaultSet> faultSetComboBox;

	// ip row
	final JButton addIpButton = new JButton();

	final JButton addDevButton = new JButton();

	private JCheckBox forceCleanCheckBox;

	/**
	 * Repaints the warning label after the field paints itself, because addNameRow places that
	 * label over the field's right end and the field would otherwise paint over it.
	 */
	final JTextField nameField = new JTextField(19) {
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			nameExclamation.repaint();
		}
	};

	private final WarningUtil warningUtil;

	/**
	 * Per-row text fields, indexed by row number; the toggle* methods fetch a field by the row the
	 * controller passes. The row-deleted listener in createDevsTable removes the matching entries
	 * from devPathFields and devNameFields.
	 */
	private final ArrayList<StatefulTextField> ipTextFields = Lists.newArrayList();
	private final ArrayList<StatefulTextField> devPathFields = Lists.newArrayList();
	private final ArrayList<StatefulTextField> devNameFields = Lists.newArrayList();
	private final WarningLabel nameExclamation;
	private final WarningLabel testTimeoutWarningLabel;
	private final WarningLabel ramCacheWarningLabel;
	private final WarningLabel ipTableWarningLabel;
	private final WarningLabel devsTableWarningLabel;
	/**
	 * Reverse maps from a field to its current row. Listeners read the row from these maps when
	 * they fire instead of capturing it at bind time, and the row-deleted listener hands the
	 * device maps to CommonUiConfigurator after a removal.
	 */
	private final HashMap<StatefulTextField, Integer> ipTextFieldToRow = Maps.newHashMap();

	private final HashMap<StatefulTextField, Integer> devPathTextFieldToRow = Maps.newHashMap();
	private final HashMap<StatefulTextField, Integer> devNameTextFieldToRow = Maps.newHashMap();
	/**
	 * Sorted copies of the controller's pools and fault sets. Each list is locked on itself in
	 * load* and in the refresh runnables, so a reload and a refresh do not interleave.
	 */
	private final ArrayList<StoragePool> storagePools = new ArrayList<>();

	private final ArrayList<FaultSet> faultSets = new ArrayList<>();
	/**
	 * Holds the same reference as controller.addSdsRequest, so every write made by a bind*
	 * listener is visible to the controller without a separate call.
	 */
	protected final AddTgtRequest addSdsRequest;
	protected final Color bgColor;

	/**
	 * The warning labels are created before initPanel because the rows it builds add them to the
	 * layout. controller.setPanel runs before initPanel, so controller calls made while rows are
	 * built find the panel already registered.
	 */
	@Inject
	public AddSdsPanel(I18Ner i18n, AddSdsController controller) {
		// No insets and centered; a single filling column with zero outer gaps, and row gaps of 5,
		// 5 and 10 pixels.
		super(new MigLayout("ins 0, c", "0![fill, grow]0!", "0![]5![]5![]10!"));
		this.i18n = i18n;
		warningUtil = new WarningUtil(i18n);
		this.maxSize = new Dimension(
				Integer.valueOf(getString("single-width")),
				Integer.valueOf(getString("height")) - 76);
		this.minSize = new Dimension(
				Integer.valueOf(getString("single-width")),
				Integer.valueOf(getString("height")) - 76);
		this.scrollPane = createPanelScrollPane(minSize, maxSize);
		this.outerPanelForScrollPane = CommonUiConfigurator.createOuterPanel(i18n, minSize);
		this.controller = controller;
		nameExclamation = createWarningLabel();
		testTimeoutWarningLabel = createWarningLabel();
		ipTableWarningLabel = createWarningLabel();
		devsTableWarningLabel = createWarningLabel();
		ramCacheWarningLabel = createWarningLabel();
		faultSetComboBox = new ECSComboBox<>(i18n);

		controller.setPanel(this);
		this.maxInnerWidth = Integer.valueOf(getString("single-width")) - 20 -
				UIManager.getInt("ScrollBar.width");
		this.bgColor = getColor("bg");
		this.addSdsRequest = controller.addSdsRequest;
		initPanel();
	}

	/**
	 * Loads pools and fault sets before building anything, because initComponents reads faultSets
	 * and the device rows read storagePools. Without pools no form is built: the controller is
	 * marked disabled and only the error panel is shown, with the NO_STORAGE_POOL_IN_PD message.
	 */
	private void initPanel() {
		setBackground(bgColor);
		Set<StoragePool> storagePools = controller.getStoragePools();
		loadStoragePools(storagePools);
		loadFaultSets(controller.getFaultSets());
		if (!storagePools.isEmpty()) {
			initComponents(addSdsRequest);
		} else {
			controller.setDisabledBecauseNoStoragePoolsExist();
			topErrorPanel = CommonUiConfigurator.createTopErrorPanel(this, errorLabel, i18n,
					Integer.valueOf(getString("single-width")) + 2, 0);
			controller.setError("NO_STORAGE_POOL_IN_PD");
		}
	}

	/**
	 * Sections are laid out top to bottom. The name row goes straight onto this panel, above the
	 * scroll pane. Everything else goes into outerPanelForScrollPane, which is made the viewport
	 * only after it is complete.
	 */
	private void initComponents(AddTgtRequest addSdsRequest) {
		topErrorPanel = CommonUiConfigurator.createTopErrorPanel(this,
				errorLabel, i18n, Integer.valueOf(getString("single-width")) + 2, 0);

		addNameRow(this, addSdsRequest.getName());

		addSeparator(outerPanelForScrollPane);

		// The IP refresher passes null as the previous port, so refreshIps registers each IP under
		// the current port only.
		CommonUiConfigurator.ECSTableCreator ipTableCreator = CommonUiConfigurator.makeIpTableCreator(
				i18n, maxInnerWidth, addSdsRequest.getTgtHostNamesList(),
				ipTextFields, ipTextFieldToRow, ipsLabel, addIpButton, new IpRefresher() {
					@Override
					public void refreshIps() {
						AddSdsPanel.this.refreshIps(null);
					}
				});
		ipsTable = CommonUiConfigurator.addIpsTableSection(i18n,
				ipTableWarningLabel, ipsLabel, maxInnerWidth, ipTextFieldToRow, ipTextFields,
				ipTableCreator, addIpButton, outerPanelForScrollPane, addSdsRequest.getTgtHostNamesList(),
				new IpRoleChecker() {
					@Override
					public void checkRoles() {
						controller.checkAllIpRoles();
					}
				},
				new ControllerIpUpdater() {
					@Override
					public void updateControllerWithIp(String oldIp, String newIp, int rowNum) {
						// An IP edit does not change the port, so the current port is passed as
						// both the old and the new port.
						controller.updateIp(oldIp, newIp, rowNum,
								addSdsRequest.getPort(),
								addSdsRequest.getPort());
					}
				});

		addPortRow(outerPanelForScrollPane, addSdsRequest.getPort());

		addDevicesSection(outerPanelForScrollPane, addSdsRequest.getDevInfoList());

		// The chooser is added only when at least one fault set was loaded. faultSetComboBox is
		// still created in the constructor, so toggleEnabled and refreshFaultSets can use it when
		// it is hidden.
		if (faultSets.size() > 0) {
			outerPanelForScrollPane.add(Box.createVerticalStrut(8), "wrap");
			CommonUiConfigurator.addFaultSetChooser(outerPanelForScrollPane, i18n, faultSetComboBox, controller
							.getFaultSet(), faultSets, 8, 4, 0, true, true);
			bindFaultSet(faultSetComboBox);
			outerPanelForScrollPane.add(Box.createVerticalStrut(8), "wrap");
		}

		JPanel advancedPanel = createInnerPanel();

		JLabel deviceTestLabel = new JLabel(getString("device-test"));
		GuiConfigurator.configLabels(i18n, deviceTestLabel);
		advancedPanel.add(deviceTestLabel, "wrap, gaptop 5");

		addTestModeSelector(advancedPanel, addSdsRequest.getTestMode());

		addTestSecondsTimeout(advancedPanel, addSdsRequest.getDevTestTimeSecs());

		GuiConfigurator.addSeparator(i18n, advancedPanel, 230);

		addRamEnabled(advancedPanel, addSdsRequest.getBRmcacheEnabled());

		addRamCacheSize(advancedPanel, addSdsRequest.getRmcacheSizeInMb());

		GuiConfigurator.addSeparator(i18n, advancedPanel, 230);

		addForceClean(advancedPanel, addSdsRequest.getForceClean());

		JPanel advancedTitlePanel = new JPanel();
		// The callable given to the accordion title scrolls to the bottom through invokeLater, so
		// the scroll happens after pending layout work and uses the updated maximum.
		GuiConfigurator.configAccordionTitle(i18n, advancedTitlePanel, getString("advanced"), advancedPanel,
				23, "add-sds-dialog", GuiConfigurator.SHOW_UPPER_SEPARATOR, new Callable() {
					@Override
					public Object call() throws Exception {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								scrollPane.getVerticalScrollBar().setValue(
										scrollPane.getVerticalScrollBar().getMaximum());
							}
						});
						return null;
					}
				});

		outerPanelForScrollPane.add(advancedTitlePanel, "wrap, grow, shrinky, span 2");

		scrollPane.setViewportView(outerPanelForScrollPane);
		add(scrollPane, "wrap, span 2, grow, shrinky, gapafter 2");
	}

	/**
	 * Shows the request's timeout, or 10 seconds when it is null, with input bounded to 3
	 * characters. An empty field raises the TimeoutEmpty warning unless the request's mode is
	 * DEV_TEST_MODE_NO_TEST.
	 */
	private void addTestSecondsTimeout(JPanel advancedPanel, Integer devTestTimeSecs) {
		JLabel testTimeoutLabel = new JLabel(getString("device-test-timeout"));
		testTimeoutLabel.setOpaque(false);
		testTimeoutLabel.setForeground(getColor("fg"));
		testTimeoutLabel.setFont(getFont("normal-font"));
		advancedPanel.add(testTimeoutLabel, "split 4, gapbefore 5");

		testTimeoutField.setText(devTestTimeSecs == null ? String.valueOf(10) : String.valueOf(devTestTimeSecs));
		GuiConfigurator.configTextFields(i18n, testTimeoutField);
		((AbstractDocument) testTimeoutField.getDocument()).setDocumentFilter(new DigitDocumentFilter(3));
		advancedPanel.add(testTimeoutField, "gapafter 3");
		testTimeoutField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				controller.toggleTimeoutEmptyWarning(testTimeoutField.getText().isEmpty() && addSdsRequest.getTestMode() != TgtDeviceTestMode
						.DEV_TEST_MODE_NO_TEST);
			}
		});

		JLabel secondsLabel = new JLabel(getString("seconds"));
		secondsLabel.setOpaque(false);
		secondsLabel.setForeground(getColor("fg"));
		secondsLabel.setFont(getFont("normal-font"));
		advancedPanel.add(secondsLabel, "gapbottom 15");
		advancedPanel.add(testTimeoutWarningLabel, "wrap, gapbottom 17");

		bindTestTimeout(testTimeoutField);
	}

	/**
	 * The first function gives the warnings for a value. The second stores the value in the
	 * request, re-registers all IPs under it and reports the warnings to the controller. The field
	 * shows 7072 when the request has no port.
	 */
	private void addPortRow(JPanel panel, Integer port) {
		JLabel portLabel = new JLabel(getString("port"));
		GuiConfigurator.configLabels(i18n, portLabel);
		panel.add(portLabel, "gapbefore 10, w 60!, span, split 2");
		FieldWithWarning portField = new FieldWithWarning(i18n, 5, null, new DigitDocumentFilter(5),
				new IntegerFieldValidator(new Function<Integer, List<WarningCause>>() {
					@Nullable
					@Override
					public List<WarningCause> apply(@Nullable Integer input) {
						return getPortWarnings(input);
					}
				}, new Function<Integer, Void>() {
					@Nullable
					@Override
					public Void apply(@Nullable Integer input) {
						// The old port is read before the update so that refreshIps can move each
						// IP from it to the new port. For example, changing 7072 to 7073 calls
						// updateIp with 7072 as the old port and 7073 as the new one for every IP
						// row.
						Integer prevPort = addSdsRequest.getPort();
						addSdsRequest.setPort(input);
						refreshIps(prevPort);
						List<WarningCause> warnings = getPortWarnings(input);
						controller.setPortWarning(warnings);
						return null;
					}
				}));
		if (port != null) {
			portField.setText(String.valueOf(port));
		} else {
			portField.setText(String.valueOf(7072));
		}
		panel.add(portField, "wrap");
	}

	/**
	 * Returns at most one cause: null gives EmptyValue, above 65535 gives SizeLargerThanMaxSize
	 * and below 1025 gives SizeLessThanMinimum. So 1025 to 65535 is accepted; 80 warns as too
	 * small and 70000 as too large.
	 */
	private List<WarningCause> getPortWarnings(Integer input) {
		List<WarningCause> warnings = Lists.newArrayList();
		if (input == null) {
			warnings.add(EmptyValue);
		} else if (input > 65535) {
			warnings.add(SizeLargerThanMaxSize);
		} else if (input < 1025) {
			warnings.add(SizeLessThanMinimum);
		}
		return warnings;
	}

	/**
	 * Only an explicit FALSE unchecks the box, so null counts as enabled. bindRamCacheEnabled then
	 * writes the box state back at once, which turns a null in the request into true.
	 */
	private void addRamEnabled(JPanel advancedPanel, Boolean rmCacheUsed) {
		useRamCacheCheckbox = new JCheckBox();
		useRamCacheCheckbox.setText(getString("use_rm_cache"));
		GuiConfigurator.configCheckbox(i18n, useRamCacheCheckbox);
		useRamCacheCheckbox.setSelected(!Boolean.FALSE.equals(rmCacheUsed));
		advancedPanel.add(useRamCacheCheckbox, "gapbefore 4, span, gapbottom 8");
		bindRamCacheEnabled(useRamCacheCheckbox);
	}

	/**
	 * Shows the request's size, or 128 MB when it is null, with input bounded to 5 characters. An
	 * empty field asks the controller for the RamCacheEmpty warning.
	 */
	private void addRamCacheSize(JPanel advancedPanel, Integer ramCacheSizeInMB) {
		JLabel ramCacheSizeLabel = new JLabel(getString("ram-cache-size"));
		ramCacheSizeLabel.setOpaque(false);
		ramCacheSizeLabel.setForeground(getColor("fg"));
		ramCacheSizeLabel.setFont(getFont("normal-font"));
		advancedPanel.add(ramCacheSizeLabel, "split 4, gapbefore 5");

		ramCacheSizeField.setText(ramCacheSizeInMB == null ? String.valueOf(128) : String.valueOf(ramCacheSizeInMB));
		GuiConfigurator.configTextFields(i18n, ramCacheSizeField);
		((AbstractDocument) ramCacheSizeField.getDocument()).setDocumentFilter(new DigitDocumentFilter(5));
		advancedPanel.add(ramCacheSizeField, "gapafter 3");
		ramCacheSizeField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				controller.toggleRamCacheEmptyWarning(ramCacheSizeField.getText().isEmpty());
			}
		});

		JLabel mbLabel = new JLabel(i18n.x("mb"));
		mbLabel.setOpaque(false);
		mbLabel.setForeground(getColor("fg"));
		mbLabel.setFont(getFont("normal-font"));
		advancedPanel.add(mbLabel, "gapbottom 15");
		advancedPanel.add(ramCacheWarningLabel, "wrap, gapbottom 17");

		bindRamCache(ramCacheSizeField);
	}

	/**
	 * Selecting the null entry, which refreshFaultSets adds first, clears the fault-set key. Any
	 * other entry stores a new FSKey carrying that set's id.
	 */
	private void bindFaultSet(final ECSComboBox<FaultSet> faultSetComboBox) {
		faultSetComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSdsRequest.setFsKey(faultSetComboBox.getSelectedItemGeneric() == null ?
						null :
						new FSKey().setId(faultSetComboBox.getSelectedItemGeneric().getId()));
			}
		});
	}

	/**
	 * The initial state is written before the listener is attached, so the request matches the box
	 * even if the user never clicks it.
	 */
	private void bindRamCacheEnabled(final JCheckBox useRamCacheCheckbox) {
		addSdsRequest.setBRmcacheEnabled(useRamCacheCheckbox.isSelected());
		useRamCacheCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSdsRequest.setBRmcacheEnabled(useRamCacheCheckbox.isSelected());
			}
		});
	}

	private void bindRamCache(final JTextField ramCacheSizeField) {
		ramCacheSizeField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				// Empty text is skipped because Integer.valueOf("") throws NumberFormatException;
				// the request keeps the last non-empty size.
				if (ramCacheSizeField.getText().length() > 0) {
					addSdsRequest.setRmcacheSizeInMb(Integer.valueOf(ramCacheSizeField.getText()));
				}
			}
		});
	}

	private void bindTestTimeout(final JTextField testTimeoutField) {
		testTimeoutField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				// Same guard as the RAM cache size: an empty field leaves the previous timeout in
				// the request.
				if (testTimeoutField.getText().length() > 0) {
					addSdsRequest.setDevTestTimeSecs(Integer.valueOf(testTimeoutField.getText()));
				}
			}
		});
	}

	/**
	 * Only an explicit TRUE checks the box, so null means no forced clean. The state reaches the
	 * request and the controller only when the box is clicked.
	 */
	private void addForceClean(JPanel advancedPanel, Boolean forceClean) {
		forceCleanCheckBox = new JCheckBox(getString("force-clean"));
		GuiConfigurator.configCheckbox(i18n, forceCleanCheckBox);
		advancedPanel.add(forceCleanCheckBox, "wrap, gapbefore 4, gaptop 5");
		forceCleanCheckBox.setSelected(Boolean.TRUE.equals(forceClean));
		bindForceClean(forceCleanCheckBox);
	}

	private void bindForceClean(final JCheckBox forceCleanCheckBox) {
		forceCleanCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSdsRequest.setForceClean(forceCleanCheckBox.isSelected());
				controller.setForceClean(forceCleanCheckBox.isSelected());
			}
		});
	}

	/**
	 * Null or TEST_AND_ACTIVATE selects the first button, NO_TEST the third, and any other mode
	 * the second. The ButtonGroup keeps a single button selected.
	 */
	private void addTestModeSelector(JPanel advancedPanel, TgtDeviceTestMode testMode) {
		ButtonGroup buttonGroup = new ButtonGroup();
		testAndActivateRadioButton = new ECSRadioButton<>(DEV_TEST_MODE_TEST_AND_ACTIVATE, getString("test-and-activate"));
		testOnlyRadioButton = new ECSRadioButton<>(DEV_TEST_MODE_TEST_ONLY, getString("test-only"));
		activateOnlyRadioButton = new ECSRadioButton<>(DEV_TEST_MODE_NO_TEST, getString("activate-without-test"));
		GuiConfigurator.configRadioButton(testAndActivateRadioButton, i18n);
		GuiConfigurator.configRadioButton(testOnlyRadioButton, i18n);
		GuiConfigurator.configRadioButton(activateOnlyRadioButton, i18n);

		buttonGroup.add(testAndActivateRadioButton);
		buttonGroup.add(testOnlyRadioButton);
		buttonGroup.add(activateOnlyRadioButton);
		if (testMode == null || testMode == DEV_TEST_MODE_TEST_AND_ACTIVATE) {
			testAndActivateRadioButton.setSelected(true);
		} else if (testMode == DEV_TEST_MODE_NO_TEST) {
			activateOnlyRadioButton.setSelected(true);
		} else {
			testOnlyRadioButton.setSelected(true);
		}

		advancedPanel.add(testAndActivateRadioButton, "gaptop 6, wrap");
		advancedPanel.add(testOnlyRadioButton, "gaptop 6, wrap");
		advancedPanel.add(activateOnlyRadioButton, "gaptop 6, wrap, gapbottom 5");

		bindTestmodeOption(buttonGroup);
	}

	/**
	 * One listener is shared by all buttons and takes the mode from the clicked button's tag.
	 * Every element of the group must be an ECSRadioButton or the cast fails. The timeout warning
	 * is recomputed because moving to or from NO_TEST changes whether an empty timeout is flagged.
	 */
	private void bindTestmodeOption(ButtonGroup buttonGroup) {
		ActionListener clickListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings("unchecked")
				ECSRadioButton<TgtDeviceTestMode> button = (ECSRadioButton) e.getSource();
				addSdsRequest.setTestMode(button.getTag());
				controller.toggleTimeoutEmptyWarning(addSdsRequest.getTestMode() != DEV_TEST_MODE_NO_TEST &&
						testTimeoutField.getText().isEmpty());
			}
		};
		Enumeration<AbstractButton> buttonEnumeration = buttonGroup.getElements();
		while (buttonEnumeration.hasMoreElements()) {
			@SuppressWarnings("unchecked")
			ECSRadioButton<TgtDeviceTestMode> button = (ECSRadioButton) buttonEnumeration.nextElement();
			button.addActionListener(clickListener);
		}
	}

	/**
	 * Only vertical scrolling is allowed, and the width is fixed by the min and max sizes;
	 * maxInnerWidth subtracts the scroll bar width for this reason.
	 */
	private JScrollPane createPanelScrollPane(Dimension minSize, Dimension maxSize) {
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		GuiConfigurator.configScrollPane(scrollPane, getColor("bg"));
		scrollPane.setMinimumSize(minSize);
		scrollPane.setMaximumSize(maxSize);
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
	 * The rename listener is attached before the initial setText, so setting the name already
	 * reports a change from the field's earlier text. The two direct updateName calls that follow
	 * report it again, with null and then "" as the old value.
	 */
	private void addNameRow(JPanel innerPanel, String name) {
		JLabel nameLabel = new JLabel(getString("name"));
		nameLabel.setForeground(getColor("fg"));
		nameLabel.setFont(getFont("normal-font"));
		innerPanel.add(nameLabel, "span 2, split 2, gaptop 10, gapbottom 6, gapbefore 10, w 45!");

		nameField.getDocument().addDocumentListener(new TextChangeAdapter() {
			// Text as of the last change, so the controller receives each rename as an old/new
			// pair.
			private String prevValue = nameField.getText();

			@Override
			public void updateText(DocumentEvent e) {
				controller.updateName(prevValue, nameField.getText());
				prevValue = nameField.getText();
			}
		});
		final String newName = (name == null) ? "" : name;
		nameField.setText(newName);
		controller.updateName(null, newName);
		GuiConfigurator.configTextFields(i18n, nameField);
		innerPanel.add(nameField, "wrap, growx, pushx, gapafter 10, id nameField");
		// The absolute position puts the warning icon inside the field's right end, 2 px below its
		// top and 3 px left of its right edge. Z-order 0 keeps the icon painted above the field.
		innerPanel.add(nameExclamation, "pos n (nameField.y+2) (nameField.x2-3) n");
		innerPanel.setComponentZOrder(nameExclamation, 0);
		controller.updateName("", nameField.getText());

		bindSdsName(nameField);
	}

	private void addSeparator(JPanel outerPanelForScrollPane) {
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setForeground(getColor("separator"));
		outerPanelForScrollPane.add(separator,
				"span, gapx 0, growx, pushx, h 1!, wrap, gapbottom 10");
	}

	/**
	 * Bounds the name to 32 characters. An empty name is stored as null instead of an empty
	 * string. The property change has a null old value, so it fires on every change and panel
	 * listeners can react to each rename.
	 */
	private void bindSdsName(final JTextField nameField) {
		((AbstractDocument) nameField.getDocument()).setDocumentFilter(new MaxCharFilter(32));
		nameField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				if (nameField.getText().length() > 0) {
					addSdsRequest.setName(nameField.getText());
				} else {
					addSdsRequest.setName(null);
				}
				firePropertyChange("AddSdsPanel_SdsNameChanged", null, nameField.getText());
			}
		});
	}

	private WarningLabel createWarningLabel() {
		return new WarningLabel(i18n, warningUtil);
	}

	/**
	 * Inverted flag: the warning shows when not all IPs have roles.
	 */
	public void toggleAllIpsSelected(boolean allSelected) {
		ipTableWarningLabel.toggleWarning(NotAllIpRolesDefined, !allSelected);
	}

	public void toggleNoDevicesSelected(boolean warn) {
		devsTableWarningLabel.toggleWarning(NoDeviceDefined, warn);
	}

	public void toggleSpMissingOnDevice(boolean warn) {
		devsTableWarningLabel.toggleWarning(MissingSpOnStoragePool, warn);
	}

	/**
	 * row must be a valid index into ipTextFields, or get throws IndexOutOfBoundsException; the
	 * same holds for the other row-based toggles.
	 */
	public void toggleIpDuplicate(int row, boolean isDuplicate) {
		ipTextFields.get(row).toggleWarning(DuplicateIp, isDuplicate);
	}

	public void toggleTimeoutEmpty(boolean empty) {
		testTimeoutWarningLabel.toggleWarning(TimeoutEmpty, empty);
	}

	public void toggleRamCacheEmpty(boolean empty) {
		ramCacheWarningLabel.toggleWarning(RamCacheEmpty, empty);
	}

	public void toggleBadIp(int row, boolean bad) {
		ipTextFields.get(row).toggleWarning(IpNotSupported, bad);
	}

	public void toggleNameEmpty(boolean empty) {
		nameExclamation.toggleWarning(EmptySDSName, empty);
	}

	public void toggleNameWithIllegalChars(boolean containsIllegalChars) {
		nameExclamation.toggleWarning(IllegalChars, containsIllegalChars);
	}

	public void toggleDevEmpty(int row, boolean empty) {
		devPathFields.get(row).toggleWarning(EmptyDevice, empty);
	}

	public void toggleDevNameWithIllegalChars(int row, boolean illegalChars) {
		devNameFields.get(row).toggleWarning(IllegalChars, illegalChars);
	}

	/**
	 * Path and name duplicates both use the DuplicateDev cause, each on its own field.
	 */
	public void toggleDevDuplicatePath(int row, boolean isDuplicate) {
		devPathFields.get(row).toggleWarning(DuplicateDev, isDuplicate);
	}

	public void toggleDevDuplicateName(int row, boolean isDuplicate) {
		devNameFields.get(row).toggleWarning(DuplicateDev, isDuplicate);
	}

	public void toggleNameDuplicate(boolean isDuplicate) {
		this.nameExclamation.toggleWarning(DuplicateName, isDuplicate);
	}

	/**
	 * initComponents must have run first, because the checkboxes, radio buttons and tables are
	 * created there. The fault-set box is toggled even when it is not on screen.
	 */
	public void toggleEnabled(boolean enabled) {
		ramCacheSizeField.setEnabled(enabled);
		useRamCacheCheckbox.setEnabled(enabled);
		ipsTable.toggleEnabled(enabled);
		devsTable.toggleEnabled(enabled);
		nameField.setEnabled(enabled);
		forceCleanCheckBox.setEnabled(enabled);
		testAndActivateRadioButton.setEnabled(enabled);
		testOnlyRadioButton.setEnabled(enabled);
		activateOnlyRadioButton.setEnabled(enabled);
		testTimeoutField.setEnabled(enabled);
		addDevButton.setEnabled(enabled);
		addIpButton.setEnabled(enabled);
		faultSetComboBox.setEnabled(enabled);
	}

	public AddSdsController getController() {
		return controller;
	}

	@SuppressWarnings("unused")
	private void toggleTableEnabled(ECSTable table, boolean enabled) {
		for (int i = 0; i < table.getNumOfRows(); i++) {
			for (Component component : table.getTableRow(i).getComponents()) {
				component.setEnabled(enabled);
			}
		}
	}

	/**
	 * Clears the controller's IP registrations and re-adds every IP row. With prevPort null, each
	 * IP is registered fresh under the current port. With a previous port, the same text is passed
	 * as both old and new IP together with the old and new ports. Roles are re-checked once all
	 * rows are re-added.
	 */
	private void refreshIps(Integer prevPort) {
		controller.clearIpsFromMultipleController();
		for (Map.Entry<StatefulTextField, Integer> entry : ipTextFieldToRow.entrySet()) {
			controller.updateIp(prevPort == null ? null : entry.getKey().getText(), entry.getKey().getText(),
					entry.getValue(), prevPort == null ? addSdsRequest.getPort() : prevPort, addSdsRequest.getPort());
		}
		controller.checkAllIpRoles();
	}

	/**
	 * Depends on the row layout built by addRowToDevsTable: component 0 is the path field, 1 the
	 * name field and 2 the pool combo box. Any other order makes these casts fail.
	 */
	private void bindDevRow(ECSTable.TableRow<TgtDevInfo> tableRow) {
		StatefulTextField pathField = (StatefulTextField) tableRow.getComponent(0);
		StatefulTextField nameField = (StatefulTextField) tableRow.getComponent(1);
		ECSComboBox<StoragePool> poolComboBox = (ECSComboBox<StoragePool>) tableRow.getComponent(2);
		bindDevRow(pathField, nameField, poolComboBox);
	}

	/**
	 * Adds the label (count 0), the add-row button and the table, then seeds rows. A request with
	 * no devices gets one blank row. Otherwise each existing device gets a row, followed by a
	 * single warning refresh.
	 */
	private void addDevicesSection(JPanel innerPanel, List<TgtDevInfo> devInfoList) {
		final JLabel devsLabel = new JLabel(getString("devices", 0));
		devsLabel.setForeground(getColor("fg"));
		devsLabel.setFont(getFont("bold-font"));
		innerPanel.add(devsLabel, "split 2, gapbefore 12, gaptop 8");
		innerPanel.add(devsTableWarningLabel, "gaptop 8");

		ToggleAction addDevRowAction = new ToggleAction(i18n, "bu_addrow_dev-tooltip", "bu_addrow", true, false, false) {
			@Override
			public void onActionPerformed(ActionEvent event) {
				ECSTable.TableRow<TgtDevInfo> tableRow = CommonUiConfigurator.addRowToDevsTable(i18n, storagePools,
						devsTable, null, devPathTextFieldToRow, devNameTextFieldToRow, devPathFields, devNameFields,
						controller.domain.getId(), postAddRowCallable);
				// A null result means no row was built, so there is nothing to bind.
				if (tableRow != null) {
					bindDevRow(tableRow);
				}
			}
		};
		GuiConfigurator.configIconButton(i18n, addDevButton, addDevRowAction);

		innerPanel.add(addDevButton, "wrap, right, gapbottom 3, gapafter 10");

		// After a deletion the add button is always re-enabled. After an addition it is disabled
		// once isMaxRowsReached is true, and the tooltip switches to the reached-max-devs text.
		ECSTable table = createDevsTable(new Callable<Void>() {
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
		// A blank row passes null as the device, so postAddRowCallable creates one. A new request
		// therefore starts with one device entry at row 0 holding the empty path.
		if (devInfoList.isEmpty()) {
			ECSTable.TableRow<TgtDevInfo> tableRow = CommonUiConfigurator.addRowToDevsTable(i18n, storagePools,
					devsTable, null, devPathTextFieldToRow, devNameTextFieldToRow, devPathFields, devNameFields,
					controller.domain.getId(), postAddRowCallable);
			if (tableRow != null) {
				bindDevRow(tableRow);
			}
		} else {
			for (TgtDevInfo devInfo : devInfoList) {
				ECSTable.TableRow<TgtDevInfo> tableRow = CommonUiConfigurator.addRowToDevsTable(i18n, storagePools,
						devsTable, devInfo, devPathTextFieldToRow, devNameTextFieldToRow, devPathFields, devNameFields,
						controller.domain.getId(), postAddRowCallable);
				if (tableRow != null) {
					bindDevRow(tableRow);
				}
			}
			controller.refreshDevWarnings(false);
		}

		JScrollPane scrollPane = new JScrollPane(table);
		GuiConfigurator.configScrollPane(scrollPane, getColor("field-bg"));
		scrollPane.setBackground(getColor("field-bg"));
		scrollPane.setColumnHeaderView(table.getHeader());
		// Sized for five rows of 28 pixels; more rows scroll vertically.
		scrollPane.setPreferredSize(new Dimension(maxInnerWidth, 5 * 28));
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		innerPanel.add(scrollPane, "span 2, growx, wrap, gapbottom 8, gapbefore 10, gapafter 10");
	}

	/**
	 * Passed to CommonUiConfigurator.addRowToDevsTable and expects the input [device or null, pool
	 * key, path field, name field, row, row number]. For a new row it builds a TgtDevInfo from the
	 * fields, storing an empty name as null, and attaches it as the row's tag. An existing device
	 * is only attached as the tag.
	 */
	private Function postAddRowCallable = new Function<Object[], Void>() {
		@Nullable
		@Override
		public Void apply(@Nullable Object[] input) {
			final TgtDevInfo devInfoCopy = ((TgtDevInfo) input[0]);
			SPKey poolKey = ((SPKey) input[1]);
			StatefulTextField pathField = ((StatefulTextField) input[2]);
			StatefulTextField nameField = ((StatefulTextField) input[3]);
			ECSTable.TableRow<TgtDevInfo> tableRow = (ECSTable.TableRow) input[4];
			int rowNum = (Integer) input[5];

			if (devInfoCopy == null) {
				final TgtDevInfo devInfo = new TgtDevInfo()
						.setSpKey(poolKey)
						.setPath(pathField.getText())
						.setName(nameField.getText().length() == 0 ? null : nameField.getText());
				// Inserted at rowNum instead of appended, so getDevInfo(row) in bindDevRow finds
				// this row's device.
				addSdsRequest.getDevInfoList().add(rowNum, devInfo);
				tableRow.setTag(devInfo);
				controller.refreshDevWarnings(false);
			} else {
				final TgtDevInfo devInfo = devInfoCopy;
				tableRow.setTag(devInfo);
			}
			// Checks for exactly 1 so that only the step from zero devices clears the warning: the
			// first row clears it, and a second row leaves it unchanged.
			if (addSdsRequest.getDevInfoCount() == 1) {
				controller.toggleNoDevicesWarning(false);
			}
			return null;
		}
	};

	/**
	 * Each listener looks up its row at event time through the field-to-row maps and edits the
	 * device at that index in the request. The maps and the request's device list must therefore
	 * share indices. Every edit ends with a warning refresh.
	 */
	private void bindDevRow(final StatefulTextField devPathField, final StatefulTextField devNameField,
	                        final ECSComboBox<StoragePool> poolComboBox) {
		devPathField.addTextChangeListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				int rowNum = devPathTextFieldToRow.get(devPathField);
				addSdsRequest.getDevInfo(rowNum).setPath(devPathField.getText());
				controller.refreshDevWarnings(false);
			}
		});
		devNameField.addTextChangeListener(new TextChangeAdapter() {
			@Override
			public void updateText(DocumentEvent e) {
				int rowNum = devNameTextFieldToRow.get(devNameField);
				addSdsRequest.getDevInfo(rowNum).setName(devNameField.getText());
				controller.refreshDevWarnings(false);
			}
		});
		poolComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The pool is written only when the box lists more than one item. Warnings are
				// refreshed either way.
				if (poolComboBox.getItemCount() > 1) {
					// The pool sits in the same row as the path, so the path field's row number
					// locates the device.
					int rowNum = devPathTextFieldToRow.get(devPathField);
					addSdsRequest.getDevInfo(rowNum).getSpKey().setId(poolComboBox.getSelectedItemGeneric() == null ?
							null : poolComboBox.getSelectedItemGeneric().getId());
				}
				controller.refreshDevWarnings(false);
			}
		});
	}

	private ECSTable createDevsTable(final Callable postRowDeleted, final Callable postRowAdded) {
		devsTable = new ECSTable<>(i18n, maxInnerWidth, 32, true,
				new String[]{getString("path"), getString("name"), getString("sp")});
		int[] columnWidths = new int[]{220, 180, -1};
		devsTable.setColumnWidths(columnWidths);
		devsTable.addHeader();
		// The table reports the removed row as the new value and its former index as the old
		// value.
		devsTable.addPropertyChangeListener("EditableTable_RowDeleted", new PropertyChangeListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				ECSTable.TableRow<TgtDevInfo> devRow = (ECSTable.TableRow<TgtDevInfo>) evt.getNewValue();
				int rowNum = (Integer) evt.getOldValue();
				TgtDevInfo devInfo = devRow.getTag();
				// Removal uses the tag set by postAddRowCallable and matches by equals, not by
				// position.
				addSdsRequest.getDevInfoList().remove(devInfo);
				devPathFields.remove(rowNum);
				devNameFields.remove(rowNum);
				// The warning is raised only when the last device is gone.
				if (addSdsRequest.getDevInfoCount() == 0) {
					controller.toggleNoDevicesWarning(true);
				}
				CommonUiConfigurator.downgradeAllTextFieldsAboveRow(rowNum, devPathTextFieldToRow, devNameTextFieldToRow);
				controller.refreshDevWarnings(true);
				// Callback failures are printed and swallowed, so a failed label or button update
				// does not undo the removal already applied to the request.
				try {
					postRowDeleted.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		devsTable.addPropertyChangeListener("EditableTable_RowAdded", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					postRowAdded.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return devsTable;
	}

	/**
	 * Every key is prefixed: getString("port") looks up "add-sds-dialog-port". The params fill
	 * placeholders, as with the device count passed for "devices".
	 */
	private String getString(String prefix, Object... params) {
		return i18n.x(String.format("add-sds-dialog-%s", prefix), params);
	}

	private Color getColor(String prefix) {
		return i18n.getColor(String.format("add-sds-dialog-%s", prefix));
	}

	private Font getFont(String prefix) {
		return i18n.getFont(String.format("add-sds-dialog-%s", prefix));
	}

	/**
	 * Unsubscribes the controller from its bus so it stops receiving events once the panel is
	 * closed.
	 */
	@Override
	public void shutdown() {
		controller.bus.unsubscribe(controller);
	}

	/**
	 * Replaces the list with a sorted copy while holding its lock. The combo box changes only when
	 * refreshFaultSets runs afterwards.
	 */
	public void loadFaultSets(Set<FaultSet> faultSetsSet) {
		synchronized (faultSets) {
			faultSets.clear();
			faultSets.addAll(CommonUiConfigurator.sort(faultSetsSet));
		}
	}

	public void loadStoragePools(Set<StoragePool> storagePoolsSet) {
		synchronized (storagePools) {
			storagePools.clear();
			storagePools.addAll(CommonUiConfigurator.sort(storagePoolsSet));
		}
	}

	/**
	 * Rebuilds the combo box on the event thread: a null entry first, then each sorted fault set.
	 * The previously selected set is reselected by id, so a reloaded object with the same id stays
	 * chosen. With no prior selection, index 0, the null entry, is selected.
	 */
	public void refreshFaultSets() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (faultSets) {
					FaultSet selectedFaultSet = faultSetComboBox.getSelectedItemGeneric();
					faultSetComboBox.removeAllItems();
					faultSetComboBox.addItemGeneric(null);
					for (FaultSet faultSet : faultSets) {
						faultSetComboBox.addItemGeneric(faultSet);
						if (selectedFaultSet == null) {
							faultSetComboBox.setSelectedIndex(0);
						} else if (faultSet.getId().equals(selectedFaultSet.getId())) {
							faultSetComboBox.setSelectedItem(faultSet);
						}
					}
				}
			}
		});
	}

	/**
	 * On the event thread, rebuilds each device row's pool box (component 2) with a null entry
	 * plus the current pools. The old choice is restored by id, and a row that had no pool is set
	 * back to null.
	 */
	public void refreshStoragePoolsInTable() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (storagePools) {
					for (int i = 0; i < devsTable.getNumOfRows(); i++) {
						final ECSTable.TableRow<TgtDevInfo> deviceRow = devsTable.getTableRow(i);
						@SuppressWarnings("unchecked")
						ECSComboBox<StoragePool> storagePoolComboBox = (ECSComboBox<StoragePool>) deviceRow.getComponent(2);
						StoragePool selectedPool = storagePoolComboBox.getSelectedItemGeneric();
						storagePoolComboBox.removeAllItems();
						storagePoolComboBox.addItemGeneric(null);
						for (StoragePool pool : storagePools) {
							storagePoolComboBox.addItemGeneric(pool);
							if (selectedPool != null) {
								if (pool.getId().equals(selectedPool.getId())) {
									storagePoolComboBox.setSelectedItem(pool);
								}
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
	 * The text is tried first as a ResultCode name so it gets that code's message; an unknown name
	 * throws IllegalArgumentException and the text is used as a message key instead. The panel
	 * height is the text height plus 10, capped at 70: a 40-pixel text gives 50, a 90-pixel one
	 * gives 70.
	 */
	public void setError(final String error) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					errorLabel.setText(i18n.x(ResultCode.valueOf(error)));
				} catch (IllegalArgumentException e) {
					errorLabel.setText(i18n.x(error));
				}
				topErrorPanel.setVisible(true);
				int height = Math.min(errorLabel.getPreferredSize().height + 10, 70);
				topErrorPanel.setMinimumSize(new Dimension(maxInnerWidth, height));
			}
		});
	}

	/**
	 * Hides the panel and empties the text at once, while setError defers its work to the event
	 * thread.
	 */
	public void clearError() {
		topErrorPanel.setVisible(false);
		errorLabel.setText(null);
	}

}
