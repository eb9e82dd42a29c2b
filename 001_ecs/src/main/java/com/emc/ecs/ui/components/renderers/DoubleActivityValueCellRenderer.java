/*
 * Renders a CellValue holding a ScaledValue array as centered bandwidth texts placed side by side,
 * one DefaultTableCellRenderer per element. Each render empties the panel and re-adds one child
 * per array element. Color and font setters are forwarded to both child renderers so they match
 * the panel.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Visual formatting of paired bandwidth cell values.
 * 
 * 
 */
class DoubleActivityValueCellRenderer extends JPanel 
		implements TableCellRenderer {

	private final I18Ner i18n;
	/**
	 * There are two child renderers, and each array element is drawn by the renderer at its own
	 * index.
	 */
	private final DefaultTableCellRenderer[] cells;

	/**
	 * @param i18n source for visual attributes
	 */
	public DoubleActivityValueCellRenderer(I18Ner i18n){
		super(new MigLayout("insets 0", "0[c, fill, grow, shrink]0", "0[c, fill, grow, shrink]0"));
		this.i18n = i18n;
		
		cells = new DefaultTableCellRenderer[2];
		
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new DefaultTableCellRenderer();
			cells[i].setHorizontalAlignment(SwingConstants.CENTER);
			cells[i].setVerticalAlignment(SwingConstants.CENTER);
			add(cells[i]);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		
		// Clears the children added by the previous render, since this one instance is reused for
		// every cell.
		removeAll();
		
		CellValue<ScaledValue[]> cellValue = (CellValue<ScaledValue[]>)value;

		// A null CellValue or a null array leaves the panel empty.
		if(cellValue != null){

			// Guard against a missing value array.
			ScaledValue[] values = cellValue.getValue();
			int length = 0;
			if (null != values) {
				length = values.length;
			}
						
			for(int i=0; i<length; i++){
				ScaledValue scaled = values[i];
				// A null element shows as empty text; other elements use the "bandwidth" pattern
				// with the value and its binary scale.
				value = (scaled == null) ? "" 
						: i18n.x("bandwidth", scaled.getValue(), 
								scaled.getScaleBinary());
				// DefaultTableCellRenderer returns itself here, so this re-adds the child renderer
				// now holding the text.
				add(cells[i].getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col));
			}
		}
		
		return this;
	}


	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// cells is still null when JPanel's constructor calls this override, hence the check;
		// setForeground and setFont need it for the same reason.
		if (null != cells) {
			for (int i = 0; i < cells.length; i++) {
				cells[i].setBackground(bg);
			}
		}
	}
	
	@Override
	public void setForeground(Color bg) {
		super.setForeground(bg);
		if (null != cells) {
			for (int i = 0; i < cells.length; i++) {
				cells[i].setForeground(bg);
			}
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (null != cells) {
			for (int i = 0; i < cells.length; i++) {
				cells[i].setFont(font);
			}
		}
	}
}
