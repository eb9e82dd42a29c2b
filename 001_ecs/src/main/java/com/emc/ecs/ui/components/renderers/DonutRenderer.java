/*
 * Shows a single donut chart filling the cell, fed from the DonutBinding inside the cell's
 * CellValue. The donut is hidden for null values and group rows. Otherwise the binding's totals,
 * breakdown values and flags go to donut.set and the donut is shown.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.components.donut.Donut;
import com.emc.ecs.ui.components.donut.TableDonut;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;

import net.miginfocom.swing.MigLayout;

public class DonutRenderer extends AbstractPaneledCellRenderer {

	private final Donut donut;
	private IBound.DonutBinding<Column> binding;

	public DonutRenderer(Column column, I18Ner i18n) {
		super(column, i18n);
		setLayout(new MigLayout("insets 0", 
				"0[c, fill, grow]0", "0[c, grow, fill]0"));

		donut = new TableDonut(i18n);
		// With hidemode 3 the hidden donut takes no space in the layout.
		add(donut, "hidemode 3");
		useOverlay = false;
	}

	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();
		
		if(value == null || domainRow.isGroupRow()){
			donut.setVisible(false);
		} else {
			CellValue<IBound.DonutBinding<Column>> cell = (CellValue<IBound.DonutBinding<Column>>)value;
			setTimeStamp(cell);
			binding = (cell == null) ? null : (IBound.DonutBinding<Column>) cell.getValue();
		
			// A null binding leaves the donut holding the values from its previous render, yet it
			// is still made visible.
			if (null != binding) {
				donut.set(binding.totalValue,
						binding.goodValue, 
						binding.degradedValue,
						binding.unavailableValue,
						binding.spareValue,
						binding.unreachable,
						binding.decreased, 
						binding.snapshot);
			}

			donut.setVisible(true);
		}
		
		return this;
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// The check covers calls made before the constructor assigns donut, such as from the
		// superclass constructor.
		if (null != donut) {
			donut.setBackground(bg);
		}
	}
}
