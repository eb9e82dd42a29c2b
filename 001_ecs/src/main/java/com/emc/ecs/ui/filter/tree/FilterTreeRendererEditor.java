/*
 * Draws and edits the rows of a filter tree as one reused panel holding, in order, an
 * expand/collapse icon label, a checkbox and a name label. An instance built with isEditor
 * attaches mouse and action listeners and serves as the tree's editor. The renderer and editor
 * getters both store the value and call returnObject, which restyles the shared components for
 * that row. Values that aren't a FilterTreeNode fall back to a DefaultTreeCellRenderer. The
 * listeners act on the node from the last editor call and forward clicks to the
 * FilterTreeController, which toggles expansion or changes selection.
 */
package com.emc.ecs.ui.filter.tree;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterTreeRendererEditor extends AbstractCellEditor implements TreeCellRenderer, TreeCellEditor {

	private final DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
	/**
	 * The "ins 0" constraint and zero gaps around the three columns make the icon, checkbox and
	 * name sit flush; this one panel is returned for every row.
	 */
	private final JPanel renderer = new JPanel(new MigLayout("ins 0", "0![]0![]0![]0!"));
	private final JLabel nameLabel;
	private final JCheckBox checkbox;
	private final I18Ner i18n;
	private final FilterTreeController controller;
	public static final String ROLL_OVER = "ROLL_OVER";
	public static final String CLICKED = "CLICKED";
	/**
	 * Stays null unless the instance is built as an editor; returnObject only uses these listeners
	 * when called in editor mode.
	 */
	private CheckBoxListener checkboxListener;
	private ExpandCollapseListener expandCollapseListener;

	private static final Logger log = LoggerFactory.getLogger(FilterTreeRendererEditor.class);

	private final JLabel expandCollapseLabel;
	/**
	 * Holds the value from the last renderer or editor call; getCellEditorValue casts it to
	 * FilterTreeNode.
	 */
	private Object value;

	public FilterTreeRendererEditor(I18Ner i18n, FilterTreeController controller, boolean isEditor) {
		this.i18n = i18n;
		this.controller = controller;
		renderer.setBackground(i18n.getColor("filter-panel-bg-color"));

		checkbox = new JCheckBox();
		checkbox.setOpaque(false);
		checkbox.setIcon(i18n.getIcon("filter-tree-uncheck"));
		checkbox.setSelectedIcon(i18n.getIcon("filter-tree-check"));

		nameLabel = new JLabel();
		nameLabel.setBackground(i18n.getColor("filter-panel-bg-color"));
		nameLabel.setFont(i18n.getFont("filter-panel-font"));
		nameLabel.setForeground(i18n.getColor("filter-panel-fg-color"));

		expandCollapseLabel = new JLabel();
		expandCollapseLabel.setOpaque(false);

		// Only editor components need listeners, since Swing paints renderer components without
		// delivering input events to them.
		if (isEditor) {
			expandCollapseListener = new ExpandCollapseListener();
			checkboxListener = new CheckBoxListener();

			expandCollapseLabel.addMouseListener(expandCollapseListener);
			checkbox.addActionListener(checkboxListener);
		}

		renderer.add(expandCollapseLabel);
		renderer.add(checkbox);
		renderer.add(nameLabel);
	}

	public Component returnObject(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus, boolean isEditor) {
		Component returnValue = null;

		if ((value != null) && (value instanceof FilterTreeNode)) {
			FilterTreeNode node = (FilterTreeNode) value;
			String name;

			// A device directly under a storage pool also shows its Sds name, looked up through a
			// Handle built from the device's Sds id. Devices under any other parent, and
			// non-device nodes, show only their plain virtual name.
			if (Device.class.isAssignableFrom(node.getHandle().getType())) {
				Device device = (Device) node.getHandled();
				FilterTreeNode parent = (FilterTreeNode) node.getParent();

				if (StoragePool.class.isAssignableFrom(parent.getHandle().getType())) {
					// Display a single level of recursion to get some context
					// for the device
					Sds sds = (Sds) node.getObjectFromModel(new Handle(Sds.class, device.getSdsId()));
					name = i18n.x("filter-panel-tree-dev-format",
							NameHelper.getDeviceName(device, NameHelper.NameProperty.Virtual),
							NameHelper.getSdsName(sds, NameHelper.NameProperty.Virtual));
				} else {
					name = NameHelper.getName(node.getHandled(), NameHelper.NameProperty.Virtual);
				}
			} else {
				name = NameHelper.getName(node.getHandled(), NameHelper.NameProperty.Virtual);
			}
			FilterTreeNode.NodeSelection isSelected = node.isSelected();

			if (!leaf) {
				// A non-leaf row shows the collapse icon when expanded and the expand icon when
				// collapsed.
				expandCollapseLabel.setIcon(expanded ? i18n.getIcon("collapse-idle") : i18n.getIcon("expand-idle"));
			} else {
				expandCollapseLabel.setIcon(null);
				expandCollapseLabel.setOpaque(false);
				// This 20 is important to align the checkboxes
				expandCollapseLabel.setMinimumSize(new Dimension(20, 1));
			}

			// Points both listeners at the row now being edited, so the next click acts on this
			// node and not on an earlier one.
			if (isEditor) {
				expandCollapseListener.setNode(node);
				checkboxListener.setNode(node);
			}

			// The checkbox is shared by all rows, so its unchecked icon is reset on every call.
			// SemiSelected swaps in the semi-check icon while the box stays unselected; only
			// Selected selects the box and shows the check icon.
			if (node.isSelected() == FilterTreeNode.NodeSelection.SemiSelected) {
				checkbox.setIcon(i18n.getIcon("filter-tree-semi-check"));
			} else {
				checkbox.setIcon(i18n.getIcon("filter-tree-uncheck"));
			}

			checkbox.setSelected(isSelected == FilterTreeNode.NodeSelection.Selected);
			// Both Selected and SemiSelected rows get the selected colour; only NotSelected keeps
			// the normal colour.
			nameLabel.setForeground(isSelected != FilterTreeNode.NodeSelection.NotSelected
					? i18n.getColor("filter-panel-selected-fg-color")
					: i18n.getColor("filter-panel-fg-color"));
			nameLabel.setText(null);
			nameLabel.setText(name);
			// The sizes are estimates from measureText, not font metrics; the whole panel is then
			// 20 pixels wider than the label.
			nameLabel.setMinimumSize(measureText(name));
			nameLabel.setPreferredSize(measureText(name));
			renderer.setMinimumSize(rendererWidth(name));
			renderer.setPreferredSize(rendererWidth(name));
			renderer.setOpaque(false);

			returnValue = renderer;
		}

		if (returnValue == null) {
			returnValue = defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
					hasFocus);
		}

		return returnValue;
	}

	/**
	 * Adds 20 pixels to the text estimate. For example, a 6-character name gives max(100, 90) =
	 * 100, so the panel is 120 by 20.
	 */
	private Dimension rendererWidth(String name) {
		Dimension d = measureText(name);

		// Add width from Expand/Collapse icon, check-box, and border widths
		d.width += 20;

		return d;
	}

	private Dimension measureText(String name) {
		// Estimates 15 pixels per character with a floor of 100 and a fixed height of 20. A
		// 10-character name gives 150; anything under 7 characters gives 100.
		return new Dimension(Math.max(100, (15 * name.length())), 20);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// Keeps the value so getCellEditorValue can return its handle later.
		this.value = value;
		return returnObject(tree, value, selected, expanded, leaf, row, hasFocus, false);
	}

	@Override
	public Object getCellEditorValue() {
		// The edited value is the node's Handle, not the node itself.
		return ((FilterTreeNode) value).getHandle();
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
			boolean leaf, int row) {
		this.value = value;
		return returnObject(tree, value, isSelected, expanded, leaf, row, false, true);
	}

	class ExpandCollapseListener extends MouseAdapter {

		private FilterTreeNode node;

		void setNode(FilterTreeNode node) {
			this.node = node;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);

			// Releases within the first 4 pixels of the icon label are ignored; any other release
			// toggles the row's expansion through the controller.
			if ((e.getX() > 4))
				controller.toggleExpandState(new TreePath(node.getPath()));
		}
	}

	class CheckBoxListener implements ActionListener {

		private FilterTreeNode node;

		void setNode(FilterTreeNode node) {
			this.node = node;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Swing has already flipped the checkbox before this listener runs, so isSelected
			// reports the new state.
			log.info("marked " + node.getHandle() + "("
					+ NameHelper.getName(node.getHandled(), NameHelper.NameProperty.Virtual)
					+ ") for filter selection - selected: " + checkbox.isSelected());
			// The selection is applied first, then editing stops so the row returns to the
			// renderer, then the tree repaints to show the new state.
			controller.setSelection(new TreePath(node.getPath()), false);
			stopCellEditing();
			controller.repaintTree();
		}
	}
}
