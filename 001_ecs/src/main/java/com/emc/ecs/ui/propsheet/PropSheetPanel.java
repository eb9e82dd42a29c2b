/*
 * Builds and refreshes a Swing property sheet whose sections depend on the kind of object shown.
 * Each setup*Layout call clears the panel, rebuilds the docked title and a scrolling column of
 * accordion sections, and registers every value widget in string-keyed maps. Field keys follow a
 * fixed pattern: a property name, plus -label and -aging-icon variants. Aging is signalled by
 * firing an "AGED" property change on a widget, and listeners attached here toggle a small aging
 * icon beside it. updateHealthBar redraws a health bar as MigLayout columns sized in percent, with
 * the four values first adjusted to sum to 100.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.ui.components.DegradedFailedBar;
import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.components.IndifferentTextField;
import com.emc.ecs.ui.components.donut.PropSheetDashboardDonut;
import com.emc.ecs.ui.components.donut.PropSheetDonut;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Sheet dialog panel that is rebuilt for each object type. Widgets are found later only through
 * the maps below, under keys built from property names, so a wrong key in a create call leaves
 * that widget unreachable under the key expected for it.
 */
@SuppressWarnings("serial")
public class PropSheetPanel extends DialogPanel implements ECSPanel {
	protected final PropSheetController controller;
	/**
	 * Text fields created with addToSimpleLabel set, keyed by property name. This is a subset of
	 * the fields also held in components.
	 */
	protected final HashMap<String, JTextField> simpleLabelComponents;
	/**
	 * Every addressable widget, keyed by string. For a field, propName maps to the text field,
	 * propName-label to its label and propName-aging-icon to its icon. Tables, donuts, health bars
	 * and sub-panels use their own keys. The map is cleared and refilled on each layout setup, so
	 * references taken before a setup point at widgets that are no longer shown.
	 */
	protected final HashMap<String, JComponent> components;
	/**
	 * Labels, fields, tables and panels flagged as advanced, kept as an unkeyed list in creation
	 * order.
	 */
	protected final List<JComponent> advancedComponents;
	/**
	 * Width in pixels given to fixed-size text fields through both setSize and the minimum size.
	 */
	protected static final int textFieldSize = 180;
	private static final int TABLE_WIDTH = 260;

	/**
	 * Sheet size used for the dialog and its preferred size. Scroll panes subtract a delta from
	 * the width, e.g. 299 - 33 = 266 for the alerts scroller.
	 */
	public static final Dimension dimension = new Dimension(299, 551);
	/**
	 * Read only inside setupLayout, where it decides whether the title panel is visible, so a
	 * change takes effect at the next layout setup.
	 */
	private boolean docked = false;
	private JPanel accordionsPanel;
	/**
	 * Height of table body rows and of the health bar. It is also the header height passed to
	 * ECSTable when the header is single-line.
	 */
	private static final int TABLE_ROW_HEIGHT = 20;
	private static final String TABLE_INSETS = "3 9 0 0";
	private static final int TABLE_GAP_FROM_EDGES = 6;

	public HashMap<String, JPanel> getAccordionPanels() {
		return accordionPanels;
	}

	/**
	 * Accordion wrappers keyed by section label, such as essentials or cache. Each setup replaces
	 * entries by label, but clearComponents never removes them, so labels from an earlier sheet
	 * type stay in the map.
	 */
	private final HashMap<String, JPanel> accordionPanels;

	@Inject
	public PropSheetPanel(final I18Ner i18n, final PropSheetController controller) {
		super(i18n, "", dimension.width, dimension.height);
		setPreferredSize(new Dimension(dimension.width, dimension.height));
		simpleLabelComponents = new HashMap<String, JTextField>();
		components = new HashMap<String, JComponent>();
		advancedComponents = new ArrayList<JComponent>();
		this.controller = controller;
		setBackground(i18n.getColor("sheet-bg"));
		accordionPanels = new HashMap<String, JPanel>();
		// Runs last, after all maps exist, so the controller receives a panel whose collections
		// are already built.
		controller.setPanel(this);
	}

	public HashMap<String, JTextField> getSimpleLabelComponents() {
		return simpleLabelComponents;
	}

	@SuppressWarnings("unused")
	private void createFixedSimpleField(JPanel panel, String labelName, String propName) {
		createField(panel, labelName, propName, true, true, 0, false);
	}

	@SuppressWarnings("unused")
	private void createSimpleField(JPanel panel, String labelName, String propName) {
		createField(panel, labelName, propName, true, false, 0, false);
	}

	private void createSimpleField(JPanel panel, String labelName, String propName, int leftIndentation) {
		createField(panel, labelName, propName, true, false, leftIndentation, false);
	}

	@SuppressWarnings("unused")
	private void createFixedField(JPanel panel, String labelName, String propName) {
		createField(panel, labelName, propName, false, true, 0, false);
	}

	private void createField(JPanel panel, String labelName) {
		// The label name also serves as the property key.
		createField(panel, labelName, labelName, false, false, 0, false);
	}

	private void createField(JPanel panel, String labelName, String propName) {
		createField(panel, labelName, propName, false, false, 0, false);
	}

	private void createField(JPanel panel, String labelName, String propName, boolean advanced) {
		createField(panel, labelName, propName, false, false, 0, advanced);
	}

	private void createField(JPanel panel, String labelName, String propName, int leftIndentation) {
		createField(panel, labelName, propName, false, false, leftIndentation, false);
	}

	@SuppressWarnings("unused")
	private void createSingleCellField(JPanel panel, String labelName, String propName) {
		// Nests the pair in its own two-column cell that spans the whole row, so label and value
		// sit together, left-aligned, rather than in the outer panel's columns.
		JPanel cell = new JPanel(new MigLayout("insets 0", "[][]", "[]"));
		createField(cell, labelName, propName, false, false, 0, false);
		cell.setOpaque(false);
		panel.add(cell, "l, wrap, span, grow");
	}

