/*
 * Builds a fixed-size filter panel with a title, two toolbar buttons whose actions come from the
 * controller, a text field that sends each edit to the controller, and three accordion sections
 * ("hierarchy", "sds", "volumes"), each holding a FilterTreePanel. The constructor hands the panel
 * to the controller before the child components exist. setTreeControllers must therefore run
 * later, to bind each tree panel to its tree controller. Only one section stays open at a time,
 * through HideOtherAccordionPartsCallable. Each section title shows a selected/total count driven
 * by its tree panel's SELECTED_COUNT events, and the bulk methods pass the same handle set to all
 * three trees.
 */
package com.emc.ecs.ui.filter;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.filter.tree.FilterTreePanel;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;

public class FilterPanel extends JPanel {
	
	public FilterPanel(final I18Ner i18n, FilterController controller) {
		this.i18n = i18n;
		this.controller = controller;
		
		// Width and height are read as strings from the i18n bundle, so a non-numeric value makes
		// Integer.valueOf throw NumberFormatException. The trailing "!" in MigLayout fixes the
		// size, e.g. a width of 250 gives "w 250!".
		int filterPanelWidth = Integer.valueOf(i18n.x("filter-panel-width"));
		int filterPanelHeight = Integer.valueOf(i18n.x("filter-panel-height"));

		setLayout( new MigLayout("ins 0, w " + filterPanelWidth + "!, h " + filterPanelHeight + "!") );

		setBackground(i18n.getColor("filter-panel-bg-color"));
		// Non-opaque so Swing does not fill the rectangle behind the rounded corners; the border
		// receives the same background color as its last argument.
		setOpaque(false);
		
		setBorder(new RoundedBorder(i18n.getColor("border-color"), 2, 8, 0, i18n.getColor("filter-panel-bg-color")));
		
		// The controller receives this panel before initComponents runs, so at that moment the
		// tree panel and title label fields are still null.
		controller.setPanel(this);
		
        initComponents();
	}

	private void initComponents() {
		// Order matters because MigLayout places components in add order. The title's "split 3"
		// cell is shared with the two toolbar buttons added next; the text field and the three
		// sections follow on later rows.
		addTitle();
		addToolbar();
		addTextFieldRow();
		addAccordion();
	}
	
	private void addTitle() {
		titleLabel = new JLabel(i18n.x("filter-panel-title"));
		titleLabel.setPreferredSize(new Dimension(140, 20));
		GuiConfigurator.configLabels(i18n, titleLabel);
		titleLabel.setFont(i18n.getFont("ecs-bold-font"));
		
		add(titleLabel, "gapbefore 6, gaptop 6, pushx, span, split 3");
	}
	
	/**
	 * Builds the keys by suffix: selected=true reads "filter-panel-title-selected" and
	 * "filter-panel-selected-fg-color", false reads "filter-panel-title" and
	 * "filter-panel-fg-color".
	 */
	protected void setFilterSelected(boolean selected) {
		titleLabel.setText(i18n.x("filter-panel-title" + (selected ? "-selected" : "")));
		titleLabel.setForeground(i18n.getColor("filter-panel" + (selected ? "-selected" : "") + "-fg-color"));
	}

	/**
	 * The three tree panel fields are only set once initComponents has run, so this works only
	 * after construction.
	 */
	public void setTreeControllers() {
		hierarchyTreePanel.initTreePanel(controller.getHierarchyTreeController());
		sdsTreePanel.initTreePanel(controller.getSdsTreeController());
		volumesTreePanel.initTreePanel(controller.getVolumesTreeController());
	}

