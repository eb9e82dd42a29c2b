/*
 * Renders a cell's own value as a centered checkbox icon, with both icons loaded once in the
 * constructor.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Use this class to cell render boolean columns in the Table Model as checkbox
 * icons.
 */
class BooleanCellRenderer extends AbstractPaneledCellRenderer {

	protected final ImageIcon trueIcon;
	protected final ImageIcon falseIcon;
	protected final JLabel label;

	public BooleanCellRenderer(final Column column, final I18Ner i18n) {
		super(column, i18n);
		setLayout(createLayout());
		label = createLabel();
		label.setHorizontalAlignment(SwingConstants.CENTER);
		add(label);
		trueIcon = i18n.getIcon("checkbox-checked");
		falseIcon = i18n.getIcon("checkbox-unchecked");
	}

	/**
	 * Overridable layout: one centered, filling column with 6 px side gaps and no vertical insets.
	 */
	protected MigLayout createLayout() {
		return new MigLayout("insets 0", "6[c, fill, grow]6",
				"0[c, grow, fill]0");
	}

	@Override
	public Component getTableCellRendererComponent() {
		// The base hook runs first so the border and background are reset before the icon is set.
		super.getTableCellRendererComponent();
		label.setIcon(getFormattedIcon());
		return this;
	}

	protected Icon getFormattedIcon() {
		Icon icon = null;
		// Only Boolean values match; null or any other type leaves the label with no icon.
		if (Boolean.TRUE.equals(value)) {
			icon = trueIcon;
		} else if (Boolean.FALSE.equals(value)) {
			icon = falseIcon;
		}
		return icon;
	}
}