	/**
	 * Adds a label/value pair. The label text comes from the i18n key sheet-label-<labelName>. The
	 * value is a read-only, borderless, transparent field that starts as a single space, with an
	 * aging icon overlaid on it. Widgets are registered under propName, so a repeated propName
	 * overwrites the earlier entries; the earlier widgets stay in the panel but can no longer be
	 * reached by key.
	 */
	private void createField(JPanel panel, String labelName, String propName, boolean addToSimpleLabel, boolean fixedSize,
			int leftIndentation, boolean advanced) {
		JLabel label = new JLabel(i18n.x("sheet-label-" + labelName));
		label.setBackground(i18n.getColor("sheet-bg"));
		label.setForeground(i18n.getColor("sheet-text-color"));
		// gapbefore N! is a hard left gap, e.g. 12 px for indented sub-fields. hidemode 3 frees
		// the label's space when it is hidden.
		panel.add(label, "l, gapbefore " + leftIndentation + "!, top, hidemode 3");

		final IndifferentTextField textField = new IndifferentTextField(" ");
		// Setting both size and minimum size stops the layout from shrinking the field below 180
		// px.
		if (fixedSize) {
			textField.setSize(textFieldSize, textField.getHeight());
			textField.setMinimumSize(new Dimension(textFieldSize, textField.getHeight()));
		}

		textField.setForeground(i18n.getColor("sheet-text-color"));
		textField.setOpaque(false);
		textField.setEditable(false);
		textField.setBorder(null);
		final JLabel agedIcon1 = new JLabel(i18n.getIcon("aging-icon"));
		// Add aging property
		textField.addPropertyChangeListener("AGED", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				// The icon shows only when the field has text, is visible, and the event's new
				// value is Boolean.TRUE. Any other value, including null, hides it.
				agedIcon1.setVisible(!textField.getText().isEmpty()
						&& textField.isVisible()
						&& Boolean.TRUE.equals(evt.getNewValue()));
			}
		});

		agedIcon1.setVisible(false);
		// The id appears in the pos expression below, where a hyphen would read as subtraction, so
		// hyphens become colons; e.g. cache-size becomes cache:size.
		String fieldId = labelName.replace("-", ":");
		panel.add(textField, "r, wrap, grow, span, hidemode 3, id " + fieldId);
		// Absolute position 4 px left of the field's x, at its y, with n n for no end coordinates.
		// The icon therefore takes no cell in the flow layout.
		panel.add(agedIcon1, "pos (" + fieldId + ".x - 4) (" + fieldId + ".y) n n");

		if (addToSimpleLabel) {
			simpleLabelComponents.put(propName, textField);
		}
		components.put(propName + "-aging-icon", agedIcon1);
		components.put(propName + "-label", label);
		components.put(propName, textField);
		if (advanced) {
			// Only the label and the field join advancedComponents; the aging icon does not.
			advancedComponents.add(label);
			advancedComponents.add(textField);
		}
	}

	/**
	 * Like createField, but the value is an empty transparent JPanel stored under propName, with
	 * no aging icon and no fixed-size option. Content such as an IP list can be added to that
	 * panel.
	 */
	private void createMultilineField(JPanel panel, String labelName, String propName) {
		JLabel label = new JLabel(i18n.x("sheet-label-" + labelName));
		label.setBackground(i18n.getColor("sheet-bg"));
		label.setForeground(i18n.getColor("sheet-text-color"));
		panel.add(label, "l, top, hidemode 3");

		final JPanel listPanel = new JPanel();
		listPanel.setOpaque(false);
		panel.add(listPanel, "r, wrap, grow, span, hidemode 3");

		components.put(propName + "-label", label);
		components.put(propName, listPanel);
	}

	/**
	 * Dashboard donut plus a three-column legend. Protected, degraded and failed fill the first
	 * row, and unused, spare and decreased fill the second. unavail-unused spans a third row of
	 * its own.
	 */
	private void createDashboardBagel(JPanel panel) {
		createBagel(panel, new PropSheetDashboardDonut(i18n, panel), "dashboard-bagel");

		// Legend
		JPanel legend = new JPanel(new MigLayout("insets 0", "[][][]", "[][]"));
		legend.setBackground(i18n.getColor("sheet-bg"));
		addLabelToDashboardLegend(legend, "protected");
		addLabelToDashboardLegend(legend, "degraded");
		addLabelToDashboardLegend(legend, "failed", true);
		addLabelToDashboardLegend(legend, "unused");
		addLabelToDashboardLegend(legend, "spare");
		addLabelToDashboardLegend(legend, "decreased", true);
		addLabelToDashboardLegend(legend, "unavail-unused", false, true);
		panel.add(legend, "spanx 2, wrap");
	}

	/**
	 * Capacity donut registered as capacity-bagel-<section>. With showSpare the legend reads
	 * thick, thin, snapshot, then spare, decreased, unused across two rows of three. Without it,
	 * the first row is still thick, thin, snapshot, because snapshot wraps explicitly, and the
	 * second row holds decreased and unused.
	 */
	private void createCapacityBagel(JPanel panel, String section, boolean showSpare) {
		PropSheetDonut donut = new PropSheetDonut(i18n, panel);
		createBagel(panel, donut, "capacity-bagel-" + section);

		// Legend
		JPanel legend = new JPanel(new MigLayout("insets 0", "[][]" + (showSpare ? "[]" : ""), "[][]"));
		legend.setBackground(i18n.getColor("sheet-bg"));
		addLabelToCapacityLegend(legend, "thick");
		addLabelToCapacityLegend(legend, "thin");
		addLabelToCapacityLegend(legend, "snapshot", true);
		if (showSpare) {
			addLabelToCapacityLegend(legend, "spare");
		}
		addLabelToCapacityLegend(legend, "decreased");
		addLabelToCapacityLegend(legend, "unused");
		panel.add(legend, "spanx 2, wrap");
	}

	/**
	 * Adds a title spanning two columns, then the donut at 80x80, spanning two rows, under the
	 * MigLayout id donut. The aging icon is placed 12 px right of and 8 px below the donut's
	 * origin, which is why the donut needs that id. Both donut kinds use the same title key,
	 * sheet-label-capacity-bagel.
	 */
	private void createBagel(JPanel panel, JPanel donut, String compName) {
		JLabel label = new JLabel(i18n.x("sheet-label-capacity-bagel"));
		label.setBackground(i18n.getColor("sheet-bg"));
		label.setForeground(i18n.getColor("sheet-text-color"));
		panel.add(label, "l, top, spanx 2");
		donut.setBackground(i18n.getColor("sheet-bg"));
		donut.setPreferredSize(new Dimension(80, 80));
		final JLabel agedIcon = new JLabel(i18n.getIcon("aging-icon"));
		// Add aging property
		panel.add(agedIcon, "pos (12 + donut.x) (8 + donut.y) n n");
		agedIcon.setVisible(false);
		donut.addPropertyChangeListener("AGED", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				agedIcon.setVisible(Boolean.TRUE.equals(evt.getNewValue()));
			}
		});

		panel.add(donut, "wrap, spany 2, id donut");
		components.put(compName, donut);
	}

	private void addLabelToCapacityLegend(JPanel legend, String labelName) {
		addLabelToLegend(legend, labelName, "capacity", false, false);
	}

	private void addLabelToCapacityLegend(JPanel legend, String labelName, boolean wrap) {
		addLabelToLegend(legend, labelName, "capacity", wrap, false);
	}

	private void addLabelToDashboardLegend(JPanel legend, String labelName) {
		addLabelToLegend(legend, labelName, "dashboard", false, false);
	}

	private void addLabelToDashboardLegend(JPanel legend, String labelName, boolean wrap) {
		addLabelToLegend(legend, labelName, "dashboard", wrap, false);
	}

	private void addLabelToDashboardLegend(JPanel legend, String labelName, boolean wrap, boolean span) {
		addLabelToLegend(legend, labelName, "dashboard", wrap, span);
	}

	/**
	 * Legend entry built from the i18n keys sheet-<type>-<name> for the text, the same key plus
	 * -icon for the icon, and sheet-<type>-legend-font for the font; e.g. sheet-health-failed and
	 * sheet-health-failed-icon.
	 */
	private void addLabelToLegend(JPanel legend, String labelName, String legendType, boolean wrap, boolean span) {
		JLabel label = new JLabel(i18n.x("sheet-" + legendType + "-" + labelName));
		label.setIcon(i18n.getIcon("sheet-" + legendType + "-" + labelName + "-icon"));
		label.setBackground(i18n.getColor("sheet-bg"));
		label.setForeground(i18n.getColor("sheet-text-color"));
		label.setFont(i18n.getFont("sheet-" + legendType + "-" + "legend-font"));
		label.setIconTextGap(0);
		StringBuilder layout = new StringBuilder();
		// wrap ends the legend row after this label, and span lets the label take the rest of its
		// row. With neither flag the constraint string is empty, and the label takes the next
		// cell.
		if (wrap && span) {
			layout.append("wrap, span");
		} else if (wrap) {
			layout.append("wrap");
		} else if (span) {
			layout.append("span");
		}

		legend.add(label, layout.toString());
	}

	/**
	 * Builds the header label, an empty 250 x 20 bar and a legend for one section. They are
	 * registered as health-label-, health-bar- and health-bar-legend-<section>. The bar holds only
	 * a hidden aging icon until updateHealthBar fills it with segments.
	 */
	private void createHealthBar(JPanel panel, String section) {
		// Bar and header
		final JLabel label = new JLabel(i18n.x("sheet-label-health"));
		label.setBackground(i18n.getColor("sheet-bg"));
		label.setForeground(i18n.getColor("sheet-text-color"));
		panel.add(label, "l, wrap, hidemode 3");
		JPanel bar = new JPanel(new MigLayout("ins 0"));
		bar.setBackground(i18n.getColor("sheet-bg"));
		bar.setPreferredSize(new Dimension(250, TABLE_ROW_HEIGHT));
		bar.setMaximumSize(new Dimension(250, TABLE_ROW_HEIGHT));
		bar.setSize(new Dimension(250, TABLE_ROW_HEIGHT));
		// Aging property
		final JLabel agingLabel = new JLabel(i18n.getIcon("aging-icon"));
		bar.add(agingLabel, "pos 0 0 n n");
		// Z-order 0 makes the icon the topmost child, so it is painted over anything added to the
		// bar.
		bar.setComponentZOrder(agingLabel, 0);
		agingLabel.setVisible(false);
		panel.add(bar, "wrap, span, hidemode 3");

		// Legend
		JPanel legend = new JPanel(new MigLayout("insets 0", "[][][][]", "[]"));
		legend.setBackground(i18n.getColor("sheet-bg"));
		addLabelToHealthLegend(legend, "protected");
		// The general section splits degraded into healthy and failed entries; every other section
		// shows a single deg entry.
		if (section == "general") {
			addLabelToHealthLegend(legend, "deg-healthy");
			addLabelToHealthLegend(legend, "deg-failed");
		} else {
			addLabelToHealthLegend(legend, "deg");
		}
		addLabelToHealthLegend(legend, "failed");
		panel.add(legend, "wrap, span, hidemode 3");

		// Header and legend start hidden, and with hidemode 3 they take no space until shown. The
		// bar itself stays visible.
		label.setVisible(false);
		legend.setVisible(false);

		// The last-drawn values are shared by all health bars, so building a bar resets them to
		// zero. The next updateHealthBar call then redraws unless all four inputs are zero.
		oldDegFailedPer = 0;
		oldDegHealthPer = 0;
		oldProtectPer = 0;
		oldFailedPer = 0;

		components.put("health-bar-" + section, bar);
		components.put("health-label-" + section, label);
		components.put("health-bar-legend-" + section, legend);
	}

	private void addLabelToHealthLegend(JPanel legend, String labelName) {
		addLabelToLegend(legend, labelName, "health", false, false);
	}

	/**
	 * Percentages last drawn by updateHealthBar, after merging and adjustment. One set serves
	 * every health bar of this panel.
	 */
	private long oldProtectPer = 0;
	private long oldDegHealthPer = 0;
	private long oldDegFailedPer = 0;
	private long oldFailedPer = 0;

	/**
	 * Redraws bar as up to four coloured segments whose widths are percentages of the bar. A call
	 * whose four inputs all equal the last drawn values does nothing. Otherwise it optionally
	 * merges degraded-failed into degraded-healthy, adjusts the sum toward 100, stores the result,
	 * and rebuilds the bar's children, layout and AGED listener. The bar's layout manager is
	 * replaced, so any JPanel passed in ends up with the same structure.
	 */
	public void updateHealthBar(JPanel bar, long protectPer, long degHealthyPer, long degFailedPer, long failedPer,
			boolean mergeDeg) {

		// The test compares the raw arguments with the stored, already adjusted values. Inputs
		// that were merged or adjusted on the previous call therefore do not match and are drawn
		// again.
		if (oldProtectPer == protectPer && oldDegFailedPer == degFailedPer && oldDegHealthPer == degHealthyPer
				&& oldFailedPer == failedPer) {
			// No changes - no need to update the health bar
			return;
		}

		// Merging: e.g. degHealthy 10 and degFailed 5 become 15 and 0, so only one degraded
		// segment is drawn.
		if (mergeDeg) {
			degHealthyPer += degFailedPer;
			degFailedPer = 0;
		}

		long total = protectPer + degFailedPer + degHealthyPer + failedPer;
		// The whole difference goes to one category, tried in this order: protected, failed, both
		// degraded parts split, then whichever single degraded part is non-zero. E.g. 60/20/10/5
		// sums to 95, so protected becomes 65. If all four are zero, nothing absorbs the
		// difference and the sum stays 0.
		if (total < 100) {
			long delta = 100 - total;
			// Try to compensate from protect, failed or deg
			if (protectPer > 0) {
				protectPer += delta;
			} else if (failedPer > 0) {
				failedPer += delta;
			} else if (degHealthyPer > 0 && degFailedPer > 0) {
				// The split gives the odd unit to the healthy part: delta 5 adds ceil 3 to healthy
				// and floor 2 to failed. The compound assignment narrows the double back to long.
				degHealthyPer += Math.ceil(((double) delta) / 2);
				degFailedPer += Math.floor(((double) delta) / 2);
			} else if (degHealthyPer > 0) {
				degHealthyPer += delta;
			} else if (degFailedPer > 0) {
				degFailedPer += delta;
			}
		} else if (total > 100) {
			long delta = total - 100;
			// Try to compensate from protect, failed or deg
			if (protectPer > delta) {
				protectPer -= delta;
			} else if (failedPer > delta) {
				failedPer -= delta;
			} else if (degHealthyPer > (delta / 2) && degFailedPer > (delta / 2)) {
				degHealthyPer -= Math.ceil(((double) delta) / 2);
				degFailedPer -= Math.floor(((double) delta) / 2);
			} else if (degHealthyPer > delta) {
				degHealthyPer -= delta;
			} else if (degFailedPer > delta) {
				degFailedPer -= delta;
			}
		}

		// Stored after adjustment, so these values match the columns about to be drawn.
		oldDegFailedPer = degFailedPer;
		oldDegHealthPer = degHealthyPer;
		oldProtectPer = protectPer;
		oldFailedPer = failedPer;

		bar.removeAll();
		// One percentage column per non-zero segment, in the order protected, degraded-healthy,
		// degraded-failed, failed; e.g. 70/20/0/10 yields [70%][20%][10%]. When failed is zero the
		// string closes with a zero-width [0!] column so the brackets balance; e.g. 70/30/0/0
		// yields [70%][30%][0!]. The row is pinned to 20 px.
		bar.setLayout(new MigLayout("insets 0, gapx 0", "[" + (protectPer > 0 ? protectPer + "%][" : "")
				+ (degHealthyPer > 0 ? degHealthyPer + "%][" : "") + (degFailedPer > 0 ? degFailedPer + "%][" : "")
				+ (failedPer > 0 ? failedPer + "%]" : "0!]"), "[" + TABLE_ROW_HEIGHT + "!]"));
		// Segments are added in the same order as the columns, so each grows into its own
		// percentage column.
		if (protectPer > 0) {
			JPanel protect = new JPanel();
			protect.setBackground(i18n.getColor("sheet-health-bar-protected"));
			protect.setToolTipText(i18n.x("sheet-health-protected"));
			bar.add(protect, "grow");
		}
		if (degHealthyPer > 0) {
			JPanel degHealthy = new JPanel();
			degHealthy.setBackground(i18n.getColor("sheet-health-bar-deg-healthy"));
			degHealthy.setToolTipText(i18n.x("sheet-health-deg-healthy"));
			bar.add(degHealthy, "grow");
		}
		if (degFailedPer > 0) {
			// The degraded-failed segment uses a dedicated component class rather than a flat
			// background colour.
			JPanel degFailed = new DegradedFailedBar(i18n);
			degFailed.setToolTipText(i18n.x("sheet-health-deg-failed"));
			bar.add(degFailed, "grow");
		}
		if (failedPer > 0) {
			JPanel failed = new JPanel();
			failed.setBackground(i18n.getColor("sheet-health-bar-failed"));
			failed.setToolTipText(i18n.x("sheet-health-failed"));
			bar.add(failed, "grow");
		}

		// removeAll dropped the previous aging icon, so a fresh one is added at the bar's origin
		// and put on top.
		JLabel agingLabel = new JLabel(i18n.getIcon("aging-icon"));
		bar.add(agingLabel, "pos 0 0 n n");
		bar.setComponentZOrder(agingLabel, 0);
		agingLabel.setVisible(false);
		// Earlier AGED listeners refer to icons that are gone. Removing all of them leaves exactly
		// one AGED listener, bound to the new icon.
		for (PropertyChangeListener oldListener : bar.getPropertyChangeListeners("AGED")) {
			bar.removePropertyChangeListener("AGED", oldListener);
		}
		bar.addPropertyChangeListener("AGED", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				agingLabel.setVisible(Boolean.TRUE.equals(evt.getNewValue()));
			}
		});
		// The bar may already be on screen, so validate lays out the new children before the
		// repaint.
		bar.validate();
		bar.repaint();
	}

	/**
	 * Adds the activity label and two dimmed icons, rebuild then rebalance, 10 px apart. They are
	 * registered as rebuildIcon and rebalanceIcon, each with an aging icon placed 4 px below its
	 * top.
	 */
	private void createRebuildRebalanceActivity(JPanel panel) {
		// Label
		JLabel label = new JLabel(i18n.x("sheet-label-activity"));
		label.setBackground(i18n.getColor("sheet-bg"));
		label.setForeground(i18n.getColor("sheet-text-color"));
		panel.add(label, "l");

		JPanel iconsPanel = new JPanel(new MigLayout("insets 0", "[]10![]", ""));
		final JLabel rebuildIcon = new JLabel(i18n.getIcon("Rebuild-mini-icon-dimmed"));
		final JLabel rebalanceIcon = new JLabel(i18n.getIcon("Rebalance-mini-icon-dimmed"));
		iconsPanel.setBackground(i18n.getColor("sheet-bg"));
		iconsPanel.add(rebuildIcon, "l, id rebuild");
		iconsPanel.add(rebalanceIcon, "id rebalance");

		// Add aging to icons
		final JLabel rebuildAgingIcon = new JLabel(i18n.getIcon("aging-icon"));
		final JLabel rebalanceAgingIcon = new JLabel(i18n.getIcon("aging-icon"));
		iconsPanel.add(rebuildAgingIcon, "pos rebuild.x (rebuild.y + 4) n n");
		iconsPanel.add(rebalanceAgingIcon, "pos rebalance.x (rebalance.y + 4) n n");
		rebuildAgingIcon.setVisible(false);
		rebalanceAgingIcon.setVisible(false);

		// Each activity icon carries its own aging label as a client property, so one shared
		// listener can find the right label from the event source.
		final String AGING_ICON = "AGING_ICON";
		rebuildIcon.putClientProperty(AGING_ICON, rebuildAgingIcon);
		rebalanceIcon.putClientProperty(AGING_ICON, rebalanceAgingIcon);

		PropertyChangeListener agingListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				JLabel agingLabel = (JLabel) ((JLabel) evt.getSource()).getClientProperty(AGING_ICON);
				agingLabel.setVisible(Boolean.TRUE.equals(evt.getNewValue()));
			}
		};
		rebuildIcon.addPropertyChangeListener("AGED", agingListener);
		rebalanceIcon.addPropertyChangeListener("AGED", agingListener);

		components.put("rebuildIcon", rebuildIcon);
		components.put("rebalanceIcon", rebalanceIcon);
		panel.add(iconsPanel, "l, wrap, span");
	}

	@Override
	public void shutdown() {
		controller.shutdown();
	}

	/**
	 * These two maps and advancedComponents are cleared here. accordionPanels keeps its
	 * entries.
	 */
	private void clearComponents() {
		simpleLabelComponents.clear();
		components.clear();
		advancedComponents.clear();
		removeAll();
		validate();
		repaint();
	}

	/**
	 * Common base of every setup*Layout. It empties the maps and children, then sets a layout with
	 * 10 px side margins, the title panel in the first row and the scrolling accordion column
	 * filling the second. Callers then add sections to accordionsPanel in display order.
	 */
	private void setupLayout() {
		clearComponents();
		setLayout(
				new MigLayout("insets 0", "10![grow, fill]10!", "5![][grow, fill]"));

		JPanel defaultTitlePanel = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[][]"));
		JLabel defaultTitle = new JLabel();
		defaultTitlePanel.setOpaque(false);
		defaultTitle.setOpaque(false);
		defaultTitle.setForeground(i18n.getColor("sheet-text-color"));
		defaultTitle.setFont(i18n.getFont("sheet-title-font"));
		defaultTitle.setMaximumSize(new Dimension(280, 50));
		// Registered as title and left empty here.
		components.put("title", defaultTitle);
		defaultTitlePanel.add(defaultTitle, "l, wrap, growx");
		JSeparator separator = GuiConfigurator.createSeparator(i18n.getColor("sheet-separator"));
		separator.setMaximumSize(new Dimension(280, 50));
		defaultTitlePanel.add(separator, "wrap, span, growx, h 1");
		// Title and separator show only in docked mode, as the flag stands at this moment.
		defaultTitlePanel.setVisible(docked);
		add(defaultTitlePanel, "wrap, hidemode 3");

		// A new accordion column replaces the previous one, which clearComponents already removed
		// from the panel.
		accordionsPanel = new JPanel();
		addScroller();

		accordionsPanel.setLayout(new MigLayout("insets 0", "[grow, fill]", "[grow, fill]"));

	}

	private void addScroller() {
		// Wraps accordionsPanel, with the sheet background, in a pane that scrolls only
		// vertically, and adds that pane as the second row.
		add(addScroller(accordionsPanel, 10, dimension.height - 25), "wrap");
	}

	/**
	 * Section order: essentials (parents pd-name and fs-name; states state and drl-mode),
	 * identity, then alerts, capacity, workload and rebuild/rebalance from setupNonSummaryLayout,
	 * then throttling, cache, scanner, miscellaneous and relations. It ends with validate and
	 * repaint because the panel's contents were replaced.
	 */
	void setupSdsLayout() {
		setupLayout();

		JPanel essentialsPanel = new JPanel();
		// Pairs each parent label key with the property key of its value. The map's iteration
		// order decides the order of the parent rows.
		HashMap<String, String> parentLabelToId = new HashMap<>();
		parentLabelToId.put("pd-name", "protectionDomainId");
		parentLabelToId.put("fs-name", "faultSetId");
		configAccordionTitle(essentialsPanel, "essentials",
				createNonSummaryEssentialsPanel(parentLabelToId, Arrays.asList("state", "drl-mode"),
						Arrays.asList("sds-state", "drl-mode")));
		accordionsPanel.add(essentialsPanel, "wrap");

		JPanel identityPanel = new JPanel();
		configAccordionTitle(identityPanel, "identify", createSDSIdentityPanel());
		accordionsPanel.add(identityPanel, "wrap");
		setupNonSummaryLayout();

		JPanel throttlingPanel = new JPanel();
		configAccordionTitle(throttlingPanel, "throttling", createSDSThrottlingPanel());
		accordionsPanel.add(throttlingPanel, "wrap");

		JPanel cachePanel = new JPanel();
		configAccordionTitle(cachePanel, "cache", createSDSCachePanel());
		accordionsPanel.add(cachePanel, "wrap");

		JPanel scannerPanel = new JPanel();
		configAccordionTitle(scannerPanel, "scanner", createSdsScannerPanel());
		accordionsPanel.add(scannerPanel, "wrap");

		JPanel miscellaneousPanel = new JPanel();
		configAccordionTitle(miscellaneousPanel, "miscellaneous", createSdsMiscellaneousPanel());
		accordionsPanel.add(miscellaneousPanel, "wrap");
		setupRelationsLayout();
		validate();
		repaint();
	}

	/**
	 * Device sheet: essentials with the parent sds-name and a device-state field, identity, the
	 * non-summary group, latency, cache without size, two test-result blocks, scanner and
	 * relations.
	 */
	void setupDeviceLayout() {
		setupLayout();

		JPanel essentialsPanel = new JPanel();
		HashMap<String, String> parentLabelToId = new HashMap<>();
		parentLabelToId.put("sds-name", "summarySdsId");
		configAccordionTitle(essentialsPanel, "essentials",
				createNonSummaryEssentialsPanel(parentLabelToId, Arrays.asList("state"), Arrays.asList("device-state")));
		accordionsPanel.add(essentialsPanel, "wrap");

		JPanel identityPanel = new JPanel();
		configAccordionTitle(identityPanel, "identify", createDeviceIdentityPanel());
		accordionsPanel.add(identityPanel, "wrap");
		setupNonSummaryLayout();

		JPanel latencyPanel = new JPanel();
		configAccordionTitle(latencyPanel, "latency", createDeviceLatencyPanel());
		accordionsPanel.add(latencyPanel, "wrap");

		JPanel cachePanel = new JPanel();
		configAccordionTitle(cachePanel, "cache", createGeneralCachePanel(false));
		accordionsPanel.add(cachePanel, "wrap");

		JPanel testResultsPanel = new JPanel();
		configAccordionTitle(testResultsPanel, "device-test-results", createDeviceTestResultsPanel());
		accordionsPanel.add(testResultsPanel, "wrap");

		JPanel scannerPanel = new JPanel();
		configAccordionTitle(scannerPanel, "scanner", createDeviceScannerPanel());
		accordionsPanel.add(scannerPanel, "wrap");
		setupRelationsLayout();
		validate();
		repaint();
	}

	/**
	 * Fault set sheet: essentials holding only the protection domain name, identity and relations.
	 */
	void setupFaultSetLayout() {
		setupLayout();

		JPanel essentialsPanel = new JPanel();
		configAccordionTitle(essentialsPanel, "essentials", createFaultSetEssentialsPanel());
		accordionsPanel.add(essentialsPanel, "wrap");

		JPanel identityPanel = new JPanel();
		configAccordionTitle(identityPanel, "identify", createFaultSetIdentityPanel());
		accordionsPanel.add(identityPanel, "wrap");
		setupRelationsLayout();
		validate();
		repaint();
	}

	/**
	 * Every sheet that calls this gets relations as its last section.
	 */
	private void setupRelationsLayout() {
		JPanel relationsPanel = new JPanel();
		configAccordionTitle(relationsPanel, "relations", createRelationsPanel());
		accordionsPanel.add(relationsPanel, "wrap");
	}

	/**
	 * Used by SDS and device sheets, between identity and the type-specific sections.
	 */
	private void setupNonSummaryLayout() {
		JPanel alertsPanel = new JPanel();
		configAccordionTitle(alertsPanel, "alerts", createAlertsPanel());
		accordionsPanel.add(alertsPanel, "wrap");

		JPanel capacityPanel = new JPanel();
		configAccordionTitle(capacityPanel, "capacity", createCapacityPanel());
		accordionsPanel.add(capacityPanel, "wrap");

		JPanel workloadPanel = new JPanel();
		configAccordionTitle(workloadPanel, "workload", createWorkloadPanel());
		accordionsPanel.add(workloadPanel, "wrap");

		JPanel rebuildRebalancePanel = new JPanel();
		configAccordionTitle(rebuildRebalancePanel, "rebuild-rebalance", createRebuildRebalancePanel());
		accordionsPanel.add(rebuildRebalancePanel, "wrap");
	}

	/**
	 * Storage pool sheet: summary-style essentials with the dashboard donut, the pd-name parent
	 * and four state fields. Then identity, the summary group with the rebuild/rebalance enabled
	 * fields, IO prioritization, cache, scanner, miscellaneous and relations.
	 */
	void setupSpLayout() {
		setupLayout();

		JPanel essentialsPanel = new JPanel();
		configAccordionTitle(essentialsPanel, "essentials", createEssentialsSpPanel("pd-name", "summaryProtectionDomainId",
				Arrays.asList("spare-percentage", "rebuild-enabled", "rebalance-enabled", "zero-padding"),
				Arrays.asList("sp-spare", "rebuild-enabled", "rebalance-enabled", "zero-padding")));

		accordionsPanel.add(essentialsPanel, "wrap");

		JPanel identityPanel = new JPanel();
		configAccordionTitle(identityPanel, "identify", createSpIdentityPanel());
		accordionsPanel.add(identityPanel, "wrap");
		setupSummaryLayout(true);

		JPanel ioPrioritizationPanel = new JPanel();
		configAccordionTitle(ioPrioritizationPanel, "io-prioritization", createIoPrioritizationPanel());
		accordionsPanel.add(ioPrioritizationPanel, "wrap");

		JPanel cachePanel = new JPanel();
		configAccordionTitle(cachePanel, "cache", createSpCachePanel());
		accordionsPanel.add(cachePanel, "wrap");

		JPanel scannerPanel = new JPanel();
		configAccordionTitle(scannerPanel, "scanner", createSpScannerPanel());
		accordionsPanel.add(scannerPanel, "wrap");

		JPanel miscellaneousPanel = new JPanel();
		configAccordionTitle(miscellaneousPanel, "miscellaneous", createSpMiscellaneousPanel());
		accordionsPanel.add(miscellaneousPanel, "wrap");
		setupRelationsLayout();
		validate();
		repaint();
	}

	/**
	 * Protection domain sheet: essentials with no parent rows, identity, the summary group without
	 * enabled fields, throttling, cache with size, and relations.
	 */
	void setupPdLayout() {
		setupLayout();

		JPanel essentialsPanel = new JPanel();
		configAccordionTitle(essentialsPanel, "essentials",
				createEssentialsPdPanel(Arrays.asList("state"), Arrays.asList("pd-state")));
		accordionsPanel.add(essentialsPanel, "wrap");

		JPanel identityPanel = new JPanel();
		configAccordionTitle(identityPanel, "identify", createPdIdentityPanel());
		accordionsPanel.add(identityPanel, "wrap");
		setupSummaryLayout(false);

		JPanel throttlingPanel = new JPanel();
		configAccordionTitle(throttlingPanel, "throttling", createPdThrottlingPanel());
		accordionsPanel.add(throttlingPanel, "wrap");

		JPanel cachePanel = new JPanel();
		configAccordionTitle(cachePanel, "cache", createGeneralCachePanel(true));
		accordionsPanel.add(cachePanel, "wrap");

		setupRelationsLayout();

		validate();
		repaint();
	}

	/**
	 * System sheet: like the domain sheet but with an MDM cluster section before the summary group
	 * and no throttling.
	 */
	void setupSystemLayout() {
		setupLayout();

		JPanel essentialsPanel = new JPanel();
		configAccordionTitle(essentialsPanel, "essentials", createEssentialsSystemPanel());
		accordionsPanel.add(essentialsPanel, "wrap");

		JPanel identityPanel = new JPanel();
		configAccordionTitle(identityPanel, "identify", createSystemIdentityPanel());
		accordionsPanel.add(identityPanel, "wrap");

		JPanel mdmPanel = new JPanel();
		configAccordionTitle(mdmPanel, "mdm-cluster", createSystemMdmPanel());
		accordionsPanel.add(mdmPanel, "wrap");

		setupSummaryLayout(false);

		JPanel cachePanel = new JPanel();
		configAccordionTitle(cachePanel, "cache", createGeneralCachePanel(true));
		accordionsPanel.add(cachePanel, "wrap");
		setupRelationsLayout();
		validate();
		repaint();
	}

	/**
	 * Shared by the pool, domain and system sheets: alerts, summary capacity, health, workload and
	 * rebuild/rebalance tables. showRebuildEnabled adds the two enabled fields at the top of the
	 * last section.
	 */
	private void setupSummaryLayout(boolean showRebuildEnabled) {
		JPanel alertsPanel = new JPanel();
		configAccordionTitle(alertsPanel, "alerts", createAlertsPanel());
		accordionsPanel.add(alertsPanel, "wrap");

		JPanel capacityPanel = new JPanel();
		configAccordionTitle(capacityPanel, "capacity", createSummaryCapacityPanel());
		accordionsPanel.add(capacityPanel, "wrap");

		JPanel healthPanel = new JPanel();
		configAccordionTitle(healthPanel, "health", createHealthPanel());
		accordionsPanel.add(healthPanel, "wrap");

		JPanel workloadPanel = new JPanel();
		configAccordionTitle(workloadPanel, "workload", createWorkloadPanel());
		accordionsPanel.add(workloadPanel, "wrap");

		JPanel rebuildRebalancePanel = new JPanel();
		configAccordionTitle(rebuildRebalancePanel, "rebuild-rebalance", createSummaryRebuildRebalancePanel(showRebuildEnabled));
		accordionsPanel.add(rebuildRebalancePanel, "wrap");
	}

	/**
	 * Volume and SDC sheets have only essentials and identity, with no relations section.
	 */
	void setupVolumeLayout() {
		setupLayout();

		JPanel essentialsPanel = new JPanel();
		configAccordionTitle(essentialsPanel, "essentials", createVolumeEssentialsPanel());
		accordionsPanel.add(essentialsPanel, "wrap");

		JPanel identityPanel = new JPanel();
		configAccordionTitle(identityPanel, "identify", createVolumeIdentityPanel());
		accordionsPanel.add(identityPanel, "wrap");

		validate();
		repaint();
	}

	void setupSdcLayout() {
		setupLayout();

		JPanel essentialsPanel = new JPanel();
		configAccordionTitle(essentialsPanel, "essentials", createSdcEssentialsPanel());
		accordionsPanel.add(essentialsPanel, "wrap");

		JPanel identityPanel = new JPanel();
		configAccordionTitle(identityPanel, "identify", createSdcIdentityPanel());
		accordionsPanel.add(identityPanel, "wrap");

		validate();
		repaint();
	}

	/**
	 * Seven fields, then three advanced tables whose row limits match the rows filled: six entry
	 * sizes, three eviction types and three skip types. The eviction widths 110 + 75 + 75 = 260
	 * equal TABLE_WIDTH.
	 */
	private JPanel createSDSCachePanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]",
				"[]8![]8![]8![]8![]8![]8![]" + "15![]5![]" + "15![]5![]" + "15![]5![]"));

		createField(panel, "cache-enabled", "cache-enabled");
		createField(panel, "cache-freeze", "cache-freeze");
		createField(panel, "cache-allocation", "cache-allocation");
		createField(panel, "cache-size", "cache-size");
		// The property key is cache- followed by the Property constant's string form, while the
		// label key stays the readable sheet name.
		createField(panel, "cache-read-from-dev", "cache-" + Property.PRIMARY_READ_FROM_DEV_BWC.toString());
		createField(panel, "cache-total-read", "cache-" + Property.PRIMARY_READ_BWC.toString());
		createField(panel, "cache-hit-rate", "cache-hit-rate");

		ECSTable entryTable = createTable(panel, "cache-entry", "cache-entry", 6, true, new String[] { "entry-size",
				"number-of-entries" });
		fillTable(entryTable, "cache-entry-", 2, "4k", "8k", "16k", "32k", "64k", "128k");
		ECSTable evictionTable = createTable(panel, "cache-eviction", "cache-eviction", 3, true, new int[] {
				110, 75, 75 }, "eviction-type",
				"number-of-evictions", "size-of-evictions");
		fillTable(evictionTable, "cache-eviction-", 3, "entry", "big-block", "no");
		ECSTable skipTable = createTable(panel, "cache-skip", "cache-skip", 3, true,
				new String[] { "skip-type", "number-of-skips" });
		fillTable(skipTable, "cache-skip-", 2, "large", "unaligned", "cache-busy");
		return panel;
	}

	/**
	 * A 12 px indent sets the job and wait-queue fields under their SDS-level throttling field.
	 */
	private JPanel createSDSThrottlingPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]10![]15![]10![]10![]"));

		createField(panel, "rebuild-sds-throttling", "rebuild-sds-throttling");
		createField(panel, "rebuild-job-throttling", "rebuild-job-throttling", 12);
		createField(panel, "rebuild-wait-q", "rebuild-wait-q", 12);
		createField(panel, "rebalance-sds-throttling", "rebalance-sds-throttling");
		createField(panel, "rebalance-job-throttling", "rebalance-job-throttling", 12);
		createField(panel, "rebalance-wait-q", "rebalance-wait-q", 12);

		return panel;
	}

	private JPanel createSpCachePanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]10![]10![]10![]10![]"));

		createField(panel, "use-cache", "use-cache");
		createField(panel, "cache-read-from-dev", "cache-" + Property.PRIMARY_READ_FROM_DEV_BWC.toString());
		createField(panel, "cache-total-read", "cache-" + Property.PRIMARY_READ_BWC.toString());
		createField(panel, "cache-hit-rate", "cache-hit-rate");
		createField(panel, "cache-write-mode", "cache-write-mode");

		return panel;
	}

	/**
	 * showSize adds the cache-size row. Domain and system pass true; device passes false.
	 */
	private JPanel createGeneralCachePanel(boolean showSize) {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]10![]10![]"));

		if (showSize) {
			createField(panel, "cache-size", "cache-size");
		}
		createField(panel, "cache-read-from-dev", "cache-" + Property.PRIMARY_READ_FROM_DEV_BWC.toString());
		createField(panel, "cache-total-read", "cache-" + Property.PRIMARY_READ_BWC.toString());
		createField(panel, "cache-hit-rate", "cache-hit-rate");

		return panel;
	}

	private JPanel createSpScannerPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]10![]0![]", "[]"));

		createField(panel, "di-scanner-mode", "di-scanner-mode");
		createField(panel, "di-scanner-bwLimit", "di-scanner-bwLimit");
		// Scanner keys are the bare Property strings. The device and SDS scanner panels use the
		// same keys, and only one scanner panel exists per sheet.
		createField(panel, "device-scan-fixed-read-error-count", Property.FIXED_READ_ERROR_COUNT.toString());
		createField(panel, "device-scan-compare-error-count", Property.DI_SCAN_COMPARE_ERROR_COUNT.toString());
		createField(panel, "device-scanned_in_mb", Property.DI_SCANNED_IN_MB.toString());

		return panel;
	}

	private JPanel createSpMiscellaneousPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]"));

		// The label key matches the essentials field, but the property key has a -misc suffix so
		// it does not overwrite the zero-padding entry that essentials registers in components.
		createField(panel, "zero-padding", "zero-padding-misc");
		return panel;
	}

	private JPanel createRelationsPanel() {
		// A new relations panel is built on every setup from the controller's relations tree
		// controller.
		return new RelationshipPanel(i18n, controller.getRelationsTreeController());
	}

	/**
	 * Builds the accordion from panel and innerPanel, headed by the i18n text sheet-group-<label>,
	 * using the controller's expand action and initial expanded state for that label. The result
	 * is recorded in accordionPanels. Callers add the panel they passed in, not the returned one.
	 */
	private JPanel configAccordionTitle(JPanel panel, String label, JPanel innerPanel) {
		JPanel accordionPanel = GuiConfigurator.configAccordionTitle(i18n, panel,
				new JLabel(i18n.x("sheet-group-" + label)), innerPanel, 25, "sheet", false,
				controller.getExpandAction(label), controller.showExpanded(label), false, 0);
		accordionPanels.put(label, accordionPanel);
		return accordionPanel;
	}

	/**
	 * Builds row constraints that match what gets added: one row with a 7 px gap per parent, fixed
	 * 25 and 40 px rows for the donut area, a 20 or 9 px gap, one row per state, then fixed rows
	 * for the rest. E.g. the SDS sheet, with two parents and two states, gives
	 * []7![]7![25!][40!]9![]8![]8![]4![]4![]13![]5![]10![].
	 */
	private JPanel createSummaryEssentialsPanel(HashMap<String, String> parentLabelToId, List<String> stateLabel,
			List<String> state, boolean realSummary) {
		String parentsLayout = "";
		if (parentLabelToId != null) {
			for (int i = 0; i < parentLabelToId.size(); i++) {
				parentsLayout += "[]7!";
			}
		}
		String spaceAfterBagel = realSummary ? "20!" : "9!";
		StringBuilder statesLayout = new StringBuilder("");
		// The state list drives the count, and stateLabel is read at the same index, so stateLabel
		// must be at least as long as state.
		for (int i = 0; i < state.size(); i++) {
			statesLayout.append("[]8!");
		}

		JPanel panel = new JPanel(new MigLayout("", "[][][]", new StringBuilder().append(parentsLayout).append("[25!][40!]")
				.append(spaceAfterBagel).append(statesLayout).append("").append("[]4![]4![]13![]5![]10![]").toString()));

		if (parentLabelToId != null) {
			for (String parentLabel : parentLabelToId.keySet()) {
				createSingleCellField(panel, parentLabel, parentLabelToId.get(parentLabel));
			}
		}
		// Real summaries get the dashboard donut and no health bar. The other sheets get a
		// capacity donut keyed capacity-bagel-general and a health bar for section general.
		if (realSummary) {
			createDashboardBagel(panel);
		} else {
			createCapacityBagel(panel, "general", realSummary);
		}

		for (int i = 0; i < state.size(); i++) {
			createField(panel, stateLabel.get(i), state.get(i));
		}

		if (!realSummary) {
			createHealthBar(panel, "general");
		}
		// A two-row read/write workload table with total, bandwidth and IOPS columns, filled right
		// after.
		ECSTable table = createTable(panel, "workload-summary", "workload-summary", 2,
				new String[] { "total", "bw", "iops" });
		fillTable(table, "workload-", 3, "read", "write");

		createRebuildRebalanceActivity(panel);
		return panel;
	}

	/**
	 * Pool essentials: a single parent pair plus the dashboard variant.
	 */
	private JPanel createEssentialsSpPanel(String parentLabel, String parentIdKey, List<String> stateLabel,
			List<String> state) {
		HashMap<String, String> parentLabelToId = new HashMap<>();
		parentLabelToId.put(parentLabel, parentIdKey);
		return createSummaryEssentialsPanel(parentLabelToId, stateLabel, state, true);
	}

	private JPanel createNonSummaryEssentialsPanel(HashMap<String, String> parentLabelToId, List<String> stateLabel,
			List<String> state) {
		return createSummaryEssentialsPanel(parentLabelToId, stateLabel, state, false);
	}

	private JPanel createEssentialsPdPanel(List<String> stateLabel, List<String> state) {
		// Domain and system sheets have no parent rows, so null skips both parent loops.
		return createSummaryEssentialsPanel(null, stateLabel, state, true);
	}

	private JPanel createEssentialsSystemPanel() {
		return createSummaryEssentialsPanel(null, Arrays.asList("state"), Arrays.asList("system-state"), true);
	}

	private JPanel createSDSIdentityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[][][][][]"));

		createFixedSimpleField(panel, "id", "id");
		createSimpleField(panel, "name", "name");
		createField(panel, "isOnVmware", "isOnVmware");
		// Only the header is added here; no rows are created for the ips table.
		createTable(panel, "ips", "ips", 8, new String[] { "ip-address", "ip-roles" });
		createSimpleField(panel, "sdsPort", "sdsPort");

		return panel;
	}

	private JPanel createDeviceIdentityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[][][][][]"));

		createFixedSimpleField(panel, "id", "id");
		// This field's value key is sdsId, separate from summarySdsId, which the essentials parent
		// row uses.
		createField(panel, "sds-name", "sdsId");
		createSimpleField(panel, "name", "name");
		createFixedSimpleField(panel, "device-original-path", "deviceOriginalPathname");
		createFixedSimpleField(panel, "device-current-path", "deviceCurrentPathname");

		return panel;
	}

	private JPanel createSpIdentityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]10![]"));

		createFixedSimpleField(panel, "id", "id");
		createSimpleField(panel, "name", "name");

		createField(panel, "pd-name", "protectionDomainId");

		return panel;
	}

	private JPanel createPdIdentityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]"));

		createFixedSimpleField(panel, "id", "id");
		createSimpleField(panel, "name", "name");

		return panel;
	}

	private JPanel createSystemIdentityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]10![]"));

		createFixedSimpleField(panel, "id", "id");
		createSimpleField(panel, "system-name", "name");

		createField(panel, "systemVersionName", "systemVersionName");

		return panel;
	}

	private JPanel createSystemMdmPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]10![]10![]10![]"));

		createField(panel, "mdmMode", "mdmMode");
		createField(panel, "mdmClusterState", "mdmClusterState");
		createMultilineField(panel, "primaryMdmActorIps", "primaryMdmActorIps");
		createSimpleField(panel, "primaryMdmActorPort", "primaryMdmActorPort");
		createMultilineField(panel, "secondaryMdmActorIps", "secondaryMdmActorIps");
		createSimpleField(panel, "secondaryMdmActorPort", "secondaryMdmActorPort");
		createMultilineField(panel, "tiebreakerMdmActorIps", "tiebreakerMdmActorIps");
		createSimpleField(panel, "tiebreakerMdmActorPort", "tiebreakerMdmActorPort");
		createMultilineField(panel, "mdmManagementIps", "mdmManagementIps");
		createSimpleField(panel, "mdmManagementPort", "mdmManagementPort");

		createField(panel, "virtualIp", "virtualIp");
		createField(panel, "virtualIp-interface-name", "virtualIp-interface-name");
		createSimpleField(panel, "primaryMdmVirtualInterfaceName", "primaryMdmVirtualInterfaceName", 12);
		createSimpleField(panel, "secondaryMdmVirtualInterfaceName", "secondaryMdmVirtualInterfaceName", 12);

		// Virtual IP fields start hidden
		components.get("virtualIp").setVisible(false);
		components.get("virtualIp-interface-name").setVisible(false);
		components.get("primaryMdmVirtualInterfaceName").setVisible(false);
		components.get("secondaryMdmVirtualInterfaceName").setVisible(false);
		components.get("virtualIp-label").setVisible(false);
		components.get("virtualIp-interface-name-label").setVisible(false);
		components.get("primaryMdmVirtualInterfaceName-label").setVisible(false);
		components.get("secondaryMdmVirtualInterfaceName-label").setVisible(false);

		return panel;
	}

	private JPanel createDeviceLatencyPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]", "[][]"));

		// Widths 110 + 75 + 75 = 260 match the default table width. Three rows are allowed and two
		// are filled.
		ECSTable table = createTable(panel, "blank", "latency", 3, new int[] { 110, 75, 75 }, "blank", "read", "write");
		fillTable(table, "latency-", 3, "avg-latency", "avg-size");

		return panel;
	}

	private JPanel createDeviceTestResultsPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]", "[]15![]"));

		createSingleDevTestPanel(panel, 1);
		createSingleDevTestPanel(panel, 2);

		return panel;
	}

	/**
	 * Property keys get the block number appended, so blocks 1 and 2 register separate fields
	 * while sharing label keys. The block itself is stored as dev-test-res-panel<num>.
	 */
	private void createSingleDevTestPanel(JPanel panel, int num) {
		JPanel testPanel = new JPanel(new MigLayout("insets 0", "[][]", "[][][][][][][][]"));
		components.put("dev-test-res-panel" + num, testPanel);
		int indentation = 12;

		createField(testPanel, "dev-test-res-title", "dev-test-res-title" + num);
		createField(testPanel, "dev-test-res-test-num", "dev-test-res-test-num" + num, indentation);
		createField(testPanel, "dev-test-res-test-time", "dev-test-res-test-time" + num, indentation);
		createField(testPanel, "dev-test-res-rc", "dev-test-res-rc" + num, indentation);
		createField(testPanel, "dev-test-res-pattern", "dev-test-res-pattern" + num, indentation);
		createField(testPanel, "dev-test-res-millis", "dev-test-res-millis" + num, indentation);
		createField(testPanel, "dev-test-res-kbs", "dev-test-res-kbs" + num, indentation);
		createField(testPanel, "dev-test-res-ios", "dev-test-res-ios" + num, indentation);

		testPanel.setOpaque(false);
		panel.add(testPanel, "wrap, hidemode 3");
	}

	private JPanel createDeviceScannerPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]"));

		createField(panel, "device-scan-fixed-read-error-count", Property.FIXED_READ_ERROR_COUNT.toString());
		createField(panel, "device-scan-compare-error-count", Property.DI_SCAN_COMPARE_ERROR_COUNT.toString());
		createField(panel, "device-scanned_in_mb", Property.DI_SCANNED_IN_MB.toString());
		return panel;
	}

	private JPanel createSdsScannerPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]"));

		createField(panel, "device-scan-fixed-read-error-count", Property.FIXED_READ_ERROR_COUNT.toString());
		createField(panel, "device-scan-compare-error-count", Property.DI_SCAN_COMPARE_ERROR_COUNT.toString());
		createField(panel, "device-scanned_in_mb", Property.DI_SCANNED_IN_MB.toString());

		return panel;
	}

	private JPanel createSdsMiscellaneousPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]"));

		createField(panel, "drl-mode", "drl-mode-misc");

		return panel;
	}

	private JPanel createCapacityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]", "[][]15![]"));

		createCapacityBagel(panel, "capacity", false);

		ECSTable table = createTable(panel, "blank", "capacity", 7, new String[] { "usage-type",
				"capacity", "percentage-from-total" });
		// Seven rows are allowed and six are filled. The summary version adds a spare row to fill
		// all seven.
		fillTable(table, "capacity-", 3, "limit", "in-use", "thick", "thin", "snap", "max");

		// The extra fields sit in their own transparent panel, added to advancedComponents as a
		// single unit.
		JPanel extraFieldsPanel = new JPanel(new MigLayout("insets 0", "[]30![]0![]", "[]"));
		createField(extraFieldsPanel, "snap-allocated", "snap-allocated");
		extraFieldsPanel.setOpaque(false);
		panel.add(extraFieldsPanel, "span, wrap");
		advancedComponents.add(extraFieldsPanel);

		return panel;
	}

	private JPanel createAlertsPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]", ""));
		// The inner panel is registered as alerts-panel, while the accordion receives the
		// horizontal-scroll wrapper.
		components.put("alerts-panel", panel);
		return addHorizontalScroller(panel, 33);
	}

	private JPanel createSummaryCapacityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[][]", "[][][]15![]15!"));

		createCapacityBagel(panel, "capacity", true);
		ECSTable table = createTable(panel, "blank", "capacity", 7, new String[] { "usage-type",
				"capacity", "percentage-from-total" });
		fillTable(table, "capacity-", 3, "limit", "in-use", "thick", "thin", "snap", "spare", "max");

		// Read once while building; a later change to the advanced setting does not alter this
		// gap.
		String gap = controller.showAdvanced() ? "15!" : "5!";
		JPanel fieldsPanel = new JPanel(
				new MigLayout("insets 0", "[]15![]0![]", "[]" + gap + "[]5![]"));
		// Snap-allocated is flagged advanced, so its label and field join advancedComponents.
		createField(fieldsPanel, "snap-allocated", "snap-allocated", true);
		fieldsPanel.setOpaque(false);
		// Added to the outer panel before fieldsPanel is added, so the utilization row comes above
		// the grouped fields.
		createField(panel, "capacity-utilization", "capacity-utilization");
		createField(fieldsPanel, "capacity-avail-for-allocation", "capacity-avail-for-allocation");
		// Uses the label key blank, with its own property key for the second value row.
		createField(fieldsPanel, "blank", "capacity-avail-for-allocation-gb");
		panel.add(fieldsPanel, "span, wrap");
		return panel;
	}

	private JPanel createHealthPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]", "[][]"));

		// The section is health, so the legend shows the single deg entry and the widgets are
		// keyed health-bar-health and so on.
		createHealthBar(panel, "health");

		ECSTable table = createTable(panel, "blank", "health", 4, new String[] { "health-type",
				"capacity" });
		fillTable(table, "health-", 2, "protected", "degraded", "failed", "unavail");
		return panel;
	}

	private JPanel createWorkloadPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]", "[][]15![][]"));

		// Read and write tables share the workload- row prefix but are registered as workload-r
		// and workload-w, each with five rows.
		ECSTable readTable = createTable(panel, "read", "workload-r", 5, new String[] { "parameter",
				"bw", "iops" });
		fillTable(readTable, "workload-", 3, "primary", "secondary", "total", "rebuild", "rebalance");

		ECSTable writeTable = createTable(panel, "write", "workload-w", 5, new String[] { "parameter",
				"bw", "iops" });
		fillTable(writeTable, "workload-", 3, "primary", "secondary", "total", "rebuild", "rebalance");
		return panel;
	}

	private JPanel createRebuildRebalancePanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0", "[]", "[][]15![][]15![][]"));

		// 268 is wider than the default 260; the jobs widths 150 + 59 + 59 add up to it.
		int tableWidth = 268;
		createRebuildRebalanceIoTables(panel, tableWidth);
		createRebuildRebalanceJobsTable(panel, tableWidth);
		return panel;
	}

	private void createRebuildRebalanceIoTables(JPanel panel, int tableWidth) {
		ECSTable table = createTable(panel, "rebuild-rebalance-io", "rebuild-rebalance-io", 3, tableWidth,
				new String[] { "movement-type", "movement-read", "movement-write" });
		fillTable(table, "io-", 3, "fwd-rebuild", "bck-rebuild", "rebalance");
	}

	private void createRebuildRebalanceJobsTable(JPanel panel, int tableWidth) {
		ECSTable table = createTable(panel, "rebuild-rebalance-jobs", "rebuild-rebalance-jobs", 6, tableWidth, false,
				true, new int[] { 150, 59, 59 },
				"movement-type", "active-jobs", "pending-jobs");
		fillTable(table, "movement-jobs-", 3, "fwd-in", "fwd-out", "bck-in", "bck-out", "rebalance-in", "rebalance-out");
	}

	private JPanel createSummaryRebuildRebalancePanel(boolean showEnabled) {
		// The enabled fields need two extra rows in front, which the optional prefix supplies.
		JPanel panel = new JPanel(
				new MigLayout("insets 0", "[]", (showEnabled ? "[]10![]15!" : "") + "[][]15![][]15![][]15![][]"));

		if (showEnabled) {
			createField(panel, "rebuild-enabled", "rebuild-rebalance-rebuild-enabled");
			createField(panel, "rebalance-enabled", "rebuild-rebalance-rebalance-enabled");
		}

		int tableWidth = 268;
		createRebuildRebalanceIoTables(panel, tableWidth);

		// Widths 75 + 65 + 64 + 64 = 268 match tableWidth. Five rows cover the three movement
		// types, total and at-rest.
		ECSTable table = createTable(panel, "rebuild-rebalance-planned", "data-movement", 5, tableWidth, false, false,
				new int[] { 75, 65, 64, 64 },
				"movement-type", "capacity", "active", "pending");
		fillTable(table, "data-movement-", 4, "fwd-rebuild", "bck-rebuild", "rebalance", "total", "at-rest");
		createRebuildRebalanceJobsTable(panel, tableWidth);

		return panel;
	}

	private JPanel createVolumeEssentialsPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]", "[][][][][]"));

		createField(panel, "sp-name", "sp-name");
		createField(panel, "volume-type", "volume-type");
		createField(panel, "volume-size", "volume-size");
		createField(panel, "volume-obfuscated", "volume-obfuscated");
		createField(panel, "volume-creation-time", "volume-creation-time");

		return panel;
	}

	private JPanel createVolumeIdentityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]10![]"));

		createFixedSimpleField(panel, "id", "id");
		createSimpleField(panel, "name", "name");
		createField(panel, "sp-name", "storagePoolId");

		return panel;
	}

	private JPanel createSdcEssentialsPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]", "[][][][][]"));

		createField(panel, "sdc-mdm-connection-state", "mdmConnectionState");
		// The empty width array fails the length check in createTable, so ECSTable keeps its own
		// column widths.
		ECSTable table = createTable(panel, "sdc-workload", "sdc-workload", 2, false, new int[] {},
				"parameter", "bw", "iops");
		fillTable(table, "sdc-workload-", 3, "read", "write");

		return panel;
	}

	private JPanel createSdcIdentityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]10![]"));

		createFixedSimpleField(panel, "id", "id");
		createSimpleField(panel, "name", "name");

		createSimpleField(panel, "ip", "sdcIp");

		return panel;
	}

	private JPanel createFaultSetEssentialsPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]15![]"));

		createSingleCellField(panel, "pd-name", "protectionDomainId");

		return panel;
	}

	private JPanel createFaultSetIdentityPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]30![]0![]", "[]10![]"));

		createFixedSimpleField(panel, "id", "id");
		createSimpleField(panel, "name", "name");
		return panel;
	}

	/**
	 * Each throttling type puts its title in a one-row panel, then its policy panel directly below
	 * with hidemode 3. The policy panels are registered as rebuild-throttling-panel and
	 * rebalance-throttling-panel.
	 */
	private JPanel createIoPrioritizationPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[120!]15![]", "[]15![]0![]"));

		createField(panel, "throttling-parallel-jobs", "numOfParallelRebuildRebalanceJobsPerDevice");
		JPanel rebuildPanel = new JPanel(new MigLayout("insets 0", "[120!]15![]", "[]"));
		rebuildPanel.setOpaque(false);
		JPanel rebuildPolicyPanel = createThrottlingType(rebuildPanel, "rebuild-throttling-");
		panel.add(rebuildPanel, "l, wrap, span");
		panel.add(rebuildPolicyPanel, "l, wrap, span, hidemode 3");

		JPanel rebalancePanel = new JPanel(new MigLayout("insets 0", "[120!]15![]", "[]"));
		rebalancePanel.setOpaque(false);
		JPanel rebalancePolicyPanel = createThrottlingType(rebalancePanel, "rebalance-throttling-");
		panel.add(rebalancePanel, "wrap, span");
		panel.add(rebalancePolicyPanel, "wrap, span, hidemode 3");

		return panel;
	}

	/**
	 * type is a key prefix, so label and property keys come out as, e.g., rebuild-throttling-title
	 * and rebuild-throttling-policy. Every field is indented 12 px.
	 */
	private JPanel createThrottlingType(JPanel panel, String type) {
		int leftIndentation = 12;
		createField(panel, type + "title", type + "title", leftIndentation);

		// Policy fields live in their own panel so they can be shown or hidden together
		JPanel policyPanel = new JPanel(new MigLayout("insets 0", "[120!]15![]", "10![]10![]10![]10![]10![]15!"));
		createField(policyPanel, type + "policy", type + "policy", leftIndentation);
		createField(policyPanel, type + "concurrent-ios", type + "concurrent-ios", leftIndentation);
		createField(policyPanel, type + "bw-limit", type + "bw-limit", leftIndentation);
		createField(policyPanel, type + "app-iops", type + "app-iops", leftIndentation);
		createField(policyPanel, type + "app-bw", type + "app-bw", leftIndentation);
		createField(policyPanel, type + "quiet-period", type + "quiet-period", leftIndentation);
		policyPanel.setOpaque(false);
		components.put(type + "panel", policyPanel);
		return policyPanel;
	}

	private JPanel createPdThrottlingPanel() {
		// All three values use fixed-width fields, 180 px, in a 120 px label column.
		JPanel panel = new JPanel(new MigLayout("", "[120!]15![]", "[]15![]15![]"));

		createFixedField(panel, "throttling-rebuild", "throttling-rebuild");
		createFixedField(panel, "throttling-rebalance", "throttling-rebalance");
		createFixedField(panel, "throttling-overall", "throttling-overall");

		return panel;
	}

	/**
	 * Gives panel the sheet background and returns it wrapped in a vertical-only scroll pane,
	 * built from a size of the sheet width minus delta by the given height.
	 */
	private JComponent addScroller(final JPanel panel, int delta, int height) {
		panel.setBackground(i18n.getColor("sheet-bg"));
		panel.setOpaque(true);
		final JScrollPane scrollPane = createPanelScrollPane(
				new Dimension((dimension.width - delta), height), panel);
		return scrollPane;
	}

	/**
	 * Scrolls sideways only. The returned wrapper, not the scroll pane, is what callers place.
	 */
	private JPanel addHorizontalScroller(final JPanel panel, int delta) {
		// Bottom inset leaves room for the scroll bar
		final JPanel outerPanel = new JPanel(new MigLayout(", ins 0 0 10 0, gap 0", "0![]0!", ""));
		outerPanel.setBackground(i18n.getColor("sheet-bg"));
		outerPanel.setOpaque(false);
		panel.setBackground(i18n.getColor("sheet-bg"));
		panel.setOpaque(true);
		final JScrollPane scrollPane = createHorizontalScrollPane(dimension, delta, panel);
		outerPanel.add(scrollPane);
		return outerPanel;
	}

	/**
	 * Replaces each column key in the caller's array with its sheet-column-<key> translation, in
	 * place. Then adds a title from sheet-table-title-<labelName> and the table with its header,
	 * registered under propName. Only the table enters components; the title label is kept only in
	 * advancedComponents, and only when advanced is set.
	 */
	private ECSTable createTable(JPanel panel, String labelName, String propName, int maxRows, int width,
			boolean multiLineHeader, boolean advanced, int[] columnsWidth, String... columns) {
		for (int i = 0; i < columns.length; i++) {
			columns[i] = i18n.x("sheet-column-" + columns[i]);
		}
		JLabel label = new JLabel(i18n.x("sheet-table-title-" + labelName));
		label.setBackground(i18n.getColor("sheet-bg"));
		label.setForeground(i18n.getColor("sheet-text-color"));
		// Gap-left aligns the title with the table
		panel.add(label, "l, wrap, gapleft 1, hidemode 3");

		// The multi-line variant passes 30 instead of TABLE_ROW_HEIGHT as the height argument. The
		// other arguments are the same.
		ECSTable table = multiLineHeader ? new ECSTable<>(i18n, width, 30, TABLE_INSETS,
				TABLE_GAP_FROM_EDGES, maxRows, false, columns)
				: new ECSTable<>(i18n, width, TABLE_ROW_HEIGHT, TABLE_INSETS, TABLE_GAP_FROM_EDGES, maxRows, false,
						columns);

		table.setColorPrefix("sheet-table-style");
		// A null or empty width array keeps ECSTable's default widths.
		if (columnsWidth != null && columnsWidth.length > 0) {
			table.setColumnWidths(columnsWidth);
		}
		table.addHeader();
		components.put(propName, table);
		if (advanced) {
			advancedComponents.add(table);
			advancedComponents.add(label);
		}
		panel.add(table, "wrap, span, hidemode 3");
		return table;
	}

	/**
	 * The overloads below fill in defaults: width 260, multiLineHeader false, advanced false,
	 * widths null. Overload choice follows the argument types; e.g. (..., 6, true, String[]) picks
	 * the advanced variant, while (..., 3, 268, String[]) picks the width variant.
	 */
	private ECSTable createTable(JPanel panel, String labelName, String propName, int maxRows, boolean multiLineHeader,
			boolean advanced, int[] columnsWidth, String... columns) {
		return createTable(panel, labelName, propName, maxRows, PropSheetPanel.TABLE_WIDTH, multiLineHeader, advanced,
				columnsWidth, columns);
	}

	private ECSTable createTable(JPanel panel, String labelName, String propName, int maxRows, boolean advanced,
			String... columns) {
		return createTable(panel, labelName, propName, maxRows, false, advanced, null, columns);
	}

	private ECSTable createTable(JPanel panel, String labelName, String propName, int maxRows, boolean advanced,
			int[] columnsWidth, String... columns) {
		// multilineheader = false
		return createTable(panel, labelName, propName, maxRows, false, advanced, columnsWidth, columns);
	}

	private ECSTable createTable(JPanel panel, String labelName, String propName, int maxRows, String... columns) {
		// multiLineHeader = false, advanced = false
		return createTable(panel, labelName, propName, maxRows, false, false, null, columns);
	}

	// Special Cases
	private ECSTable createTable(JPanel panel, String labelName, String propName, int maxRows, int[] columnsWidth,
			String... columns) {
		return createTable(panel, labelName, propName, maxRows, false, false, columnsWidth, columns);
	}

	private ECSTable createTable(JPanel panel, String labelName, String propName, int maxRows, int width,
			String... columns) {
		return createTable(panel, labelName, propName, maxRows, width, false, false, null, columns);
	}

	/**
	 * Adds one 20 px row per name and fills rows from index 0 in order, so the table must have no
	 * rows yet. Column 0 gets the translated sheet-row-<prefix><name> label, and columns 1 to
	 * columns-1 get empty labels. E.g. fillTable(t, "workload-", 3, "read", "write") creates two
	 * rows keyed sheet-row-workload-read and sheet-row-workload-write, each with two blank cells.
	 */
	private void fillTable(ECSTable table, String tablePrefix, int columns, String... rows) {
		int rowNum = 0;
		for (String row : rows) {
			table.addRow(TABLE_ROW_HEIGHT);
			JLabel label = new JLabel(i18n.x("sheet-row-" + tablePrefix + row));
			label.setForeground(i18n.getColor("label-in-table-fg"));

			// The aging icon is shown while the last AGED event carried Boolean.TRUE and cleared
			// otherwise.
			label.addPropertyChangeListener("AGED", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					label.setIcon(
							Boolean.TRUE.equals(evt.getNewValue()) ? i18n.getIcon("aging-icon") : null);
				}
			});

			table.setComponentAt(rowNum, 0, GuiConfigurator.configTextInTable(label, i18n, false));

			for (int i = 1; i < columns; i++) {
				JLabel newLabel = new JLabel("");
				// Top text position keeps the text aligned with the top of the cell.
				newLabel.setVerticalTextPosition(SwingConstants.TOP);
				table.setComponentAt(rowNum, i, GuiConfigurator.configTextInTable(newLabel, i18n, false));

				newLabel.addPropertyChangeListener("AGED", new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						newLabel.setIcon(
								Boolean.TRUE.equals(evt.getNewValue()) ? i18n.getIcon("aging-icon") : null);
					}
				});
			}

			rowNum++;
		}
	}

	/**
	 * Unlike fillTable, the caller supplies the height and row index. Only column 0 is set, with
	 * no aging listener.
	 */
	private void addRowAt(ECSTable table, String tablePrefix, String row, int height, int rowNum) {
		table.addRow(height);
		JLabel label = new JLabel(i18n.x("sheet-row-" + tablePrefix + row));
		label.setForeground(i18n.getColor("label-in-table-fg"));
		table.setComponentAt(rowNum, 0, GuiConfigurator.configTextInTable(label, i18n, false));
	}

	/**
	 * Never scrolls horizontally, so content wider than the pane is not reachable by scrolling.
	 */
	private JScrollPane createPanelScrollPane(Dimension size, JPanel panel) {
		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		GuiConfigurator.configScrollPane(scrollPane, i18n.getColor("sheet-bg"));
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		scrollPane.setOpaque(false);
		return scrollPane;
	}

	/**
	 * Caps the pane's maximum width at size.width - delta, e.g. 299 - 33 = 266 for alerts, and
	 * never scrolls vertically.
	 */
	private JScrollPane createHorizontalScrollPane(Dimension size, int delta, JPanel panel) {
		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		GuiConfigurator.configScrollPane(scrollPane, i18n.getColor("sheet-bg"));
		scrollPane.setMaximumSize(new Dimension(size.width - delta, size.height));
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		scrollPane.setOpaque(false);

		return scrollPane;
	}

	@SuppressWarnings("unused")
	private class FixedScrollBar extends JScrollBar {
		JScrollPane pane;

		public FixedScrollBar(JScrollPane pane) {
			this.pane = pane;
		}

		@Override
		public void setValues(int newValue, int newExtent, int newMin, int newMax) {
			super.setValues(newValue, newExtent, newMin, newMax);
		}
	}

	private JPanel createOuterPanel(Dimension size) {
		// Bottom inset leaves room for the scroll bar
		JPanel outerPanelForScrollPane = new JPanel(
				new MigLayout(", ins 0 0 10 0, gap 0", "0![grow, fill]0!", ""));
		outerPanelForScrollPane.setBackground(i18n.getColor("sheet-bg"));
		outerPanelForScrollPane.setOpaque(false);
		return outerPanelForScrollPane;
	}

	public PropSheetController getController() {
		return controller;
	}

	@Override
	public void exit() {
		controller.closeDialog();
	}

	public boolean isDocked() {
		return docked;
	}

	public void setDocked(boolean docked) {
		this.docked = docked;
	}

	/**
	 * Writes the title field inherited from DialogPanel. The title label registered in components
	 * is not changed here.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
