/*
 * Paints a column header as a title label plus an optional icon label on the background color,
 * both carrying a shared bottom border. The title comes from the i18n entry keyed by the Column
 * class name and the column. put() switches both labels between that plain title and a keyed,
 * highlighted variant. getTableCellRendererComponent ignores its table arguments, so the header
 * shows whatever the constructor and the last put() left in place.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class DefaultHeaderRenderer extends JPanel implements TableCellRenderer {
	
	/**
	 * This is static, so one border serves every instance. The first instance constructed builds
	 * it from its own i18n and background color, and all later instances reuse it.
	 */
	protected static Border border = null;

	protected final JLabel label;
	protected final JLabel icon;
	protected final I18Ner i18n;

	private final Column column;
	private final boolean useIcon;

	public DefaultHeaderRenderer(I18Ner i18n, Column column){
		this(i18n, column, false);
	}
	
	public DefaultHeaderRenderer(I18Ner i18n, Column column, boolean useIcon){
		// The title takes the growing left column and the icon gets a preferred-size right column,
		// with 3 px outer padding.
		super(new MigLayout("insets 0", 
				"3[l, fill, grow]0[r, pref!, shrink]3", 
				"[c, grow, fill]"));
		this.i18n = i18n;
		this.column = column;
		this.useIcon = useIcon;
		Color bgColor = i18n.getColor("ecs-bg-color");
		setBackground(bgColor);
		
		label = createLabel(i18n);
		label.setText(getOriginalText());
		icon = createLabel(i18n);
		icon.setIconTextGap(0);
		// Both labels must exist before addComponents runs; it adds the icon label only when
		// useIcon is set.
		addComponents();
		
		if(null == border){
			border = createBorder(i18n, bgColor);
		}

		label.setBorder(border);
		icon.setBorder(border);
	}
	
	/**
	 * The outer border is a background-colored bottom gap of backend-system-grid-line-px, and the
	 * inner border is a foreground line of backend-grid-vertical-line-px just above it. Both sizes
	 * are parsed with Integer.valueOf, which throws NumberFormatException if the text is not an
	 * integer.
	 */
	protected CompoundBorder createBorder(I18Ner i18n,
			Color bgColor) {
		Color fgcolor = i18n.getColor("ecs-fg-color");

		// Bottom aligned line color is foreground
		Integer bottom = Integer.valueOf(i18n.x("backend-grid-vertical-line-px"));
		Border lineBorder = BorderFactory.createMatteBorder(0, 0, bottom, 0, fgcolor);
		
		// Spacing color is background
		int gap = Integer.valueOf(i18n.x("backend-system-grid-line-px"));
		Border gapBorder = BorderFactory.createMatteBorder(0, 0, gap, 0, bgColor);
		
		return BorderFactory.createCompoundBorder(gapBorder, lineBorder);
	}

	protected void addComponents() {
		add(this.label);
		if(useIcon){
			add(this.icon);
		}
	}
	
	protected JLabel createLabel(I18Ner i18n) {
		JLabel newLabel = new JLabel();
		newLabel.setOpaque(false);
		Color fgcolor = i18n.getColor("ecs-fg-color");
		newLabel.setForeground(fgcolor);
		newLabel.setFont(i18n.getFont("backend-title-font"));
		return newLabel;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		return this;
	}

	public void setHorizontalAlignment(int alignment) {
		label.setHorizontalAlignment(alignment);
	}

	/**
	 * UI change shuttle for header rendering.
	 * 
	 * @param key unique to the instance 
	 * @param value indicates if highlighting is enabled for the instance 
	 */
	public void put(String key, Object value) {
		// Only Boolean.TRUE turns highlighting on. Null, false or any other object restores the
		// original title and clears the icon.
		boolean b = Boolean.TRUE.equals(value);
		// For example, key "filter" loads "backend-header-filter-icon". The icon is set even when
		// the icon label was never added to the panel.
		icon.setIcon(b ? i18n.getIcon(String.format("backend-header-%s-icon", key)) : null);
		label.setText(b ? getFilteredText(key) : getOriginalText());
	}


	private String getFilteredText(String key) {
		String textKey = String.format("backend-header-%s-text", key);
		// The "backend-header-<key>-text" entry is a format pattern that receives the original
		// title as its argument.
		return String.format(i18n.x(textKey), getOriginalText());
	}

	private String getOriginalText() {
		// The key is the Column class name, a dot, and the column's string form.
		return i18n.x(Column.class.getName() + "." + column);
	}

}
