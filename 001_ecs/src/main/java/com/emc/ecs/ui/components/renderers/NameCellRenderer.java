/*
 * Renders the name column of a tree-like table as three labels: a grip icon, a type icon and the
 * text. Each render sizes the indents from the row's level and grip, and looks up the type icon
 * for the handle's type and severity through a cache kept per renderer. When the cell has no
 * value, it builds the text from the handle, and the tooltip repeats that text. setBackground
 * keeps the two label borders painted in the cell's background colour.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.rows.DeviceTableRow;
import com.emc.ecs.ui.backend.rows.TableRow;
import com.emc.ecs.ui.components.borders.ColoredBorder;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class NameCellRenderer extends AbstractPaneledCellRenderer {
	private static final int ICON = 0;
	private static final int TYPE = 1;
	private static final int TEXT = 2;

	private final JLabel[] labels;
	/**
	 * Indexed by ICON and TYPE only; the text label has no border here.
	 */
	private final ColoredBorder[] borders;

	private final Table<Class<? extends Handled>, TableRow.RowSeverity, Icon> iconTypes;

	public NameCellRenderer(Column column, I18Ner i18n) {
		super(column, i18n);
		setLayout(new MigLayout("insets 0", "0[l, pref!]0[l, pref!]0[l, fill, grow]0", "0[c, grow, fill]0"));

		labels = new JLabel[3];
		for (int idx = 0; idx < labels.length; idx++) {
			labels[idx] = createLabel();
			add(labels[idx]);
		}

		borders = new ColoredBorder[2];
		// The PINK and RED colours are replaced whenever setBackground recolours both borders to
		// the background.
		borders[TYPE] = new ColoredBorder(0, 0, 0, this.margin, Color.PINK);
		borders[ICON] = new ColoredBorder(0, 0, 0, 0, Color.RED);

		labels[TYPE].setBorder(borders[TYPE]);
		labels[ICON].setBorder(borders[ICON]);

		iconTypes = HashBasedTable.create();
	}

	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();

		labels[ICON].setIcon(computeIcon(domainRow));
		// The icon gap and the indent are applied through borders, so they add space without extra
		// layout columns.
		borders[ICON].setLeft(computeIconGap(domainRow));
		labels[TYPE].setIcon(computeTypeIcon(domainRow));

		cellBorder.setLeft(computeIndent(domainRow));

		setFont(labels[TEXT]);
		setText(labels[TEXT], computeText());

		// Set after the text, because the tooltip reads the text label.
		setToolTipText(getFormattedToolTip());

		return this;
	}

	@Override
	protected String getFormattedToolTip() {
		return labels[TEXT].getText();
	}

	private Object computeText() {
		if (value == null) {
			final Handle handle = domainRow.getHandle();
			// With no value, the text is the handle type's simple name plus "-text", translated.
			// Header rows show just that; other rows append the id in lowercase hex, so id 255
			// gives "<type>: ff".
			final String type = i18n.x(String.format("%s-text", handle.getType().getSimpleName()));

			//make header name
			if (isHeaderRow(domainRow)) {
				return type;
			}

			//make long id
			return String.format("%s: %x", type, handle.getId());
		}

		return value;
	}

	private int computeIconGap(TableRow domainRow) {
		int result = 0;
		// Group rows get no gap. Other rows get margin, plus 19 pixels when the row has no grip
		// and is neither a header nor a device row; with margin 4 that is 4 + 19 = 23.
		if (!domainRow.isGroupRow()) {
			result += margin;

			final TableRow.Grip grip = domainRow.getAGrip();
			if (grip == TableRow.Grip.None && !isHeaderRow(domainRow) && !(domainRow instanceof DeviceTableRow)) {
				result += 19; //room for the missing grip icon
			}
		}
		return result;
	}

	private Icon computeIcon(TableRow domainRow) {
		Icon result = null;
		final TableRow.Grip grip = domainRow.getAGrip();
		if (grip != TableRow.Grip.None) {
			result = i18n.getIcon("backend-grip-" + grip.name());
		}

		return result;
	}

	private Icon computeTypeIcon(TableRow domainRow) {
		if (domainRow.isGroupRow()) {
			return null;
		}

		final Class<? extends Handled> type = domainRow.getHandle().getType();
		final TableRow.RowSeverity rowSeverity = domainRow.getRowSeverity();
		// Each (type, severity) pair is resolved through i18n once and then served from iconTypes.
		Icon result = iconTypes.get(type, rowSeverity);
		if (result == null) {
			// Regular severity gives "<Type>-icon"; any other severity inserts its lowercased name
			// and a dash, as "<Type>-<severity>-icon".
			result = i18n.getIcon(String.format("%s-%sicon", type.getSimpleName(), computeSeverityKey(rowSeverity)));
			iconTypes.put(type, rowSeverity, result);
		}

		return result;
	}

	private String computeSeverityKey(final TableRow.RowSeverity rowSeverity) {
		if (rowSeverity == TableRow.RowSeverity.Regular) {
			return "";
		}

		return String.format("%s-", rowSeverity.name().toLowerCase());
	}

	private int computeIndent(TableRow row) {
		// With margin 4, a row at level 2 is indented 2 × 23 = 46 pixels.
		return row.getLevel() * (19 + margin); //icon size plus margin per level
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// borders is null until this constructor assigns it, so an earlier call, such as one from
		// a superclass constructor, skips the recolouring.
		if (borders != null) {
            for (ColoredBorder border : borders) {
                border.setColor(bg);
            }
		}
	}
}
