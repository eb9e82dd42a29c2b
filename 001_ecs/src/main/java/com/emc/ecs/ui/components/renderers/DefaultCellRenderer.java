package com.emc.ecs.ui.components.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Visual formatting of most backend cells.
 * 
 * 
 */
public class DefaultCellRenderer extends JPanel 
		implements TableCellRenderer {

	/**
	 * The icon label is added first, so it takes the fixed preferred-width left column and the
	 * text takes the growing one.
	 */
	private static final int ICON = 0;
	private static final int TEXT = 1;
	
	private final JLabel[] labels;

	public DefaultCellRenderer(){
		super();
		MigLayout mgr = new MigLayout("insets 0", 
				"0[l, pref!]0[r, fill, grow]0", "0[c, grow, fill]0");
		setLayout(mgr);
		labels = new JLabel[2];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = new JLabel();
			labels[i].setOpaque(false);
			labels[i].setIconTextGap(0);
			add(labels[i]);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Only the text changes here. Selection, focus, row and column are ignored, so colours and
		// font stay whatever was last set on this shared instance.
		JLabel label = labels[TEXT];
		setText(label, value);
		return this;
	}
	
	private void setText(JLabel label, Object value) {
		// Null shows as an empty cell rather than "null".
		label.setText(null == value ? "" : (String.valueOf(value)));
	}
	
	/**
	 * Colour and font go to the text label only. The icon label keeps its defaults.
	 */
	@Override
	public void setForeground(Color fg) {

		// Labels not yet allocated... skip this for now.
		if (null == labels) {
			return;
		}
		
		labels[TEXT].setForeground(fg);
	}

	@Override
	public void setFont(Font font) {

		// Labels not yet allocated... skip this for now.
		if (null == labels) {
			return;
		}

		labels[TEXT].setFont(font);
	}

	public void setIcon(Icon icon) {

		// Labels not yet allocated... skip this for now.
		if (null == labels) {
			return;
		}
		
		labels[ICON].setIcon(icon);
	}
	
	public void setHorizontalAlignment(int alignment) {
		
		// Labels not yet allocated... skip this for now.
		if (null == labels) {
			return;
		}

		labels[TEXT].setHorizontalAlignment(alignment);
	}

}
