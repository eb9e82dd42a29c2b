/*
 * Renders a directed-activity cell extended with four job counts: pending and active incoming jobs
 * on the left of the inherited directed-activity components, and active and pending outgoing jobs
 * on the right. createComponents builds the four extra labels, and addComponents places them
 * around whatever the parent adds. On each render the counts are read from the extended value that
 * pillOffCellValue unwraps from the cell. Components flow into the seven MigLayout columns of
 * COL_CONSTRAINTS in add order, so the add order decides which column each label takes.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.Preset;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

class ExtendedDirectedActivityCellRenderer extends DirectedActivityCellRenderer {

    public static final String COL_CONSTRAINTS = "3[r, 50::]3[r, 50::]3[r, fill, 66!]3[c, pref!]3[r, 66!]3[r,50::]3[r, 50::]3";
    public static final String LAYOUT_CONSTRAINTS = "debug, insets 0";

    public static final String ROW_CONSTRAINTS = "0[c, fill, grow]0";

    /**
     * Slots in the renderers array; this slot order differs from the on-screen order, which
     * addComponents sets.
     */
    private static final int ACTIVE_INCOMING_JOBS = 0;
    private static final int PENDING_INCOMING_JOBS = 1;
    private static final int PENDING_OUTGOING_JOBS = 2;
    private static final int ACTIVE_OUTGOING_JOBS = 3;

    private JLabel[] renderers;
    /**
     * Set by pillOffCellValue; it is null when the cell or its value is null, and then every count
     * renders as null.
     */
    protected Column.ExtendedDirectedActivity extended;

    private Long activeIncomingJobs;
    private Long pendingIncomingJobs;
    private Long pendingOutgoingJobs;
    private Long activeOutgoingJobs;

    ExtendedDirectedActivityCellRenderer(Column column, I18Ner i18n) {
        super(column, i18n);
        setLayout(new MigLayout(LAYOUT_CONSTRAINTS, COL_CONSTRAINTS, ROW_CONSTRAINTS));
    }

    @Override
    protected void createComponents() {
        renderers = new JLabel[4];
        super.createComponents();
        for (int i = 0; i < renderers.length; i++) {
            renderers[i] = createLabel();
            renderers[i].setHorizontalAlignment(SwingConstants.TRAILING);
        }
        // Clears the borders of the labels the parent created, and the whole cell gets a left grid
        // line of width verticalGrid instead.
        for (JLabel label : labels) {
            label.setBorder(null);
        }

        cellBorder.setLeft(verticalGrid);
    }

    @Override
    protected void addComponents() {
        // The incoming labels fill the leftmost columns (pending, then active) and the outgoing
        // labels fill the rightmost (active, then pending). This matches the Pending, Active,
        // middle, Active, Pending order of the header renderer; the "id" strings only name the
        // components.
        add(renderers[PENDING_INCOMING_JOBS], "id pij");
        add(renderers[ACTIVE_INCOMING_JOBS], "id aij");

        super.addComponents();

        add(renderers[ACTIVE_OUTGOING_JOBS], "id aoj");
        add(renderers[PENDING_OUTGOING_JOBS], "id poj");
    }

    @Override
    protected Component getTableCellRendererComponent() {
        super.getTableCellRendererComponent();

        //Color override for active rebal
        if (column == Column.RebalanceExtendedDirected) {
            // The RebalanceExtendedDirected column always takes its colours from the
            // RebalancePlanning preset keys; every other column formats the key from the current
            // preset, as "<preset>-capacity-degraded-active-color".
            activeColor = i18n.getColor(String.format("%s-capacity-degraded-active-color", Preset.RebalancePlanning));
            pendingColor = i18n.getColor(String.format("%s-capacity-degraded-pending-color", Preset.RebalancePlanning));
        } else {
            activeColor = i18n.getColor(String.format("%s-capacity-degraded-active-color", preset));
            pendingColor = i18n.getColor(String.format("%s-capacity-degraded-pending-color", preset));
        }

        // A null extended value clears all four counts instead of keeping the numbers of the
        // previously rendered cell.
        activeIncomingJobs  = (extended == null) ? null : extended.getActiveIncomingJobs();
        pendingIncomingJobs = (extended == null) ? null : extended.getPendingIncomingJobs();
        pendingOutgoingJobs = (extended == null) ? null : extended.getPendingOutgoingJobs();
        activeOutgoingJobs  = (extended == null) ? null : extended.getActiveOutgoingJobs();


        // Dimming is chosen per direction: when the incoming side is dimmed, both incoming labels
        // take dimmedColor whether they are active or pending, and the same holds for the outgoing
        // side.
        setForeground(renderers[ACTIVE_INCOMING_JOBS],  (isIncomingDimmed) ? dimmedColor : activeColor);
        setForeground(renderers[PENDING_INCOMING_JOBS], (isIncomingDimmed) ? dimmedColor : pendingColor);
        setForeground(renderers[PENDING_OUTGOING_JOBS], (isOutgoingDimmed) ? dimmedColor : pendingColor);
        setForeground(renderers[ACTIVE_OUTGOING_JOBS],  (isOutgoingDimmed) ? dimmedColor : activeColor);


        setText(renderers[ACTIVE_INCOMING_JOBS],  activeIncomingJobs);
        setText(renderers[PENDING_INCOMING_JOBS], pendingIncomingJobs);
        setText(renderers[PENDING_OUTGOING_JOBS], pendingOutgoingJobs);
        setText(renderers[ACTIVE_OUTGOING_JOBS],  activeOutgoingJobs);

        setFont(renderers[ACTIVE_INCOMING_JOBS]);
        setFont(renderers[PENDING_INCOMING_JOBS]);
        setFont(renderers[PENDING_OUTGOING_JOBS]);
        setFont(renderers[ACTIVE_OUTGOING_JOBS]);
        return this;
    }

    @Override
    protected void pillOffCellValue() {
        // Unchecked cast: the column must supply CellValue<ExtendedDirectedActivity>, otherwise
        // the assignment to extended throws ClassCastException; setTimeStamp receives the cell
        // even when it is null.
        CellValue<Column.ExtendedDirectedActivity> cell = (CellValue<Column.ExtendedDirectedActivity>) value;
        setTimeStamp(cell);
        extended =  (cell == null) ? null : cell.getValue();
        // The inherited directed value comes from inside the extended value, so a null cell, a
        // null value or a null extended value all leave directed null.
        directed = (extended == null) ? null : (extended).getDirected();
    }

    @Override
    public String getColConstraints() {
        return COL_CONSTRAINTS;
    }
}
