/*
 * Renders one or more direction icons in a cell. On each render every label is removed and a new
 * one is created for each Direction in the value, which may be a bare Direction or a CellValue
 * holding one Direction or an array of them. setIcons then picks each icon from the direction and
 * a column: the renderer's own column when there is a single label, or the matching entry of
 * columns when there are several.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

class MultiActivityDirectionCellRenderer extends AbstractPaneledCellRenderer {
	private final Column[] columns;
	private Column.Direction[] directions;

	public MultiActivityDirectionCellRenderer(I18Ner i18n, Column column, Column... columns) {
		super(column, i18n);
		this.columns = columns;
		// One slot per sub-column: a cell may hold at most columns.length directions, or add()
		// indexes past the end of this array.
		this.directions = new Column.Direction[columns.length];
		setLayout(new MigLayout("insets 0", "0[c, fill, grow]0", "0[c, fill, grow]0"));
	}

	@Override
	public Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();

		removeAll();

		if (value != null && value instanceof CellValue) {
			final CellValue cellValue = (CellValue) this.value;
			setTimeStamp(cellValue);

			Object cellvalue = cellValue.getValue();
			if (cellvalue instanceof Column.Direction) {
				add((Column.Direction) cellvalue);
			} else {
				final Column.Direction[] cell = (Column.Direction[]) cellvalue;
				if (cell != null) {
					for (int i = 0; i < cell.length; i++) {
						add(cell[i]);
					}
				}
			}

		} else if (value instanceof Column.Direction) {
			add((Column.Direction) this.value);
		}

        setIcons();

		return this;
	}

	private void add(Column.Direction direction) {
		JLabel label = createLabel();
		// The slot index is the component count before this label is added, so directions[i]
		// always belongs to component i.
		directions[getComponentCount()] = direction;
		add(label);
	}

	private void setIcons() {
		if (getComponentCount() <= 0) {
			return;
		}
		if (getComponentCount() == 1) {
			// The key "<column>-<DIRECTION>-icon" uses the column's toString and the direction's
			// name; a null direction leaves the label without an icon.
			setIcon((JLabel) getComponent(0), directions[0], column);
		} else {
			for (int i = 0; i < getComponentCount(); i++) {
				setIcon((JLabel) getComponent(i), directions[i], columns[i]);
			}
		}
	}

	private void setIcon(JLabel label, Column.Direction direction, Column theColumn) {
		setIcon(
				label,
				direction == null ? null : i18n.getIcon(String.format("%s-%s-icon", theColumn, direction.name())));
	}

	@Override
	protected JLabel createLabel() {
		JLabel label = super.createLabel();
		// Transparent, so the panel's background shows through behind each centred icon.
		label.setOpaque(false);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		return label;
	}
}