	private void addAccordion() {
		// One map is shared by all three sections' callables, so each callable can find and
		// collapse the other two sections.
		final Map<JPanel, FilterTreePanel> titleToInnerPanels = Maps.newHashMap();
		
		final JPanel hierarchyTitlePanel = new JPanel();
		final JPanel sdsTitlePanel = new JPanel();
		final JPanel volumeTitlePanel = new JPanel();

		hierarchyTreePanel = new FilterTreePanel(i18n);
		sdsTreePanel = new FilterTreePanel(i18n);
		volumesTreePanel = new FilterTreePanel(i18n);
		
		titleToInnerPanels.put(hierarchyTitlePanel, hierarchyTreePanel);
		titleToInnerPanels.put(sdsTitlePanel, sdsTreePanel);
		titleToInnerPanels.put(volumeTitlePanel, volumesTreePanel);
		
		addHierarchyPart(hierarchyTitlePanel, titleToInnerPanels, "hierarchy");
		addHierarchyPart(sdsTitlePanel, titleToInnerPanels, "sds");
		addHierarchyPart(volumeTitlePanel, titleToInnerPanels, "volumes");
		
		// Deferred to the event queue so that the first click happens after construction finishes.
		// Clicking the hierarchy title opens that section, and its callable closes the others.
		// This relies on configAccordionTitle having put a button into the title panel.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				getButtonFromPanel(hierarchyTitlePanel).doClick();
				FilterPanel.this.revalidate();
				FilterPanel.this.repaint();
			}
		});
	}
	
	private void addTextFieldRow() {
		final JTextField textField = new JTextField();
		
		GuiConfigurator.configTextFields(i18n, 15, textField);
		// The inner empty border pads 4 pixels top and bottom, 6 on the left and 26 on the right,
		// inside the 1-pixel rounded line.
		textField.setBorder(
				BorderFactory.createCompoundBorder(
						new RoundedBorder(i18n.getColor("filter-panel-text-border-color"), 1, 4, 0),
						BorderFactory.createEmptyBorder(4, 6, 4, 26)));
		
		textField.getDocument().addDocumentListener(new TextChangeAdapter() {
			@Override
            public void updateText(DocumentEvent e) {
				// The whole current text is sent, not the changed part, so the controller always
				// sees the complete filter string.
				controller.filterTextChanged(textField.getText());
			}
		});
		
		add(textField, "gapx 4, gapy 4, wrap");
	}

	private void addToolbar() {
		JButton uncheckButton = new JButton();
		JButton showButton = new JButton();
		
		GuiConfigurator.configIconButton(i18n, uncheckButton, controller.getUncheckAction());
		GuiConfigurator.configIconButton(i18n, showButton, controller.getShowAction());
		
		// Both buttons fill the remaining cells of the title's split row, and the "wrap" on the
		// uncheck button ends that row.
		add(showButton, "gapafter 4");
		add(uncheckButton, "gapafter 9, wrap");
	}
	
	private void addHierarchyPart(JPanel titlePanel, Map<JPanel, FilterTreePanel> titleToInnerPanels, String name) {
		
		// The name is stored on the title panel and also forms the title key, e.g. "sds" reads
		// "filter-panel-sds".
		titlePanel.putClientProperty("NAME", name);
		
		FilterTreePanel treePanel = titleToInnerPanels.get(titlePanel);
		GuiConfigurator.configAccordionTitle(i18n, titlePanel, i18n.x("filter-panel-" + name), 
				treePanel, 23, "filter-panel", false, new HideOtherAccordionPartsCallable(titlePanel, titleToInnerPanels), false, true, 6);
		
		final JLabel countLabel = new JLabel();
		countLabel.setForeground(i18n.getColor("filter-panel-selected-fg-color"));
		
		// The label is rewritten on every SELECTED_COUNT change of this section's tree panel. The
		// text set just below, with 0 and 0, shows until the first event arrives.
		treePanel.addPropertyChangeListener("SELECTED_COUNT", new SelectedCountListener(countLabel));
		
		countLabel.setText(i18n.x("filter-panel-selected-text", 0, 0));
		
		titlePanel.add(countLabel, "cell 0 0");

		add(titlePanel, "wrap, growx, hmin 23");
	}
	
	public void clearTreeSelections(final Set<Handle> selectedNodes) {
		hierarchyTreePanel.clearSelections(selectedNodes);
		sdsTreePanel.clearSelections(selectedNodes);
		volumesTreePanel.clearSelections(selectedNodes);
	}
	
	public void initTrees(final boolean showSelectedOn, final Set<Handle> selectedNodes, final String textualFilter) {
		hierarchyTreePanel.resetTree(showSelectedOn, selectedNodes, textualFilter);
		sdsTreePanel.resetTree(showSelectedOn, selectedNodes, textualFilter);
		volumesTreePanel.resetTree(showSelectedOn, selectedNodes, textualFilter);
	}

	public void selectNodes(Set<Handle> selectedNodes) {
		hierarchyTreePanel.selectNodes(selectedNodes);
		sdsTreePanel.selectNodes(selectedNodes);
		volumesTreePanel.selectNodes(selectedNodes);
	}

	/**
	 * Passed to configAccordionTitle as the post-action of one section. It keeps this section's
	 * toggle from being clicked again and collapses any other section that is currently visible.
	 */
	class HideOtherAccordionPartsCallable implements Callable {
		
		private final static String PAUSE_POST_ACTION = "PAUSE_POST_ACTION";
		
		private final Map<JPanel, FilterTreePanel> titleToInnerPanels;
		private final JPanel myTitlePanel;

		
		public HideOtherAccordionPartsCallable(final JPanel myTitlePanel, final Map<JPanel, FilterTreePanel> titleToInnerPanels) {
			this.titleToInnerPanels = titleToInnerPanels;
			this.myTitlePanel = myTitlePanel;
		}

		@Override
        public Object call() throws Exception {
			// The flag is set when another section's callable clicks this button to close it. The
			// callable then returns at once instead of closing the section that is opening.
			if (Boolean.TRUE.equals(myTitlePanel.getClientProperty(PAUSE_POST_ACTION))) {
				return null;
			}
			// Disabling the open section's own action means clicking its title cannot collapse it;
			// only opening another section does.
			ToggleAction action = (ToggleAction)getButtonFromPanel(myTitlePanel).getAction();
			action.setEnabled(false);
			
			for (final JPanel panel : titleToInnerPanels.keySet()) {
				if (panel != myTitlePanel) {
					AbstractButton otherButton = getButtonFromPanel(panel);
					// Every other section is re-enabled so it can be opened again, even if it
					// stays collapsed.
					otherButton.getAction().setEnabled(true);
					if (titleToInnerPanels.get(panel).isVisible()) {
						// Pause is raised only around the programmatic click and cleared right
						// after, so a later user click on that section runs normally.
						panel.putClientProperty(PAUSE_POST_ACTION, true);
						otherButton.doClick();
						panel.putClientProperty(PAUSE_POST_ACTION, false);
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns the first AbstractButton child of the panel, or null when it has none.
	 */
	private static AbstractButton getButtonFromPanel(JPanel panel) {
		for (Component component : panel.getComponents()) {
			if (AbstractButton.class.isAssignableFrom(component.getClass())) {
				return (AbstractButton) component;
			}
		}
		return null;
	}

	private class SelectedCountListener implements PropertyChangeListener {
		private final JLabel countLabel;

		public SelectedCountListener(JLabel countLabel) {
			this.countLabel = countLabel;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The event's new value must be a FilterTreePanel.SelectedTotal. The total is shown
			// minus one, e.g. selected 2 and total 10 display as 2 and 9.
			FilterTreePanel.SelectedTotal selectedTotal = (FilterTreePanel.SelectedTotal)evt.getNewValue();
			
			countLabel.setText(i18n.x("filter-panel-selected-text", selectedTotal.getSelected(), selectedTotal.getTotal()-1));
			
		}
	}
	
	private final I18Ner i18n;
	private final FilterController controller;

	/**
	 * Assigned in addAccordion, and null until initComponents has run.
	 */
	private FilterTreePanel hierarchyTreePanel;
	private FilterTreePanel sdsTreePanel;
	private FilterTreePanel volumesTreePanel;

	private JLabel titleLabel;
	
}
