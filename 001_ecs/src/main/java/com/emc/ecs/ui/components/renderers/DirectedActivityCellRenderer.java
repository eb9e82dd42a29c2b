/*
 * Renders a directional bandwidth cell as three labels: incoming value, direction icon and
 * outgoing value. Each render takes the DirectedActivity from a CellValue and picks the grid line
 * side from the preset and column. It switches the layout when the row is an aggregator, then
 * fills the labels and colors them by column. A zero value on a side other than the active
 * direction is dimmed. The fields cell, directed, direction, incoming and outgoing are per-render
 * state shared by the helpers and visible to subclasses.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.Column.DirectedActivity;
import com.emc.ecs.ui.backend.Column.Direction;
import com.emc.ecs.ui.backend.Preset;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Visual formatting of directional bandwidth cell values.
 * 
 * 
 */
class DirectedActivityCellRenderer extends AbstractPaneledCellRenderer {

	/**
	 * Four columns with 6 px padding: incoming at least 66 px and growing, the centered icon,
	 * outgoing fixed at 66 px, and a growing filler.
	 */
	public static final String COL_CONSTRAINTS = "6[r, 66:66:, fill, grow][c, fill][r, fill, 66!][fill, grow]6";

	/**
	 * Label indexes, in layout order.
	 */
	private final int IN = 0;
	private final int DIR = 1;
	private final int OUT = 2;
	
	protected final JLabel[] labels;
	/**
	 * When false, isAggregator never returns true, so every row uses the normal layout.
	 */
	private final boolean aggregate;

	protected Color activeColor;
	protected Color pendingColor;
	
	protected CellValue<DirectedActivity> cell;
	protected DirectedActivity directed;
	protected Direction direction;
	protected ScaledValue incoming;
	protected ScaledValue outgoing;
	protected boolean isIncomingDimmed;
	protected boolean isOutgoingDimmed;
	protected Color dimmedColor;

	/**
	 * @param column the column this renders
	 * @param i18n source for visual attributes
	 */
	public DirectedActivityCellRenderer(Column column, I18Ner i18n){
		this(column, i18n, false);
	}

	/**
	 * @param column the column this renders
	 * @param i18n source for visual attributes
	 */
	public DirectedActivityCellRenderer(Column column, I18Ner i18n, boolean aggregate){
		super(column, i18n);
		this.aggregate = aggregate;
		setLayout(new MigLayout("insets 0", 
				getColConstraints(), "0[c, fill, grow]"));
		activeColor = i18n.getColor("capacity-degraded-active-color");
		pendingColor = i18n.getColor("capacity-degraded-pending-color");
		
		labels = new JLabel[3];
		// Labels are created before they are added because addComponents reads the filled array;
		// subclasses can override either step.
		createComponents();
		addComponents();
	}

	protected void addComponents() {
		for (int i = 0; i < labels.length; i++) {
			String id = "directed" + i;
			// Each label gets a MigLayout id from "directed0" to "directed2" by its index.
			add(labels[i], "id " + id);
		}
	}

	protected void createComponents() {
		for (int i = 0; i < labels.length; i++) {
			labels[i] = createLabel();
			labels[i].setHorizontalAlignment(SwingConstants.TRAILING);
		}
	}

