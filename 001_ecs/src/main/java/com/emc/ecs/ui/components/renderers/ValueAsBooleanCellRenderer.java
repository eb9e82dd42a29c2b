/*
 * Shows a cell as a boolean icon plus localized text. A value found in a fixed set of false values
 * counts as false, any other non-null value as true, and null gives no icon and no text.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.ImmutableSet;

import java.awt.Component;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class ValueAsBooleanCellRenderer<E> extends BooleanCellRenderer {
	private final Set<E> falseValue;
	private final JLabel text;

	public ValueAsBooleanCellRenderer(final Column column, final I18Ner i18n, final E ...falseValues) {
		super(column, i18n);
		// Copied into an immutable set, so duplicates collapse. Matching uses equals, so an
		// Integer 0 does not match a Long 0.
		falseValue = ImmutableSet.copyOf(falseValues);
		text = createLabel();
		add(text);
	}


	@Override
	protected MigLayout createLayout() {
		return new MigLayout(
				"insets 0", 
				"3[l, pref!]3[l, grow, fill]3", 
				"0[c, grow, fill]0");
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) { 
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setText(text, getFormattedText());
		return this;
	}

	@Override
	protected Icon getFormattedIcon() {
		Icon icon = trueIcon;
		if (value == null) {
			icon = null;
		} else if (falseValue.contains(value)) {
			icon = falseIcon;
		}
		return icon;
	}

	protected String getFormattedText() {
		String result = null;
		if (value != null) {
			// The key joins the column, the value's simple class name and the value; for example,
			// a Boolean true gives a key ending in -Boolean-true.
			result = i18n.x(String.format("%s-%s-%s", column, value.getClass().getSimpleName(), value));
		}
		return result;
	}
}
