/*
 * Shows an enum cell value as its localized text in one left-aligned label, with an optional
 * expand icon. The icon marks protection-domain rows in the two IO priority policy columns when
 * the hierarchy lists storage pools first.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.HierarchyOrder;
import com.emc.ecs.ui.backend.rows.TableRow;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class EnumCellRenderer extends AbstractPaneledCellRenderer {

	private final JLabel label;

	/**
	 * @param column the column this renders
	 * @param i18n source for visual attributes
	 */
	public EnumCellRenderer(Column column, I18Ner i18n){
		super(column, i18n);
		setLayout(new MigLayout("insets 0", "6[c, fill, grow]6", "0[c, grow, fill]0"));
		
		label = createLabel();
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setIconTextGap(0);
		add(label);
	}

	/* (non-Javadoc)
	 * @see com.emc.ecs.ui.components.renderers.AbstractPaneledCellRenderer#getTableCellRendererComponent()
	 */
	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();
		
		// Non-null values must be Enum constants; any other type throws ClassCastException here.
		setText(label, (value == null) ? value 
				: i18n.x((Enum<?>)value));

		setIcon(label, getFormattedIcon());

		return this;
	}
	
	private Icon getFormattedIcon() {
		Icon result = null;
		// All four conditions must hold: one of the two policy columns, a row whose handle type is
		// ProtectionDomain or a subtype, an Expand grip, and StoragePoolFirst ordering.
		if((column == Column.RebalanceIOPriorityPolicy ||
		    column == Column.RebuildIOPriorityPolicy) && 
				ProtectionDomain.class.isAssignableFrom(domainRow.getHandle().getType()) &&
				domainRow.getAGrip() == TableRow.Grip.Expand &&
				order == HierarchyOrder.StoragePoolFirst) {
			result = i18n.getIcon("latency-more-icon");
		}
		return result;
	}
}
