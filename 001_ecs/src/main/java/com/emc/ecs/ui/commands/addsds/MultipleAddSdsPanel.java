/*
 * Builds a dialog for adding several SDS entries to one protection domain. It has a left list of
 * clickable rows, each with a state icon and a name, and a right container that stacks one
 * AddSdsPanel per entry with only the chosen one visible. A stateful footer holds submit, cancel
 * and a three-number progress bar. The MultipleAddSdsController creates each entry's
 * AddSdsController and then calls addSdsToList, and it later reports submission progress through
 * setAllSdsProgress, setSdsSuccess and enableRetry. The index-based calls expect stateIcons,
 * sdsButtonPanels and the container's children to keep the same order.
 */
package com.emc.ecs.ui.commands.addsds;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.net.gen.AddTgtRequest;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TriNumProgBar;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.components.StateIcon;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class MultipleAddSdsPanel extends DialogPanel {
	private final MultipleAddSdsController controller;
	private final IDataModel model;
	private final JButton newButton = new JButton();
	private final JButton duplicateButton = new JButton();
	private final JButton removeButton = new JButton();
	private final JButton submitButton = new JButton();
	private final JButton cancelButton = new JButton();
	private final JButton noButton = new JButton();
	private JScrollPane sdsListScrollPane;
	private JPanel listPanelForScrollPane;
	/**
	 * Holds the new, duplicate and remove buttons on its first row and the scroll pane of entry
	 * rows below them.
	 */
	private JPanel listPanel = new JPanel(new MigLayout("ins 0", "", "[]0![]0![]0!"));
	private final JLabel totalLabel = new JLabel();
	private final ArrayList<StateIcon> stateIcons = Lists.newArrayList();
	/**
	 * This map and the next one link each state icon and its entry's controller in both
	 * directions, so a progress pass can go from icon to controller and a warning can go from
	 * controller to icon.
	 */
	private final HashMap<StateIcon, AddSdsController> stateIconTocontrollerMap = Maps.newHashMap();
	private final HashMap<AddSdsController, StateIcon> controllerToStateIconMap = Maps.newHashMap();
	/**
	 * Maps each list row to the detail panel it shows when clicked.
	 */
	private final HashMap<JPanel, AddSdsPanel> sdsButtonToPanelMap = Maps.newHashMap();
	private final JPanel singleSdsContainer = new JPanel();
	private TriNumProgBar triNumProgBar;
	/**
	 * Tracks the row that is currently chosen, so that clickOnSdsButton can unmark it and hide its
	 * panel when another row is chosen.
	 */
	private JPanel lastButtonClicked;
	private ArrayList<JPanel> sdsButtonPanels = Lists.newArrayList();
	private Handle domainHandle;
	private JCheckBox performThisOpCheckbox;
	private JPasswordField passField;
	private JLabel passLabel;
	private JPanel footerPanel;
	private boolean isForceCleanOn;

	/**
	 * Splits the layout into a list column and a detail column, whose widths come from the
	 * resource strings. The controller is given this panel before initPanel reads its actions. The
	 * first entry is then requested on a later event-queue turn.
	 */
	@Inject
	public MultipleAddSdsPanel(I18Ner i18n, MultipleAddSdsController controller, IDataModel model) {
		super(i18n, i18n.x("add-sds-dialog-title"), Integer.valueOf(i18n.x("add-sds-dialog-width")), Integer.valueOf(i18n.x("add-sds-dialog-height")));
		setLayout(new MigLayout("ins 0", "[" + getString("list-width") + "]0![" + getString("single-width") + "]", "0![]0![]0!"));
		this.controller = controller;
		this.model = model;
		controller.setPanel(this);
		initPanel();
		createFirstAddSdsPanel();
		// Each detail panel is enabled only when the new value is Boolean.FALSE; a value of true
		// or null disables all of them.
		addPropertyChangeListener("GLASS_PANE_IS_SHOWN", new PropertyChangeListener() {
			

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				for (Component addSdsPanelComp : singleSdsContainer.getComponents()) {
					AddSdsPanel singlePanel = (AddSdsPanel) addSdsPanelComp;
					singlePanel.toggleEnabled(Boolean.FALSE.equals(evt.getNewValue()));
				}
			}
		});
	}
	
	/**
	 * Must run before setTitleCustomizer, which reads domainHandle to look up the domain.
	 */
	public void setDomain(Handle domainHandle) {
		controller.setDomain(domainHandle);
		this.domainHandle = domainHandle;
	}

	private void initPanel() {
		((RoundedBorder) getBorder()).setColor(getColor("list-bg"));
		setBackground(getColor("bg"));

		triNumProgBar = new TriNumProgBar(i18n);
		
		performThisOpCheckbox = new JCheckBox();
		passField = new JPasswordField(8);
		passLabel = new JLabel();
		
		addSdsList();
		addSingleSdsPanelContainer();
		footerPanel = CommonUiConfigurator.addStatefulFooter(i18n, totalLabel, i18n.x("total-sds", 0), triNumProgBar, this, submitButton, cancelButton, controller.getSubmitAction(), controller.getExitAction(), false, null, CommonUiConfigurator.DangerousCommandLevel.Level0, "add-sds-dialog");
	}

	/**
	 * Queuing the click lets the constructor finish first, and the first entry then goes through
	 * the same new action as a user click.
	 */
	private void createFirstAddSdsPanel() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				newButton.doClick();
			}
		});
	}

	private void addSdsList() {
		listPanel.setBackground(getColor("list-bg"));
		addDuplicateAndAddButtons();
		listPanelForScrollPane = addSdsListScrollPane(listPanel);
		add(listPanel, "w " + getString("list-width") + "!, grow, pushx");
	}

	/**
	 * The scroll pane's size is fixed at the list width and the dialog height less 42 pixels; with
	 * list-width 200 and height 400 it is pinned at 200x358. The horizontal bar is disabled so
	 * that long names cannot widen the list.
	 */
	private JPanel addSdsListScrollPane(JPanel listPanel) {
		JPanel listPanelForScrollPane = new JPanel(new MigLayout("ins 0, gapy 0"));
		listPanelForScrollPane.setBackground(getColor("list-bg"));
		listPanelForScrollPane.setBorder(BorderFactory.createEmptyBorder());
		sdsListScrollPane = new JScrollPane(listPanelForScrollPane);
		sdsListScrollPane.setMinimumSize(new Dimension(width().intValue(), height().intValue() - 42));
		sdsListScrollPane.setMaximumSize(new Dimension(width().intValue(), height().intValue() - 42));
		GuiConfigurator.configScrollPane(sdsListScrollPane, getColor("list-bg"));
		sdsListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		listPanel.add(sdsListScrollPane, "span, wrap");
		return listPanelForScrollPane;
	}

	private void addDuplicateAndAddButtons() {
		GuiConfigurator.configIconButton(i18n, newButton, controller.getNewAction());
		GuiConfigurator.configIconButton(i18n, duplicateButton, controller.getDuplicateAction());
		GuiConfigurator.configIconButton(i18n, removeButton, controller.getRemoveAction());
		// The 40x10 minimum sizes keep the three icon buttons from shrinking below a clickable
		// width.
		newButton.setMinimumSize(new Dimension(40, 10));
		duplicateButton.setMinimumSize(new Dimension(40, 10));
		removeButton.setMinimumSize(new Dimension(40, 10));
		listPanel.add(newButton, "gapbefore 5, gaptop 5, gapbottom 6");
		listPanel.add(duplicateButton);
		listPanel.add(removeButton, "wrap");
	}
	
	/**
	 * Adds a horizontal rule that spans the row, has no side gaps and is 1 pixel high.
	 */
	private JSeparator addSeparator(JPanel listPanel) {
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setForeground(getColor("separator"));
		listPanel.add(separator, "gapx 0, span, gapbottom 0, wrap, growx, h 1");
		return separator;
	}

	@Override
	public void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer) {
		super.setTitleCustomizer(titleCustomizer);
		// Looks up the domain in the data model by the handle's id and puts its virtual name into
		// the title.
		ProtectionDomain domain = model.getObject(ProtectionDomain.class, domainHandle.getId());
		titleCustomizer.setTitle(getString("title-with-domain", NameHelper.getPdName(domain, NameHelper.NameProperty.Virtual)));
		
	}

	@Override
	public void exit() {
		controller.getExitAction().actionPerformed(null);
	}

	/**
	 * Wires a new entry whose controller is the one the controller reports as last created. That
	 * call is made several times, so it must keep returning the same controller throughout this
	 * method.
	 */
	private void addSds() {
		StateIcon stateIcon = new StateIcon(i18n, false);
		stateIcons.add(stateIcon);
		controllerToStateIconMap.put(controller.getLastCreatedController(), stateIcon);
		stateIconTocontrollerMap.put(stateIcon, controller.getLastCreatedController());
		
		final AddSdsPanel addSdsPanel = new AddSdsPanel(i18n, controller.getLastCreatedController());
		// Only the first panel starts visible; later panels stay hidden until their row is chosen.
		if (singleSdsContainer.getComponentCount() > 0) {
			addSdsPanel.setVisible(false);
		}
		// The count is taken before the add, so it equals the new panel's index in the container.
		int panelIndex = singleSdsContainer.getComponentCount();
		// Hidemode 3 makes hidden panels take no space, so the visible panel fills the container.
		singleSdsContainer.add(addSdsPanel, "wrap, hidemode 3");

		final JPanel sdsButtonPanel = new JPanel(new MigLayout("", "[][]15!"));
		sdsButtonPanel.setBackground(i18n.getColor("sds-list-button-idle-bgColor"));
		sdsButtonToPanelMap.put(sdsButtonPanel, addSdsPanel);
		final JLabel sdsButtonText = new JLabel();
		sdsButtonText.setFont(getFont("sds-button-font"));
		sdsButtonText.setForeground(i18n.getColor("sds-list-button-idle-fgColor"));
		sdsButtonText.setMaximumSize(new Dimension(width() - 40, 15));
		sdsButtonText.setMinimumSize(new Dimension(width() - 40, 15));
		
		sdsButtonPanel.add(stateIcon);
		sdsButtonPanel.add(sdsButtonText);
		sdsButtonPanels.add(sdsButtonPanel);
		
		// When the entry's name changes, the row label follows it, and an empty name shows the
		// unnamed text.
		addSdsPanel.addPropertyChangeListener("AddSdsPanel_SdsNameChanged", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String newName = (String) evt.getNewValue();
				sdsButtonText.setText((newName.length() == 0 ? getString("unnamed") : newName));
			}
		});
		
		// Reads the initial name back from the panel just added, so that a duplicated entry shows
		// its copied name at once; a null or empty name falls back to the unnamed text.
		AddTgtRequest newControllerRequest = ((AddSdsPanel)singleSdsContainer.getComponent(panelIndex)).getController().addSdsRequest;
		String newName = newControllerRequest.getName() != null && newControllerRequest.getName().length() != 0 ?
				newControllerRequest.getName() : getString("unnamed");
		sdsButtonText.setText(newName);
		
		sdsButtonPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				clickOnSdsButton(sdsButtonPanel);
			}
		});
		
		// Setting the "chosen" client property fires this listener, which recolours the row
		// whenever it is selected or deselected.
		sdsButtonPanel.addPropertyChangeListener("chosen", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				setButtonPanelBackground(sdsButtonPanel, false);
			}
		});
		
		sdsButtonPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
				setButtonPanelBackground(sdsButtonPanel, false);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				setButtonPanelBackground(sdsButtonPanel, false);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				setButtonPanelBackground(sdsButtonPanel, true);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				setButtonPanelBackground(sdsButtonPanel, false);
			}
		});
		
		sdsButtonPanel.setMinimumSize(new Dimension(width(), 30));
		listPanelForScrollPane.add(sdsButtonPanel, "span, wrap, gapy 0");
		// The very first row is chosen automatically, so a detail panel is always selected.
		if (sdsButtonPanels.size() == 1) {
			clickOnSdsButton(sdsButtonPanel);
		}

		// Remove is enabled only with two or more entries, so at least one always remains;
		// removeSds depends on this.
		removeButton.setEnabled(sdsButtonPanels.size() > 1);
	}

	/**
	 * Builds a colour key from three states. Pressed takes precedence over hover; for example, a
	 * chosen row under the pointer that is not pressed resolves to
	 * "sds-list-button-chosen-rollover-bgColor". The pointer counts as over the row when it is
	 * over the row or over one of its children.
	 */
	private Color setButtonPanelBackground(JPanel sdsButtonPanel, boolean clicked) {
		boolean isChosen = Boolean.TRUE.equals(sdsButtonPanel.getClientProperty("chosen"));
		boolean mouseOver = sdsButtonPanel.getMousePosition(true) != null;
		String colorKey = "sds-list-button-";
		colorKey += (isChosen ? "chosen-" : "");

		if (clicked) {
			colorKey += "pressed-";
		} else {
			if (mouseOver) {
				colorKey += "rollover-";
			} else {
				colorKey += "idle-";
			}
		}
		colorKey += "bgColor";
		Color color = i18n.getColor(colorKey);
		sdsButtonPanel.setBackground(color);
		return color;
	}
	
	/**
	 * Unmarks and hides the previously chosen row's panel, then marks and shows the new one. The
	 * controller's last chosen entry is updated, which the duplicate and remove actions can then
	 * act on. Clicking the row that is already chosen only re-applies its state.
	 */
	private void clickOnSdsButton(JPanel sdsButtonPanel) {
		if (lastButtonClicked != null && lastButtonClicked != sdsButtonPanel) {
			lastButtonClicked.putClientProperty("chosen", false);
			sdsButtonToPanelMap.get(lastButtonClicked).setVisible(false);
		}
		
		sdsButtonPanel.putClientProperty("chosen", true);
		AddSdsPanel singlePanel = sdsButtonToPanelMap.get(sdsButtonPanel);
		singlePanel.setVisible(true);
		lastButtonClicked = sdsButtonPanel;
		controller.setLastChosenController(singlePanel.getController());
	}

	/**
	 * Failures are printed rather than thrown; for example, a controller with no state icon raises
	 * a NullPointerException here that is caught.
	 */
	protected void toggleSdsWarning(AddSdsController controller, boolean show, WarningUtil.WarningCause warning) {
		try {
			controllerToStateIconMap.get(controller).toggleWarning(warning, show);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the list width from resources, so a key that is not an integer throws
	 * NumberFormatException.
	 */
	private Integer width() {
		return Integer.valueOf(getString("list-width"));
	}

	private Integer height() {
		return Integer.valueOf(getString("height"));
	}

	private void addSingleSdsPanelContainer() {
		singleSdsContainer.setLayout(new MigLayout("ins 0", "0![]0!"));
		singleSdsContainer.setOpaque(false);
		add(singleSdsContainer, "growx, wrap, h " + getString("height") + "!");
	}

	@Override
	public void shutdown() {
		controller.shutdown();
	}

	/**
	 * Prefixes every key with "add-sds-dialog-", so getString("unnamed") looks up
	 * "add-sds-dialog-unnamed".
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
	 * Runs on the event thread because the controller can call this from elsewhere; the total
	 * shown comes from the controller's count after the entry is added.
	 */
	public void addSdsToList() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				addSds(); 
				totalLabel.setText(getString("total-sds", controller.getSdsCount()));
				revalidate();
				repaint();
			}
		});
	}

	/**
	 * The client property records the intended state apart from the button's current enabled flag,
	 * so other code can restore it.
	 */
	public void toggleOkEnabled(final boolean okEnabled) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				submitButton.setEnabled(okEnabled);
				submitButton.putClientProperty("SHOULD_SUBMIT_BE_ENABLED", okEnabled);
			}
		});
	}
	
	/**
	 * Hides submit and relabels cancel as close whatever the enabled value is. Remove here needs
	 * only one row in the list, unlike the more-than-one rule used elsewhere.
	 */
	public void toggleEnabled(boolean enabled) {
		newButton.setEnabled(enabled);
		duplicateButton.setEnabled(enabled);
		removeButton.setEnabled(enabled && listPanelForScrollPane.getComponentCount() > 0);
		submitButton.setVisible(false);
		cancelButton.setText(i18n.x("close"));
	}

	/**
	 * sdsNum is the entry's position in list order, which matches stateIcons; each call also moves
	 * one item on the progress bar to done or failed.
	 */
	public void setSdsSuccess(final int sdsNum, final boolean success) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				stateIcons.get(sdsNum).setFinished(success);
				triNumProgBar.finishOne(success);
			}
		});
	}

	/**
	 * Entries that already succeeded are skipped, and every other entry has its error cleared and
	 * its icon set to in progress. For example, with three entries of which one succeeded earlier,
	 * the bar restarts with 0 failed and 2 in progress.
	 */
	public void setAllSdsProgress() {
		int i = 0;
		for (StateIcon stateIcon : stateIcons) {
			AddSdsController controller = stateIconTocontrollerMap.get(stateIcon);
			if (controller.isFinishedSuccessful()) {
				continue;
			}
			i++;
			controller.clearError();
			stateIcon.setProgress();
		}
		triNumProgBar.setVisible(true);
		triNumProgBar.setFailed(0);
		triNumProgBar.setInProg(i);
	}

	/**
	 * Picks the row to choose after removal: the second row if the first is chosen, otherwise the
	 * first. This needs at least two rows, and the remove button guarantees that. The same index
	 * is then dropped from the container, the row list and the icon list to keep them aligned.
	 */
	public void removeSds(final int index) {
		JPanel otherSdsButton;
		if (sdsButtonPanels.get(0) == lastButtonClicked) {
			otherSdsButton = sdsButtonPanels.get(1);
		} else {
			otherSdsButton = sdsButtonPanels.get(0);
		}
		
		singleSdsContainer.remove(index);
		listPanelForScrollPane.remove(sdsButtonPanels.remove(index));
		stateIcons.remove(index);
		clickOnSdsButton(otherSdsButton);
		lastButtonClicked = otherSdsButton;
		removeButton.setEnabled(sdsButtonPanels.size() > 1);
		totalLabel.setText(getString("total-sds", controller.getSdsCount()));
		revalidate();
		repaint();
	}

	/**
	 * Turning force-clean on binds submit at danger Level3, and turning it off returns to Level0.
	 */
	public void setForceCleanOn(boolean isForceCleanOn) {
		this.isForceCleanOn = isForceCleanOn;
		CommonUiConfigurator.bindDangerousCommand(controller.getSubmitAction(), submitButton, cancelButton, isForceCleanOn ? CommonUiConfigurator.DangerousCommandLevel.Level3 : CommonUiConfigurator.DangerousCommandLevel.Level0, i18n, this, "add-sds-dialog");
}

	/**
	 * Undoes the hiding that toggleEnabled applies to submit and relabels the button as retry for
	 * another pass.
	 */
	public void enableRetry() {
		submitButton.setVisible(true);
		submitButton.setEnabled(true);
		submitButton.setText(i18n.x("retry"));
	}
}