	/* (non-Javadoc)
	 * @see com.emc.ecs.ui.components.renderers.AbstractPaneledCellRenderer#getTableCellRendererComponent()
	 */
	@Override
	protected Component getTableCellRendererComponent() {

		if (preset == Preset.Monitor && column == Column.RebalanceDirected){
			// Monitor page puts the grid line on the right
			cellBorder.setRight(verticalGrid);
		} else {
			cellBorder.setLeft(verticalGrid);
		}

		super.getTableCellRendererComponent();
		
		dimmedColor = i18n.getColor("backend-dimmed-color");
		// Updates cell and directed before the fields below are derived from them.
		pillOffCellValue();

		boolean groupRow = domainRow.isGroupRow();
		// Aggregator rows switch to two size-grouped growing side columns, which keep the icon and
		// the fixed-width outgoing value centered.
		boolean aggregator = isAggregator();
		((MigLayout) getLayout()).setColumnConstraints(!aggregator ? getColConstraints() : 
			"6::[grow, sg]0[l, fill, pref!]0[r, fill, grow, 66!]0[grow, sg]6::");

		// Group rows and a missing activity clear the direction and both values. Aggregator rows
		// also drop incoming, leaving only the icon and the outgoing value.
		direction = (directed == null || groupRow) ? null : directed.getDirection();
		incoming = (directed == null || groupRow || aggregator) ? null : directed.getIncoming();
		isIncomingDimmed = isDimmed(Direction.Incoming, incoming);
		outgoing = (directed == null || groupRow) ? null : directed.getOutgoing();
		isOutgoingDimmed = isDimmed(Direction.Outgoing, outgoing);

		setText(labels[IN], (incoming == null) ? incoming 
				: i18n.x("bandwidth", incoming.getValue(), incoming.getScaleBinary()));
		// The icon key joins the column, an optional "-aggregator" marker and the direction name,
		// e.g. "RebalanceDirected-aggregator-Both-icon".
		setIcon(labels[DIR], (null == direction) 
				? null : i18n.getIcon(String.format("%s%s-%s-icon", column, 
						(isAggregator() ? "-aggregator" : ""), direction.name())));
		setText(labels[OUT], (outgoing == null) ? outgoing 
				: i18n.x("bandwidth", outgoing.getValue(), outgoing.getScaleBinary()));

		Color fgColor;
		// Rebalance columns use the good color, rebuild columns the degraded color, and all others
		// the default foreground; the dimming below overrides this for each side.
		switch (column) {
			case RebalanceDirected:
			case RebalanceExtendedDirected:
				fgColor = i18n.getColor("beigel-color-good");
				break;
			case RebuildDirected:
			case BackwardRebuildDirected:
			case BackwardRebuildExtendedDirected:
			case ForwardRebuildDirected:
			case ForwardRebuildExtendedDirected:
				fgColor = i18n.getColor("capacity-degraded-color");
				break;
			default:
				fgColor = i18n.getColor("backend-fg-color");
				break;
		}

		setForeground(labels[IN], isIncomingDimmed ? i18n.getColor("backend-dimmed-color") : fgColor);
		setForeground(labels[OUT], isOutgoingDimmed ? i18n.getColor("backend-dimmed-color") : fgColor);
		
		for (JLabel label : labels) {
			setFont(label);
		}
		
		return this;
	}

	protected String getColConstraints() {
		return COL_CONSTRAINTS;
	}
	
	/**
	 * Returns false unless aggregate is set, and the rebalance column aggregates only on the
	 * Monitor preset. Otherwise it is true when the row's handle type is System, ProtectionDomain
	 * or StoragePool, or a subtype of one.
	 */
	private boolean isAggregator() {
		if(!aggregate){
			return false;
		} else if(column == Column.RebalanceDirected && 
				preset != Preset.Monitor){
			return false;
		} else {
			Class<? extends Handled> type = domainRow.getHandle().getType();
			return (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(type) || 
					ProtectionDomain.class.isAssignableFrom(type) ||
					StoragePool.class.isAssignableFrom(type));
		}
	}

	/**
	 * A side is dimmed only when its value equals ScaledValue.ZERO_BINARY and the current
	 * direction is neither that side nor Both. For example, with direction Incoming a zero
	 * outgoing value is dimmed, while a zero incoming value keeps full color.
	 */
	private boolean isDimmed(Direction dir, ScaledValue v) {
		boolean result = (direction != dir && direction != Direction.Both);
		if(!ScaledValue.ZERO_BINARY.equals(v)){
			result = false;
		}
		return result;
	}
	
	protected void pillOffCellValue() {
		// Only a CellValue updates cell and directed. A null value clears them; any other value
		// leaves them as they were.
		if(value instanceof CellValue<?>) {
			cell = (CellValue<DirectedActivity>)value;
			setTimeStamp(cell);
			directed = (cell == null) ? null : cell.getValue();
		} else if(value == null) {
			cell = null;
			directed = null;
		}
	}
	
}
