/*
 * Builds the Swing update commands behind a property sheet's capacity, health, workload,
 * data-movement, cache, activity and alert sections. Each create...PropsList method registers
 * FastChangingCommand instances in a CommandsListHashMap keyed by a Property name, and one key can
 * collect several commands whose insertion order is kept. A command either does its work in an
 * overridden execute that posts a Runnable through SwingUtilities.invokeLater, or returns that
 * work as the Runnable from actualCommand. Commands that combine several counters cache the latest
 * values in the oldValues map handed to them, and several keep the oldest polling time of their
 * inputs for setAged, which marks widgets through the "AGED" client property. The row and column
 * enums fix the table positions these commands write to.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.model.Workload;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.components.donut.Donut;
import com.emc.ecs.ui.components.donut.PropSheetDonut;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to configure the common properties of
 * the PropSheet with the appropriate commands
 *
 */
class CommonControllerConfigurator {

    /**
     * Written to only by the cache-size command, when rendering that field throws a
     * NullPointerException.
     */
    private static final Logger log = LoggerFactory.getLogger(CommonControllerConfigurator.class);
    /**
     * Assigned from outside this class. Every command, calcValueColor and updateAlertsPanel
     * dereference it, so it has to be set before the first update or alert refresh runs.
     */
    static I18Ner i18n;

    /**
     * The following enum matches the row number for each entry in the capacity table
     */
    enum CapacityTableRows {
        /**
         * Indexes 0 to 6 are rows of the 'capacity' table when the sheet has a spare row;
         * commandForDecreased moves DECREASED to index 5 when withSpare is false. The enum names
         * also serve as oldValues keys through toString, e.g. "MAX" and "THIN", for
         * updateCapacityRow and the bagel command.
         */
        MAX(0),
        IN_USE(1),
        THICK(2),
        THIN(3),
        SNAP(4),
        SPARE(5),
        DECREASED(6),
        /**
         * LIMIT is never used as a table index here: the MAX percentage loop skips it, and the
         * bagel command only uses its name as an oldValues key, so 99 only has to stay clear of
         * the real row indexes.
         */
        LIMIT(99);

        private final int number;

        CapacityTableRows(int number) {
            this.number = number;
        }

        /**
         * Returns the table row index. Every command uses it rather than ordinal(), so an entry's
         * index may differ from its declaration position, as LIMIT shows.
         */
        public int i() {
            return number;
        }
    }

    /**
     * The following enum matches the row number for each entry in the workload table
     */
    enum WorkloadTableRows {
        /**
         * Rows of the 'workload-r' and 'workload-w' tables. PRIMARY and SECONDARY show their own
         * counters, TOTAL is their sum, REBUILD sums forward and backward rebuild, and REBALANCE
         * shows a single counter and is never summed.
         */
        PRIMARY(0),
        SECONDARY(1),
        TOTAL(2),
        REBUILD(3),
        REBALANCE(4);

        private final int number;

        WorkloadTableRows(int number) {
            this.number = number;
        }

        public int i() {
            return number;
        }
    }

    /**
     * The following enum matches the row number for each entry in the health table
     */
    enum HealthTableRows {
        PROTECTED(0),
        DEGRADED(1),
        FAILED(2),
        UNAVAIL(3);

        private final int number;

        HealthTableRows(int number) {
            this.number = number;
        }

        public int i() {
            return number;
        }
    }

    /**
     * The following enum matches the column number for each column in the data-movement table
     */
    enum DataMovementTableColumn {
        /**
         * Columns start at 1, and column 0 is never written by these commands. Combined with a row
         * name they form oldValues keys such as "FWD_REBUILD1", and the data-movement command
         * walks columns 1 to 3 in numeric order.
         */
        TOTAL(1),
        ACTIVE(2),
        PENDING(3);

        private final int number;

        DataMovementTableColumn(int number) {
            this.number = number;
        }

        public int i() {
            return number;
        }
    }

    /**
     * The following enum matches the row number for each entry in the data-movement table
     */
    enum DataMovementTableRows {
        /**
         * Rows of the 'data-movement' table. TOTAL takes its color from the cached rebuild values
         * in the same column, and AT_REST is only ever given a TOTAL (column 1) value.
         */
        FWD_REBUILD(0),
        BCK_REBUILD(1),
        REBALANCE(2),
        TOTAL(3),
        AT_REST(4);

        private final int number;

        DataMovementTableRows(int number) {
            this.number = number;
        }

        public int i() {
            return number;
        }
    }

    /**
     * The following enum matches the row number for each entry in the rebuild-rebalance-jobs table
     */
    enum DataMovementJobsRow {
        /**
         * Rows of the 'rebuild-rebalance-jobs' table, each holding an active count in column 1 and
         * a pending count in column 2. The row name plus the column number forms oldValues keys
         * like "FWD_IN1".
         */
        FWD_IN(0), FWD_OUT(1), BCK_IN(2), BCK_OUT(3), REBALANCE_IN(4), REBALANCE_OUT(5);

        private final int number;

        DataMovementJobsRow(int number) {
            this.number = number;
        }

        public int i() {
            return number;
        }
    }

    /**
     * The following enum matches the capacity color type used when updating the relevant counter values in the table
     */
    enum ValueType {
        /**
         * Selects the foreground color in calcValueColor(double, ValueType). REBUILD_REBALANCE and
         * GENERAL have no case there and fall through to the default table color, although the
         * data-movement TOTAL row swaps REBUILD_REBALANCE for REBUILD or REBALANCE before it asks
         * for a color.
         */
        REBUILD,
        REBALANCE,
        REBUILD_REBALANCE,
        HEALTHY,
        DEGRADED_HEALTHY,
        DEGRADED_FAILED,
        FAILED,
        GENERAL
    }

    /**
     * Starts from a fresh common set and adds the spare, health capacity, data-movement capacity
     * and thick-allocation counters that the summary-only commands below read. The result is a
     * set, so adding a property twice leaves one entry.
     */
    static Set<Property> createSummaryFastChangingList() {
        Set<Property> propList = createCommonFastChangingList();
        propList.add(Property.SPARE_CAPACITY_IN_KB);
        propList.add(Property.PROTECTED_CAPACITY_IN_KB);
        propList.add(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB);
        propList.add(Property.DEGRADED_FAILED_CAPACITY_IN_KB);
        propList.add(Property.FAILED_CAPACITY_IN_KB);
        propList.add(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB);

        // Add rebuild/rebalance related counters
        propList.add(Property.FWD_REBUILD_CAPACITY_IN_KB);
        propList.add(Property.BCK_REBUILD_CAPACITY_IN_KB);
        propList.add(Property.REBALANCE_CAPACITY_IN_KB);
        propList.add(Property.MOVING_CAPACITY_IN_KB);
        propList.add(Property.AT_REST_CAPACITY_IN_KB);
        propList.add(Property.ACTIVE_MOVING_CAPACITY_IN_KB);
        propList.add(Property.PENDING_MOVING_CAPACITY_IN_KB);
        propList.add(Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB);
        propList.add(Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB);
        propList.add(Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB);
        propList.add(Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB);
        propList.add(Property.ACTIVE_REBALANCE_CAPACITY_IN_KB);
        propList.add(Property.PENDING_REBALANCE_CAPACITY_IN_KB);
        propList.add(Property.AVAILABLE_FOR_THICK_ALLOCATION_IN_KB);
        return propList;
    }


    /**
     * Same common base plus the four VAC health counters that createHealthBarPropsList reads when
     * useVac is true.
     */
    static Set<Property> createNonSummaryFastChangingList() {
        Set<Property> propList = createCommonFastChangingList();
        propList.add(Property.PROTECTED_VAC_IN_KB);
        propList.add(Property.DEGRADED_HEALTHY_VAC_IN_KB);
        propList.add(Property.DEGRADED_FAILED_VAC_IN_KB);
        propList.add(Property.FAILED_VAC_IN_KB);
        return propList;
    }

    /**
     * Each call builds a new HashSet, an anonymous subclass filled in its instance initializer.
     * The summary and non-summary variants can therefore add to their own copy without affecting
     * each other. It covers capacity, bandwidth and rebuild/rebalance job counters used by both
     * variants.
     */
    static Set<Property> createCommonFastChangingList() {
        Set<Property> propList = new HashSet<Property>() {{
            add(Property.CAPACITY_LIMIT_IN_KB);
            add(Property.CAPACITY_IN_USE_IN_KB);
            add(Property.THICK_CAPACITY_IN_USE_IN_KB);
            add(Property.THIN_CAPACITY_IN_USE_IN_KB);
            add(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB);
            add(Property.MAX_CAPACITY_IN_KB);
            add(Property.SNAP_CAPACITY_IN_USE_IN_KB);
            add(Property.PRIMARY_READ_BWC);
            add(Property.SECONDARY_READ_BWC);
            add(Property.REBALANCE_READ_BWC);
            add(Property.FWD_REBUILD_READ_BWC);
            add(Property.BCK_REBUILD_READ_BWC);
            add(Property.PRIMARY_WRITE_BWC);
            add(Property.SECONDARY_WRITE_BWC);
            add(Property.REBALANCE_WRITE_BWC);
            add(Property.FWD_REBUILD_WRITE_BWC);
            add(Property.BCK_REBUILD_WRITE_BWC);
            add(Property.PRIMARY_READ_FROM_DEV_BWC);

            // Add rebuild/rebalance jobs related counters
            add(Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS);
            add(Property.PENDING_MOVING_IN_FWD_REBUILD_JOBS);
            add(Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS);
            add(Property.PENDING_MOVING_OUT_FWD_REBUILD_JOBS);
            add(Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS);
            add(Property.PENDING_MOVING_IN_BCK_REBUILD_JOBS);
            add(Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS);
            add(Property.PENDING_MOVING_OUT_BCK_REBUILD_JOBS);
            add(Property.ACTIVE_MOVING_IN_REBALANCE_JOBS);
            add(Property.PENDING_MOVING_IN_REBALANCE_JOBS);
            add(Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS);
            add(Property.PENDING_MOVING_OUT_REBALANCE_JOBS);

        }};
        return propList;
    }

    /**
     * Registers the capacity commands with withSpare true, so DECREASED uses index 6, then adds a
     * spare row command and the thick-allocation field updater. SPARE_CAPACITY_IN_KB ends up with
     * two commands, the free-capacity one registered inside createCapacityPropsList first and the
     * table command second.
     */
    static void createSummaryCapacityPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        createCapacityPropsList(propList, true);
        propList.put(Property.SPARE_CAPACITY_IN_KB.toString(), commandForCapacityTable(CapacityTableRows.SPARE));

        // Add availble for thick allocation UI updater to the capacity Summary sheet
        propList.put(Property.AVAILABLE_FOR_THICK_ALLOCATION_IN_KB.toString(), new FastChangingCommand() {
            // Guarded with containsKey, so panels without the thick-allocation field are skipped.
            // Otherwise the field's AGED flag follows isPropertyAged.
            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                if (panel.components.containsKey("capacity-avail-for-allocation")) {
                    panel.components.get("capacity-avail-for-allocation").putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // value arrives as a Long counter and is cast directly. scaleBinary picks
                        // the binary unit in which the main field shows the number.
                        ScaledValue scaledValue = ScaledValue.scaleBinary((Long) value);

                        JTextField textField = (JTextField) panel.components.get("capacity-avail-for-allocation");
                        textField.setText(i18n.x("capacity",
                                scaledValue.getValue(),
                                i18n.x(scaledValue.getScaleBinary())));
                        // Clears AGED because the field now holds a fresh value. The GB companion
                        // field below is cleared only through its own setText and visibility.
                        panel.components.get("capacity-avail-for-allocation").putClientProperty("AGED", false);

                        // Update the value-in-GB field
                        ScaledValue valueInGb = new ScaledValue((Long) value, ScaledValue.ScaleBinary.GB);

                        // The companion field repeats the same counter expressed in GB, floored to
                        // a whole number and wrapped in parentheses, e.g. a GB value of 1.7 shows
                        // as 1.
                        JTextField textFieldGb = (JTextField) panel.components.get("capacity-avail-for-allocation-gb");
                        textFieldGb.setText("(" + i18n.x("capacity-int",
                                (long) Math.floor(valueInGb.getValue()),
                                i18n.x(valueInGb.getScaleBinary())) + ")");
                        // The companion is visible only while the main field's unit has a lower
                        // ordinal than GB, i.e. the main field shows a smaller unit. At GB or
                        // above it would duplicate the main field, so it is hidden.
                        panel.components.get("capacity-avail-for-allocation-gb").setVisible(scaledValue.getScaleBinary().ordinal() < ScaledValue.ScaleBinary.GB.ordinal());
                    }
                };
            }
        });
    }

    /**
     * Non-summary variant: no spare row, so commandForDecreased writes the decreased row at index
     * 5 instead of 6.
     */
    static void createCapacityPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        createCapacityPropsList(propList, false);
    }

    /**
     * Registers, in this order, the row commands, the decreased command for MAX and
     * CAPACITY_LIMIT, the MAX row and percentage refresher, the snapshot field and the
     * free-capacity commands. Because CommandsListHashMap appends, MAX_CAPACITY_IN_KB collects
     * three commands in order: decreased, MAX row with percentages, free capacity.
     * CAPACITY_IN_USE_IN_KB collects the row command and then the free-capacity command. withSpare
     * only changes the decreased row index.
     */
    static void createCapacityPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList, boolean withSpare) {
        propList.put(Property.CAPACITY_IN_USE_IN_KB.toString(), commandForCapacityTable(CapacityTableRows.IN_USE));
        propList.put(Property.THICK_CAPACITY_IN_USE_IN_KB.toString(), commandForCapacityTable(CapacityTableRows.THICK));
        propList.put(Property.THIN_CAPACITY_IN_USE_IN_KB.toString(), commandForCapacityTable(CapacityTableRows.THIN));
        propList.put(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB.toString(), commandForCapacityTable(CapacityTableRows.SNAP));
        propList.put(Property.MAX_CAPACITY_IN_KB.toString(), commandForDecreased(withSpare));
        propList.put(Property.CAPACITY_LIMIT_IN_KB.toString(), commandForDecreased(withSpare));

        // These need to be appended after commandForDecreased, so need to go in this order.
        propList.put(Property.MAX_CAPACITY_IN_KB.toString(), new FastChangingCommand() {
            @Override
            public void execute(final IMatrixRow row, final Property property, final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel, long date) {
                // Records this call's date for setAged and defers all drawing to the event thread.
                // actualCommand returns null because of this override.
                this.date = date;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {

                        // updateCapacityRow caches MAX's polling result under "MAX" before it
                        // computes the percentage. The MAX row's own percentage is then its value
                        // against itself, which is 100 whenever the two agree and max is nonzero,
                        // and the loop below can already read the new MAX.
                        updateCapacityRow(row, property, value, oldValues, panel, CapacityTableRows.MAX, CapacityTableRows.MAX.i());

                        // Update percentage fields at the right side of the table
                        ECSTable<String> table = (ECSTable<String>) panel.components.get("capacity");
                        table.getComponent(CapacityTableRows.MAX.i(), 1).putClientProperty("AGED", false);

                        // Recomputes every cached row's percentage against the new MAX. It skips
                        // LIMIT, which has no table row, and DECREASED, which commandForDecreased
                        // handles. Example: MAX 1000 and cached THIN 250 put 25.0 in THIN's column
                        // 2, while a MAX of 0 gives 0.0 instead of dividing. The color is chosen
                        // from the percentage, so a 0% row is grayed out.
                        for (CapacityTableRows rowType : CapacityTableRows.values()) {
                            if (rowType != CapacityTableRows.LIMIT && oldValues.containsKey(rowType.toString()) && rowType != CapacityTableRows.DECREASED) {
                                double limit = ((PollingResult) oldValues.get(CapacityTableRows.MAX.toString())).getCounter().doubleValue();
                                double percentage = limit > 0 ? (((PollingResult) oldValues.get(rowType.toString())).getCounter().doubleValue() * 100 / limit) : 0.0;
                                JLabel label = ((JLabel) table.getComponent(rowType.i(), 2));
                                label.setText(i18n.x("sheet-column-percentage-value", percentage));
                                label.setForeground(calcValueColor(percentage, rowType));
                                label.putClientProperty("AGED", false);
                            }
                        }
                    }
                });
            }


            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return null;  // All the work done in execute
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                // The null check skips panels without a 'capacity' table. Only the MAX value cell
                // in column 1 is aged here; the percentage cells are left as they are.
                ECSTable<String> table = (ECSTable<String>) panel.components.get("capacity");
                if (table != null) {
                    table.getComponent(CapacityTableRows.MAX.i(), 1).putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        });

        // Add snapshot allocated capacity UI updater to the capacity sheet
        propList.put(Property.SNAP_CAPACITY_IN_USE_IN_KB.toString(), new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        ScaledValue scaledValue = ScaledValue.scaleBinary((Long) value);
                        // Fills the separate 'snap-allocated' field from
                        // SNAP_CAPACITY_IN_USE_IN_KB. The SNAP table row is fed by the occupied
                        // counter, SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB.
                        JTextField textField = (JTextField) panel.components.get("snap-allocated");
                        textField.setText(i18n.x("capacity",
                                scaledValue.getValue(),
                                i18n.x(scaledValue.getScaleBinary())));
                        panel.components.get("snap-allocated").putClientProperty("AGED", false);
                    }
                };
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                if (panel.components.containsKey("snap-allocated")) {
                    panel.components.get("snap-allocated").putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        });
        // The capacityUtilization calculation needs capacity in use, spare and max capacity to be there
        propList.put(Property.CAPACITY_IN_USE_IN_KB.toString(), commandForFreeCapacity(Property.CAPACITY_IN_USE_IN_KB));
        propList.put(Property.SPARE_CAPACITY_IN_KB.toString(), commandForFreeCapacity(Property.SPARE_CAPACITY_IN_KB));
        propList.put(Property.MAX_CAPACITY_IN_KB.toString(), commandForFreeCapacity(Property.MAX_CAPACITY_IN_KB));
    }


    /**
     * One instance is registered per input counter (in-use, spare, max). Each caches its counter,
     * and once all three are cached it recomputes the 'capacity-utilization' field and keeps the
     * oldest of their polling times in oldestDate. execute's own property parameter shadows the
     * factory argument and is the one used for the cache key.
     */
    private static FastChangingCommand commandForFreeCapacity(final Property property) {
        return new FastChangingCommand() {
            // Stays Long.MAX_VALUE until all three inputs have been cached and the field has been
            // drawn at least once.
            Long oldestDate = Long.MAX_VALUE;

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                // This setAged does not use the time of the latest execute call: it first copies
                // the oldest polling time of the three inputs into the inherited date field, then
                // calls isPropertyAged.
                this.date = this.oldestDate;
                if (panel.components.containsKey("capacity-utilization")) {
                    panel.components.get("capacity-utilization").putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }

            @Override
            public void execute(final IMatrixRow row, final Property property, final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel, long date) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Caches the matrix row's PollingResult, not the raw value, so the polling
                        // dates of all three inputs are available below.
                        oldValues.put(property.toString(), row.get(property));

                        // Update capacity utilization field
                        if (panel.components.containsKey("capacity-utilization") &&
                                oldValues.containsKey(Property.MAX_CAPACITY_IN_KB.toString()) &&
                                oldValues.containsKey(Property.SPARE_CAPACITY_IN_KB.toString()) &&
                                oldValues.containsKey(Property.CAPACITY_IN_USE_IN_KB.toString())) {

                            PollingResult maxResult = (PollingResult) oldValues.get(Property.MAX_CAPACITY_IN_KB.toString());
                            PollingResult inUseResult = (PollingResult) oldValues.get(Property.CAPACITY_IN_USE_IN_KB.toString());
                            PollingResult spareResult = (PollingResult) oldValues.get(Property.SPARE_CAPACITY_IN_KB.toString());

                            // Utilization is in-use over usable capacity, max minus spare.
                            // Example: in-use 300, max 1000 and spare 100 give 300 * 100 / 900 =
                            // 33.3. An in-use of 0 short-circuits to 0 without dividing.
                            double percentage = inUseResult.getCounter().longValue() == 0 ? 0 : (100 * inUseResult.getCounter().doubleValue()) / (maxResult.getCounter().doubleValue() - spareResult.getCounter().doubleValue());
                            JTextField textField = (JTextField) panel.components.get("capacity-utilization");
                            textField.setText(i18n.x("sheet-column-percentage-value", percentage));

                            // Resets oldestDate and recomputes it as the minimum of the three
                            // polling times, so it can move forward when all inputs are refreshed.
                            synchronized (oldestDate) {
                                oldestDate = Long.MAX_VALUE;
                                final long[] dates = new long[]{maxResult.getPollingDate().getTime(), inUseResult.getPollingDate().getTime(), spareResult.getPollingDate().getTime()};
                                for (long date : dates) {
                                    if (oldestDate > date) {
                                        oldestDate = date;
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return null;  // All the work done in execute
            }
        };
    }

    /**
     * withSpare picks the decreased row index: 6 with a spare row, 5 without. The command is
     * registered separately for MAX and CAPACITY_LIMIT, so a change in either counter refreshes
     * the row. Each run takes the counter from the current matrix row when it is there and falls
     * back to the cached one.
     */
    private static FastChangingCommand commandForDecreased(final boolean withSpare) {
        final int decreasedRowNum = withSpare ? CapacityTableRows.DECREASED.i() : CapacityTableRows.DECREASED.i() - 1;
        return new FastChangingCommand() {
            @Override
            public void execute(final IMatrixRow row, final Property property, final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel, long date) {
                this.date = date;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Prefers the counter carried by this matrix row and falls back to the
                        // last cached result, so an update that carries only one of the two
                        // counters still has both.
                        final PollingResult maxResult = row.get(Property.MAX_CAPACITY_IN_KB) != null ? row.get(Property.MAX_CAPACITY_IN_KB) :
                                (PollingResult) oldValues.get(Property.MAX_CAPACITY_IN_KB.toString());

                        final PollingResult limitResult = row.get(Property.CAPACITY_LIMIT_IN_KB) != null ? row.get(Property.CAPACITY_LIMIT_IN_KB) :
                                (PollingResult) oldValues.get(Property.CAPACITY_LIMIT_IN_KB.toString());

                        // Both results are cached before the early return, so a later call can
                        // complete the pair even if this one could not draw.
                        if (maxResult != null) {
                            oldValues.put(Property.MAX_CAPACITY_IN_KB.toString(), maxResult);
                        }
                        if (limitResult != null) {
                            oldValues.put(Property.CAPACITY_LIMIT_IN_KB.toString(), limitResult);
                        }
                        // Nothing is drawn until MAX and LIMIT have each been seen at least once.
                        if (maxResult == null || limitResult == null) {
                            return;
                        }

                        long max = maxResult.getCounter().longValue();
                        long limit = limitResult.getCounter().longValue();

                        ECSTable<String> table = (ECSTable<String>) panel.components.get("capacity");

                        // Equal max and limit mean nothing is decreased, so the table's last row,
                        // which is taken to be the decreased row, is hidden. Otherwise the row is
                        // shown and filled. Example: max 1000 KB and limit 800 KB write 200 KB at
                        // decreasedRowNum and 20.0% in the last row's column 2, and a max of 0
                        // gives 0.0%.
                        if (max == limit) {
                            table.getTableRow(table.getNumOfRows() - 1).setVisible(false);
                        } else {
                            table.getTableRow(table.getNumOfRows() - 1).setVisible(true);
                            updateCapacityRow(row, property, max - limit, oldValues, panel, CapacityTableRows.DECREASED, decreasedRowNum);
                            double percentage = max > 0 ? (new Long((max - limit)).doubleValue() * 100 / max) : 0.0;
                            JLabel label = ((JLabel) table.getComponent(table.getNumOfRows() - 1, 2));
                            label.setText(i18n.x("sheet-column-percentage-value", percentage));
                            label.putClientProperty("AGED", false);
                        }
                    }
                });
            }

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return null;  // All the work done in execute
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("capacity");
                // Checks the row count first, so a table shorter than decreasedRowNum + 1 rows is
                // not indexed past its end.
                if (table != null && table.getNumOfRows() > decreasedRowNum) {
                    JComponent component = table.getComponent(decreasedRowNum, 1);
                    component.putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * Plain row updater: records the date and renders the value into the row's index through
     * updateCapacityRow on the event thread. setAged ages only that row's value cell.
     */
    private static FastChangingCommand commandForCapacityTable(final CapacityTableRows row) {
        return new FastChangingCommand() {

            @Override
            public void execute(final IMatrixRow matrixRow, final Property property, final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel, long date) {
                this.date = date;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateCapacityRow(matrixRow, property, value, oldValues, panel, row, row.i());
                    }
                });
            }

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return null;
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("capacity");
                if (table != null) {
                    table.getComponent(row.i(), 1).putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * Caches the matrix row's PollingResult for the triggering property under the row name, e.g.
     * "THICK", writes the scaled value in column 1 and, once a "MAX" entry exists, the percentage
     * of max in column 2. It expects to run on the event thread with the 'capacity' table present.
     * lineNumber is passed separately so DECREASED can use a shifted index.
     */
    private static void updateCapacityRow(IMatrixRow matrixRow, Property property, Object value, HashMap<String, Object> oldValues, PropSheetPanel panel, CapacityTableRows row, int lineNumber) {
        ECSTable<String> table = (ECSTable<String>) panel.components.get("capacity");
        oldValues.put(row.toString(), matrixRow.get(property));
        ScaledValue limit = ScaledValue.scaleBinary((Long) value);

        JLabel limitLabel = (JLabel) table.getComponent(lineNumber, 1);
        limitLabel.setText(i18n.x("capacity",
                limit.getValue(),
                i18n.x(limit.getScaleBinary())));
        // The color is chosen from the scaled number, so zero capacity is grayed out, and the
        // percentage label below reuses the same choice.
        limitLabel.setForeground(calcValueColor(limit.getValue(), row));
        limitLabel.putClientProperty("AGED", false);

        if (oldValues.containsKey(CapacityTableRows.MAX.toString())) {
            PollingResult maxResult = (PollingResult) oldValues.get(CapacityTableRows.MAX.toString());
            long max = maxResult.getCounter();
            // The max comes from the cache and may be older than value. Example: value 250 with a
            // cached max of 1000 gives 25.0, and a max of 0 gives 0.0.
            double percentage = max != 0 ? (((Long) value).doubleValue() * 100 / max) : 0.0;
            JLabel percentageLabel = ((JLabel) table.getComponent(lineNumber, 2));
            percentageLabel.setText(i18n.x("sheet-column-percentage-value", percentage));
            percentageLabel.setForeground(calcValueColor(limit.getValue(), row));
            percentageLabel.putClientProperty("AGED", false);
        }
    }


    /**
     * Five commands over four rows: both degraded counters feed the DEGRADED row, each passing its
     * own property name so it can cache itself and add the other. PROTECTED, FAILED and UNAVAIL
     * pass null because they show the incoming value directly.
     */
    static void createHealthPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        propList.put(Property.PROTECTED_CAPACITY_IN_KB.toString(), commandForHealthTable(HealthTableRows.PROTECTED, ValueType.HEALTHY, null));
        propList.put(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB.toString(), commandForHealthTable(HealthTableRows.DEGRADED, ValueType.DEGRADED_HEALTHY, Property.DEGRADED_HEALTHY_CAPACITY_IN_KB.toString()));
        propList.put(Property.DEGRADED_FAILED_CAPACITY_IN_KB.toString(), commandForHealthTable(HealthTableRows.DEGRADED, ValueType.DEGRADED_FAILED, Property.DEGRADED_FAILED_CAPACITY_IN_KB.toString()));
        propList.put(Property.FAILED_CAPACITY_IN_KB.toString(), commandForHealthTable(HealthTableRows.FAILED, ValueType.FAILED, null));
        propList.put(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB.toString(), commandForHealthTable(HealthTableRows.UNAVAIL, ValueType.GENERAL, null));

    }

    private static FastChangingCommand commandForHealthTable(final HealthTableRows row, final ValueType valueType, final String propName) {
        return new FastChangingCommand() {

            @Override
            public void execute(final IMatrixRow matrixRow, final Property property, final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel, long date) {
                this.date = date;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        final long calcValue;
                        // DEGRADED shows the sum of the two cached degraded counters, and a
                        // counter not yet cached counts as 0: healthy 40 and failed 10 show 50.
                        // Its color comes from the valueType of whichever of the two commands ran
                        // last.
                        if (row == HealthTableRows.DEGRADED) {
                            oldValues.put(propName, matrixRow.get(property));
                            final PollingResult degHealthResult = ((PollingResult) oldValues.get(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB.toString()));
                            final PollingResult degFailedResult = ((PollingResult) oldValues.get(Property.DEGRADED_FAILED_CAPACITY_IN_KB.toString()));

                            long degHealth = degHealthResult != null ? degHealthResult.getCounter().longValue() : 0;
                            long degFailed = degFailedResult != null ? degFailedResult.getCounter().longValue() : 0;

                            calcValue = degHealth + degFailed;
                        } else {
                            // Other rows show the incoming value unchanged, so it has to be a
                            // Long.
                            calcValue = (Long) value;
                        }

                        ECSTable<String> table = (ECSTable<String>) panel.components.get("health");
                        final ScaledValue scaledValue = ScaledValue.scaleBinary(calcValue);
                        JLabel label = (JLabel) table.getComponent(row.i(), 1);
                        label.setText(i18n.x("capacity",
                                scaledValue.getValue(),
                                i18n.x(scaledValue.getScaleBinary())));
                        // The color is picked from the scaled number, so a zero row is grayed out
                        // whatever its type.
                        label.setForeground(CommonControllerConfigurator.calcValueColor(scaledValue.getValue(), valueType));
                        label.putClientProperty("AGED", false);
                    }
                });
            }

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return null;  // All the work done in Execute
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("health");
                if (table != null) {
                    table.getComponent(row.i(), 1).putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * Builds the same layout twice, for 'workload-r' with the read counters and 'workload-w' with
     * the write counters. Primary and secondary list each other as partner, so an update to either
     * refreshes TOTAL. Rebalance lists only itself and never touches TOTAL, and forward and
     * backward rebuild both sum into the REBUILD row.
     */
    static void createWorkloadPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {

        String tableKey = "workload-r";
        propList.put(Property.PRIMARY_READ_BWC.toString(), commandForWorkloadTable(WorkloadTableRows.PRIMARY.i(), tableKey, Property.PRIMARY_READ_BWC.toString(), Property.SECONDARY_READ_BWC.toString()));
        propList.put(Property.SECONDARY_READ_BWC.toString(), commandForWorkloadTable(WorkloadTableRows.SECONDARY.i(), tableKey, Property.SECONDARY_READ_BWC.toString(), Property.PRIMARY_READ_BWC.toString()));
        propList.put(Property.REBALANCE_READ_BWC.toString(), commandForWorkloadTable(WorkloadTableRows.REBALANCE.i(), tableKey, Property.REBALANCE_READ_BWC.toString()));
        propList.put(Property.FWD_REBUILD_READ_BWC.toString(), commandForWorkloadRebuildRebalance(Property.FWD_REBUILD_READ_BWC.toString(), tableKey, Property.FWD_REBUILD_READ_BWC.toString(), Property.BCK_REBUILD_READ_BWC.toString()));
        propList.put(Property.BCK_REBUILD_READ_BWC.toString(), commandForWorkloadRebuildRebalance(Property.BCK_REBUILD_READ_BWC.toString(), tableKey, Property.FWD_REBUILD_READ_BWC.toString(), Property.BCK_REBUILD_READ_BWC.toString()));

        tableKey = "workload-w";
        propList.put(Property.PRIMARY_WRITE_BWC.toString(), commandForWorkloadTable(WorkloadTableRows.PRIMARY.i(), tableKey, Property.PRIMARY_WRITE_BWC.toString(), Property.SECONDARY_WRITE_BWC.toString()));
        propList.put(Property.SECONDARY_WRITE_BWC.toString(), commandForWorkloadTable(WorkloadTableRows.SECONDARY.i(), tableKey, Property.SECONDARY_WRITE_BWC.toString(), Property.PRIMARY_WRITE_BWC.toString()));
        propList.put(Property.REBALANCE_WRITE_BWC.toString(), commandForWorkloadTable(WorkloadTableRows.REBALANCE.i(), tableKey, Property.REBALANCE_WRITE_BWC.toString()));
        propList.put(Property.FWD_REBUILD_WRITE_BWC.toString(), commandForWorkloadRebuildRebalance(Property.FWD_REBUILD_WRITE_BWC.toString(), tableKey, Property.FWD_REBUILD_WRITE_BWC.toString(), Property.BCK_REBUILD_WRITE_BWC.toString()));
        propList.put(Property.BCK_REBUILD_WRITE_BWC.toString(), commandForWorkloadRebuildRebalance(Property.BCK_REBUILD_WRITE_BWC.toString(), tableKey, Property.FWD_REBUILD_WRITE_BWC.toString(), Property.BCK_REBUILD_WRITE_BWC.toString()));
    }

    /**
     * props[0] is this command's own oldValues key, and any further entries are the partners whose
     * cached counters are added into the TOTAL row.
     */
    private static FastChangingCommand commandForWorkloadTable(final int row, final String tableKey, final String... props) {
        return new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Caches the raw bandwidth counter under its own name so the partner
                        // command and updateWorkloadSum can read it later.
                        oldValues.put(props[0], value);
                        final PollingResult.ImmutableBandwidthCounter bwc = (PollingResult.ImmutableBandwidthCounter) value;
                        // The same counter yields both numbers: Workload.normalize with the Weight
                        // atom gives the bandwidth and with the Number atom gives the IOPS.
                        final ScaledValue bwcScaled = ScaledValue.scaleBinary(Workload.normalize(bwc, Workload.BWCAtom.Weight));
                        final double iops = Workload.normalize(bwc, Workload.BWCAtom.Number);

                        ECSTable<String> table = (ECSTable<String>) panel.components.get(tableKey);
                        JLabel bandwidthLabel = (JLabel) table.getComponent(row, 1);
                        bandwidthLabel.setText(i18n.x("bandwidth",
                                bwcScaled.getValue(),
                                i18n.x(bwcScaled.getScaleBinary())));

                        JLabel iopsLabel = (JLabel) table.getComponent(row, 2);
                        iopsLabel.setText(i18n.x("sheet-workload-iops",
                                iops));

                        iopsLabel.putClientProperty("AGED", false);
                        bandwidthLabel.putClientProperty("AGED", false);

                        // Only the REBALANCE row gets its own color; primary and secondary use the
                        // default. Both labels are colored from the scaled bandwidth, so zero
                        // bandwidth grays out the IOPS label too.
                        ValueType colorType = row == WorkloadTableRows.REBALANCE.i() ? ValueType.REBALANCE : ValueType.GENERAL;

                        bandwidthLabel.setForeground(CommonControllerConfigurator.calcValueColor(bwcScaled.getValue(), colorType));
                        iopsLabel.setForeground(CommonControllerConfigurator.calcValueColor(bwcScaled.getValue(), colorType));

                        // Now update the total row... (when there are more than 1 prop)
                        if (props.length > 1) {
                            updateWorkloadSum(oldValues, tableKey, panel, WorkloadTableRows.TOTAL.i(), props);
                        }
                    }
                };
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                // Ages this command's row and the TOTAL row cells together with one shared
                // staleness value.
                ECSTable<String> table = (ECSTable<String>) panel.components.get(tableKey);
                if (table != null) {
                    table.getComponent(row, 1).putClientProperty("AGED", isPropertyAged(now, delta));
                    table.getComponent(row, 2).putClientProperty("AGED", isPropertyAged(now, delta));
                    table.getComponent(WorkloadTableRows.TOTAL.i(), 1).putClientProperty("AGED", isPropertyAged(now, delta));
                    table.getComponent(WorkloadTableRows.TOTAL.i(), 2).putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * Serves the summary table, where row 0 holds the read total and row 1 the write total. Each
     * call caches its counter under props[0] and rewrites the row as primary plus secondary.
     */
    private static FastChangingCommand commandForTotalWorkloadTable(final int row, final String tableKey, final String... props) {
        return new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        oldValues.put(props[0], value);
                        updateWorkloadSum(oldValues, tableKey, panel, row, props);
                    }
                };
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get(tableKey);
                // The component-count check skips rows that do not have both value cells.
                if (table != null && table.getTableRow(row).getComponentCount() > 2) {
                    table.getComponent(row, 1).putClientProperty("AGED", isPropertyAged(now, delta));
                    table.getComponent(row, 2).putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * Primary and secondary of one direction share a row, so whichever arrives recomputes the same
     * sum.
     */
    static void createSummaryWorkloadPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {

        String tableKey = "workload-summary";
        propList.put(Property.PRIMARY_READ_BWC.toString(), commandForTotalWorkloadTable(0, tableKey, Property.PRIMARY_READ_BWC.toString(), Property.SECONDARY_READ_BWC.toString()));
        propList.put(Property.SECONDARY_READ_BWC.toString(), commandForTotalWorkloadTable(0, tableKey, Property.SECONDARY_READ_BWC.toString(), Property.PRIMARY_READ_BWC.toString()));
        propList.put(Property.PRIMARY_WRITE_BWC.toString(), commandForTotalWorkloadTable(1, tableKey, Property.PRIMARY_WRITE_BWC.toString(), Property.SECONDARY_WRITE_BWC.toString()));
        propList.put(Property.SECONDARY_WRITE_BWC.toString(), commandForTotalWorkloadTable(1, tableKey, Property.SECONDARY_WRITE_BWC.toString(), Property.PRIMARY_WRITE_BWC.toString()));
    }

    /**
     * Adds the bandwidth and IOPS of every listed key present in oldValues and skips missing ones,
     * so the first update shows that counter alone. Example: normalized weights 300 and 100 sum to
     * 400 before binary scaling, and IOPS add the same way. The caller's table and row are trusted
     * to exist.
     */
    private static void updateWorkloadSum(HashMap<String, Object> oldValues, String tableKey, PropSheetPanel panel, int row, String... props) {
        double bw = 0.0;
        double iops = 0.0;
        for (String prop : props) {
            if (oldValues.containsKey(prop)) {
                bw += Workload.normalize((PollingResult.ImmutableBandwidthCounter) oldValues.get(prop), Workload.BWCAtom.Weight);
                iops += Workload.normalize((PollingResult.ImmutableBandwidthCounter) oldValues.get(prop), Workload.BWCAtom.Number);
            }
        }
        ScaledValue scaledBw = ScaledValue.scaleBinary(bw);
        ECSTable<String> table = (ECSTable<String>) panel.components.get(tableKey);
        JLabel bandwidthLabel = (JLabel) table.getComponent(row, 1);
        bandwidthLabel.setText(i18n.x("bandwidth",
                scaledBw.getValue(),
                i18n.x(scaledBw.getScaleBinary())));

        bandwidthLabel.putClientProperty("AGED", false);

        JLabel iopsLabel = (JLabel) table.getComponent(row, 2);
        iopsLabel.setText(i18n.x("sheet-workload-iops", iops));
        iopsLabel.putClientProperty("AGED", false);

        // Colors by the scaled total: the REBUILD row uses the rebuild color, and every other row,
        // including TOTAL and summary rows 0 and 1, uses the default.
        ValueType colorType = row == WorkloadTableRows.REBUILD.i() ? ValueType.REBUILD : ValueType.GENERAL;
        Color valueColor = CommonControllerConfigurator.calcValueColor(scaledBw.getValue(), colorType);

        bandwidthLabel.setForeground(valueColor);
        iopsLabel.setForeground(valueColor);
    }

    /**
     * Caches under propName, which each caller sets to one of props, then rewrites the REBUILD row
     * as forward plus backward rebuild from the cache.
     */
    private static FastChangingCommand commandForWorkloadRebuildRebalance(final String propName, final String tableKey, final String... props) {
        return new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        oldValues.put(propName, value);
                        updateWorkloadSum(oldValues, tableKey, panel, WorkloadTableRows.REBUILD.i(), props);
                    }
                };
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get(tableKey);
                if (table != null) {
                    table.getComponent(WorkloadTableRows.REBUILD.i(), 1).putClientProperty("AGED", isPropertyAged(now, delta));
                    table.getComponent(WorkloadTableRows.REBUILD.i(), 2).putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * Column 1 takes the read counters and column 2 the write counters. Each row is written only
     * after both its read and its write counter have arrived once.
     */
    static void createRebuildRebalanceDualPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        ///////////////////////////////////////////
        // Data-Movement BW - Rebuild / Rebalance
        ///////////////////////////////////////////
        propList.put(Property.FWD_REBUILD_READ_BWC.toString(), commandForRebuildRebalanceDualTable(DataMovementTableRows.FWD_REBUILD.i(), 1, ValueType.REBUILD));
        propList.put(Property.BCK_REBUILD_READ_BWC.toString(), commandForRebuildRebalanceDualTable(DataMovementTableRows.BCK_REBUILD.i(), 1, ValueType.REBUILD));
        propList.put(Property.REBALANCE_READ_BWC.toString(), commandForRebuildRebalanceDualTable(DataMovementTableRows.REBALANCE.i(), 1, ValueType.REBALANCE));

        propList.put(Property.FWD_REBUILD_WRITE_BWC.toString(), commandForRebuildRebalanceDualTable(DataMovementTableRows.FWD_REBUILD.i(), 2, ValueType.REBUILD));
        propList.put(Property.BCK_REBUILD_WRITE_BWC.toString(), commandForRebuildRebalanceDualTable(DataMovementTableRows.BCK_REBUILD.i(), 2, ValueType.REBUILD));
        propList.put(Property.REBALANCE_WRITE_BWC.toString(), commandForRebuildRebalanceDualTable(DataMovementTableRows.REBALANCE.i(), 2, ValueType.REBALANCE));
    }

    /**
     * Renders one bandwidth cell of 'rebuild-rebalance-io' from a bandwidth counter's normalized
     * Weight. Zero is grayed out, and AGED is cleared.
     */
    private static void addValueToRebuildRebalanceColumn(Object value, int row, int column, PropSheetPanel panel, ValueType valueType) {
        ECSTable<String> table = (ECSTable<String>) panel.components.get("rebuild-rebalance-io");
        ScaledValue scaled = ScaledValue.scaleBinary(Workload.normalize((PollingResult.ImmutableBandwidthCounter) value, Workload.BWCAtom.Weight));
        JLabel label = (JLabel) table.getComponent(row, column);
        label.setText(i18n.x("bandwidth",
                scaled.getValue(),
                i18n.x(scaled.getScaleBinary())));
        label.setForeground(calcValueColor(scaled.getValue(), valueType));
        label.putClientProperty("AGED", false);
    }

    /**
     * Writes its single cell as soon as its value arrives, with no cache and no dependency on the
     * other column.
     */
    private static FastChangingCommand commandForRebuildRebalance(final int row, final int column, final ValueType valueType) {
        return new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        addValueToRebuildRebalanceColumn(value, row, column, panel, valueType);
                    }
                };
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("rebuild-rebalance-io");
                if (table != null) {
                    table.getComponent(row, column).putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * Caches under "row-column", e.g. "0-1" for forward rebuild reads. Only when both "0-1" and
     * "0-2" exist does it repaint both cells in column order from the cache, so a row is not
     * written until read and write have each arrived once.
     */
    private static FastChangingCommand commandForRebuildRebalanceDualTable(final int row, final int column, final ValueType valueType) {
        return new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        oldValues.put(row + "-" + column, value);
                        if (oldValues.containsKey(row + "-" + 1) && oldValues.containsKey(row + "-" + 2)) {
                            final ArrayList<Object> columnValues = new ArrayList<Object>(2);
                            columnValues.add(oldValues.get(row + "-" + 1));
                            columnValues.add(oldValues.get(row + "-" + 2));

                            int columnCounter = 1;
                            for (Object oldValue : columnValues) {
                                addValueToRebuildRebalanceColumn(oldValue, row, columnCounter, panel, valueType);
                                columnCounter++;
                            }
                        }
                    }
                };
            }


            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("rebuild-rebalance-io");
                if (table != null) {
                    // The loop stops at the row's component count, so a row with fewer cells is
                    // not indexed past its end.
                    for (int col = 1; col < 3 && table.getTableRow(row).getComponentCount() > col; col++) {
                        table.getComponent(row, col).putClientProperty("AGED", isPropertyAged(now, delta));
                    }
                }
            }
        };
    }

    /**
     * Zero always maps to the gray-out color regardless of type. MAX, IN_USE and LIMIT fall
     * through to the default table foreground. Callers pass either a scaled value or a percentage.
     */
    public static Color calcValueColor(double value, CapacityTableRows type) {
        if (value == 0) {
            return i18n.getColor("gray-out-color");
        }

        switch (type) {
            case THICK:
                return i18n.getColor("beigel-color-thick");
            case THIN:
                return i18n.getColor("beigel-color-thin");
            case SNAP:
                return i18n.getColor("beigel-color-snap");
            case SPARE:
                return i18n.getColor("capacity-spare-color");
            case DECREASED:
                return i18n.getColor("beigel-color-decreased");
            default:
                return i18n.getColor("label-in-table-fg");
        }
    }

    /**
     * Zero always maps to the gray-out color first. REBUILD_REBALANCE and GENERAL fall through to
     * the default table foreground.
     */
    public static Color calcValueColor(double value, ValueType type) {
        if (value == 0) {
            return i18n.getColor("gray-out-color");
        }

        switch (type) {
            case REBUILD:
                return i18n.getColor("beigel-color-degraded");
            case REBALANCE:
                return i18n.getColor("beigel-color-good");
            case HEALTHY:
                return i18n.getColor("sheet-health-bar-protected");
            case DEGRADED_HEALTHY:
                return i18n.getColor("sheet-health-bar-deg-healthy");
            case DEGRADED_FAILED:
                return i18n.getColor("sheet-health-bar-deg-healthy");
            case FAILED:
                return i18n.getColor("sheet-health-bar-failed");
            default:
                return i18n.getColor("label-in-table-fg");
        }
    }

    /**
     * Each of the thirteen commands caches one cell but repaints the known cells of its whole row.
     * The dual bandwidth commands for 'rebuild-rebalance-io' are added at the end, under the same
     * bandwidth keys as other registrations.
     */
    static void createDataMovementPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        ////////////
        // Data-movement capacity totals by status
        ////////////
        propList.put(Property.FWD_REBUILD_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.FWD_REBUILD, DataMovementTableColumn.TOTAL, ValueType.REBUILD));
        propList.put(Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.FWD_REBUILD, DataMovementTableColumn.ACTIVE, ValueType.REBUILD));
        propList.put(Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.FWD_REBUILD, DataMovementTableColumn.PENDING, ValueType.REBUILD));

        propList.put(Property.BCK_REBUILD_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.BCK_REBUILD, DataMovementTableColumn.TOTAL, ValueType.REBUILD));
        propList.put(Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.BCK_REBUILD, DataMovementTableColumn.ACTIVE, ValueType.REBUILD));
        propList.put(Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.BCK_REBUILD, DataMovementTableColumn.PENDING, ValueType.REBUILD));

        propList.put(Property.REBALANCE_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.REBALANCE, DataMovementTableColumn.TOTAL, ValueType.REBALANCE));
        propList.put(Property.ACTIVE_REBALANCE_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.REBALANCE, DataMovementTableColumn.ACTIVE, ValueType.REBALANCE));
        propList.put(Property.PENDING_REBALANCE_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.REBALANCE, DataMovementTableColumn.PENDING, ValueType.REBALANCE));

        propList.put(Property.MOVING_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.TOTAL, DataMovementTableColumn.TOTAL, ValueType.REBUILD_REBALANCE));
        propList.put(Property.ACTIVE_MOVING_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.TOTAL, DataMovementTableColumn.ACTIVE, ValueType.REBUILD_REBALANCE));
        propList.put(Property.PENDING_MOVING_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.TOTAL, DataMovementTableColumn.PENDING, ValueType.REBUILD_REBALANCE));
        propList.put(Property.AT_REST_CAPACITY_IN_KB.toString(), commandForDataMovementTable(DataMovementTableRows.AT_REST, DataMovementTableColumn.TOTAL, ValueType.GENERAL));

        createRebuildRebalanceDualPropsList(propList);
    }

    private static FastChangingCommand commandForDataMovementTable(final DataMovementTableRows row, final DataMovementTableColumn column, final ValueType valueType) {
        return new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {

                return new Runnable() {
                    @Override
                    public void run() {
                        ECSTable<String> table = (ECSTable<String>) panel.components.get("data-movement");
                        // The cache key is the row name plus the column number, e.g. "REBALANCE2"
                        // for active rebalance capacity.
                        oldValues.put(row.toString() + column.i(), value);
                        // Repaints columns 1, 2 and 3 in order and stops at the first one not yet
                        // cached. With columns 1 and 3 cached but not 2, only column 1 is painted.
                        for (int columnNum = 1; columnNum < 4 && oldValues.containsKey(row.toString() + columnNum); columnNum++) {
                            ValueType calculatedType = valueType;
                            // Use the correct color for Rebuild/Rebalance/Rebuild-Rebalance at Total row
                            if (row == DataMovementTableRows.TOTAL) {
                                // On the TOTAL row a column gets the rebuild color when forward or
                                // backward rebuild has a positive cached value in the same column,
                                // and the rebalance color otherwise. Example: FWD_REBUILD1 = 0 and
                                // BCK_REBUILD1 = 5 give column 1 the rebuild color.
                                if ((oldValues.containsKey(DataMovementTableRows.FWD_REBUILD.toString() + columnNum) && (Long) oldValues.get(DataMovementTableRows.FWD_REBUILD.toString() + columnNum) > 0) ||
                                        (oldValues.containsKey(DataMovementTableRows.BCK_REBUILD.toString() + columnNum) && (Long) oldValues.get(DataMovementTableRows.BCK_REBUILD.toString() + columnNum) > 0)) {
                                    calculatedType = ValueType.REBUILD;
                                } else {
                                    calculatedType = ValueType.REBALANCE;
                                }
                            }

                            // Values here are raw Long counters, unlike the capacity commands,
                            // which cache PollingResults.
                            final ScaledValue size = ScaledValue.scaleBinary((Long) oldValues.get(row.toString() + columnNum));
                            JLabel label = (JLabel) table.getComponent(row.i(), columnNum);
                            label.setText(i18n.x("capacity",
                                    size.getValue(),
                                    i18n.x(size.getScaleBinary())));
                            label.setForeground(calcValueColor(size.getValue(), calculatedType));
                            label.putClientProperty("AGED", false);
                        }
                    }
                };
            }


            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("data-movement");
                if (table != null) {
                    // Marks all three value columns of the row with one shared staleness value.
                    for (int columnNum = 1; columnNum < 4; columnNum++) {
                        table.getComponent(row.i(), columnNum).putClientProperty("AGED", isPropertyAged(now, delta));
                    }
                }
            }
        };
    }

    /**
     * For each of the six rows, column 1 takes the active job count and column 2 the pending
     * count.
     */
    static void createDataMovementJobsPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        ////////////
        // Rebuild / Rebalance Jobs IO related commands...
        ////////////
        propList.put(Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.FWD_IN, 1, ValueType.REBUILD));
        propList.put(Property.PENDING_MOVING_IN_FWD_REBUILD_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.FWD_IN, 2, ValueType.REBUILD));
        // Forward out rebuild
        propList.put(Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.FWD_OUT, 1, ValueType.REBUILD));
        propList.put(Property.PENDING_MOVING_OUT_FWD_REBUILD_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.FWD_OUT, 2, ValueType.REBUILD));
        // Backword in rebuild
        propList.put(Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.BCK_IN, 1, ValueType.REBUILD));
        propList.put(Property.PENDING_MOVING_IN_BCK_REBUILD_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.BCK_IN, 2, ValueType.REBUILD));
        // Backword out rebuild
        propList.put(Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.BCK_OUT, 1, ValueType.REBUILD));
        propList.put(Property.PENDING_MOVING_OUT_BCK_REBUILD_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.BCK_OUT, 2, ValueType.REBUILD));
        // Rebalance in jobs
        propList.put(Property.ACTIVE_MOVING_IN_REBALANCE_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.REBALANCE_IN, 1, ValueType.REBALANCE));
        propList.put(Property.PENDING_MOVING_IN_REBALANCE_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.REBALANCE_IN, 2, ValueType.REBALANCE));
        // Rebalance out jobs
        propList.put(Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.REBALANCE_OUT, 1, ValueType.REBALANCE));
        propList.put(Property.PENDING_MOVING_OUT_REBALANCE_JOBS.toString(), commandForMovementJobs(DataMovementJobsRow.REBALANCE_OUT, 2, ValueType.REBALANCE));
    }

    private static FastChangingCommand commandForMovementJobs(final DataMovementJobsRow row, final int column, final ValueType valueType) {
        return new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {

                return new Runnable() {
                    @Override
                    public void run() {
                        ECSTable<String> table = (ECSTable<String>) panel.components.get("rebuild-rebalance-jobs");
                        // Caches as row name plus column, e.g. "BCK_OUT2", then repaints column 1
                        // and column 2, stopping at the first uncached one. A pending count is
                        // therefore only shown once the active count of the same row has arrived.
                        oldValues.put(row.toString() + column, value);
                        for (int columnNum = 1; columnNum < 3 && oldValues.containsKey(row.toString() + columnNum); columnNum++) {
                            ValueType calculatedType = valueType;
                            JLabel label = (JLabel) (JLabel) table.getComponent(row.i(), columnNum);
                            // Counts are shown with toString directly rather than through i18n.x.
                            // They are colored by their own value, so zero jobs grays out.
                            label.setText(oldValues.get(row.toString() + columnNum).toString());
                            label.setForeground(calcValueColor(((Long) oldValues.get(row.toString() + columnNum)).doubleValue(), calculatedType));
                            table.getComponent(row.i(), columnNum).putClientProperty("AGED", false);
                        }
                    }
                };
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("rebuild-rebalance-jobs");
                // Only this command's own cell is aged, and only if the row has that many
                // components.
                if (table != null && table.getTableRow(row.i()).getComponentCount() > column) {
                    table.getComponent(row.i(), column).putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * Registers six bagel commands, or five without spare, that all redraw the same donuts; an
     * update from any of them redraws once the required inputs are cached. LIMIT is included so
     * the decreased slice can be computed.
     */
    static void createCapacityBagelPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList, boolean withSpare) {
        propList.put(Property.THICK_CAPACITY_IN_USE_IN_KB.toString(), commandForCapacityBagel(CapacityTableRows.THICK, withSpare));
        propList.put(Property.THIN_CAPACITY_IN_USE_IN_KB.toString(), commandForCapacityBagel(CapacityTableRows.THIN, withSpare));
        propList.put(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB.toString(), commandForCapacityBagel(CapacityTableRows.SNAP, withSpare));
        propList.put(Property.MAX_CAPACITY_IN_KB.toString(), commandForCapacityBagel(CapacityTableRows.MAX, withSpare));
        propList.put(Property.CAPACITY_LIMIT_IN_KB.toString(), commandForCapacityBagel(CapacityTableRows.LIMIT, withSpare));
        if (withSpare) {
            propList.put(Property.SPARE_CAPACITY_IN_KB.toString(), commandForCapacityBagel(CapacityTableRows.SPARE, true));
        }

    }

    private static FastChangingCommand commandForCapacityBagel(final CapacityTableRows type, final boolean withSpare) {
        return new FastChangingCommand() {
            // Minimum polling time over the cached inputs, which setAged copies into date.
            Long oldestDate = Long.MAX_VALUE;

            @Override
            public void execute(final IMatrixRow row, final Property property, final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel, long date) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        final long[] dates = new long[6];
                        // Caches the matrix row's PollingResult under the enum name, e.g. "THIN".
                        oldValues.put(type.toString(), row.get(property));
                        PollingResult max = (PollingResult) oldValues.get(CapacityTableRows.MAX.toString());
                        PollingResult thin = (PollingResult) oldValues.get(CapacityTableRows.THIN.toString());
                        PollingResult thick = (PollingResult) oldValues.get(CapacityTableRows.THICK.toString());
                        PollingResult snap = (PollingResult) oldValues.get(CapacityTableRows.SNAP.toString());
                        PollingResult limit = (PollingResult) oldValues.get(CapacityTableRows.LIMIT.toString());
                        // Decreased is max minus limit, e.g. 1000 - 800 = 200, and it stays null
                        // until both are cached.
                        Long decreased = ((limit != null) && (max != null)) ? max.getCounter() - limit.getCounter() : null;
                        // An input not yet cached contributes Long.MAX_VALUE, so it never becomes
                        // the oldest date. Without spare, dates[5] stays Long.MAX_VALUE.
                        dates[0] = max == null ? Long.MAX_VALUE : max.getPollingDate().getTime();
                        dates[1] = thin == null ? Long.MAX_VALUE : thin.getPollingDate().getTime();
                        dates[2] = thick == null ? Long.MAX_VALUE : thick.getPollingDate().getTime();
                        dates[3] = snap == null ? Long.MAX_VALUE : snap.getPollingDate().getTime();
                        dates[4] = limit == null ? Long.MAX_VALUE : limit.getPollingDate().getTime();
                        dates[5] = Long.MAX_VALUE;

                        final PollingResult spareRes;
                        final Long spare;
                        if (withSpare) {
                            spareRes = (PollingResult) oldValues.get(CapacityTableRows.SPARE.toString());
                            // A missing cached spare counts as 0 rather than holding back the
                            // draw.
                            spare = (spareRes != null) ? spareRes.getCounter() : 0;
                            dates[5] = spareRes == null ? Long.MAX_VALUE : spareRes.getPollingDate().getTime();
                        } else {
                            spare = 0L;
                        }

                        synchronized (oldestDate) {
                            oldestDate = Long.MAX_VALUE;
                            for (final long date : dates) {
                                if (oldestDate > date) {
                                    oldestDate = date;
                                }
                            }
                        }

                        // Draws only when max, thick, thin, snap and decreased are all known. The
                        // same numbers go to 'capacity-bagel-capacity', which has to exist, and to
                        // 'capacity-bagel-general' if the panel has one.
                        if ((max != null) && (thick != null) && (thin != null) && (snap != null) && (spare != null) && decreased != null) {
                            ((PropSheetDonut) panel.components.get("capacity-bagel-capacity")).set(max.getCounter(), thick.getCounter(), thin.getCounter(), snap.getCounter(), spare, 0L, decreased, 0L);
                            if (panel.components.containsKey("capacity-bagel-general")) {
                                ((PropSheetDonut) panel.components.get("capacity-bagel-general")).set(max.getCounter(), thick.getCounter(), thin.getCounter(), snap.getCounter(), spare, 0L, decreased, 0L);
                            }
                        }
                    }
                });
            }

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return null;  // All the work done in execute

            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                // Copies the oldest input time into date before both donuts are aged, so one stale
                // input makes the whole donut count as aged at that time.
                this.date = this.oldestDate;
                if (panel.components.containsKey("capacity-bagel-capacity")) {
                    panel.components.get("capacity-bagel-capacity").putClientProperty("AGED", isPropertyAged(now, delta));
                }
                if (panel.components.containsKey("capacity-bagel-general")) {
                    panel.components.get("capacity-bagel-general").putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };

    }

    /**
     * Eight counters, one command each, all redrawing the same 'dashboard-bagel' donut from the
     * shared cache.
     */
    static void createDashboardBagelPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        propList.put(Property.MAX_CAPACITY_IN_KB.toString(), commandForDashboardBagel(Property.MAX_CAPACITY_IN_KB.toString()));
        propList.put(Property.PROTECTED_CAPACITY_IN_KB.toString(), commandForDashboardBagel(Property.PROTECTED_CAPACITY_IN_KB.toString()));
        propList.put(Property.DEGRADED_FAILED_CAPACITY_IN_KB.toString(), commandForDashboardBagel(Property.DEGRADED_FAILED_CAPACITY_IN_KB.toString()));
        propList.put(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB.toString(), commandForDashboardBagel(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB.toString()));
        propList.put(Property.FAILED_CAPACITY_IN_KB.toString(), commandForDashboardBagel(Property.FAILED_CAPACITY_IN_KB.toString()));
        propList.put(Property.SPARE_CAPACITY_IN_KB.toString(), commandForDashboardBagel(Property.SPARE_CAPACITY_IN_KB.toString()));
        propList.put(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB.toString(), commandForDashboardBagel(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB.toString()));
        propList.put(Property.CAPACITY_LIMIT_IN_KB.toString(), commandForDashboardBagel(Property.CAPACITY_LIMIT_IN_KB.toString()));
    }


    private static FastChangingCommand commandForDashboardBagel(final String type) {
        return new FastChangingCommand() {

            // Minimum polling time over all eight inputs, updated only after a successful draw.
            Long oldestTime = Long.MAX_VALUE;

            @Override
            public void execute(final IMatrixRow row, final Property property, final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel, long date) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // type is already the property name, so the cache key matches the one read
                        // back below.
                        oldValues.put(type.toString(), row.get(property));
                        // Update donut
                        final PollingResult totalResult = (PollingResult) oldValues.get(Property.MAX_CAPACITY_IN_KB.toString());
                        final PollingResult protectResult = (PollingResult) oldValues.get(Property.PROTECTED_CAPACITY_IN_KB.toString());
                        final PollingResult degHResult = ((PollingResult) oldValues.get(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB.toString()));
                        final PollingResult degFResult = ((PollingResult) oldValues.get(Property.DEGRADED_FAILED_CAPACITY_IN_KB.toString()));
                        final PollingResult failedResult = ((PollingResult) oldValues.get(Property.FAILED_CAPACITY_IN_KB.toString()));
                        final PollingResult spareResult = ((PollingResult) oldValues.get(Property.SPARE_CAPACITY_IN_KB.toString()));
                        final PollingResult unreachableResult = ((PollingResult) oldValues.get(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB.toString()));
                        final PollingResult limitResult = ((PollingResult) oldValues.get(Property.CAPACITY_LIMIT_IN_KB.toString()));

                        // Needs all eight cached results. The degraded healthy and failed counters
                        // are drawn as one slice, and the decreased slice is total minus limit,
                        // e.g. total 1000 and limit 900 give 100.
                        if (totalResult != null && protectResult != null && degHResult != null && degFResult != null && failedResult != null && spareResult != null
                                && unreachableResult != null && limitResult != null) {
                            ((Donut) panel.components.get("dashboard-bagel")).set(totalResult.getCounter(),
                                    protectResult.getCounter(),
                                    degFResult.getCounter() + degHResult.getCounter(),
                                    failedResult.getCounter(),
                                    spareResult.getCounter(),
                                    unreachableResult.getCounter(),
                                    totalResult.getCounter() - limitResult.getCounter(),
                                    0L);

                            // All eight polling times go into the minimum kept in oldestTime.
                            final long[] dates = new long[8];
                            dates[0] = totalResult.getPollingDate().getTime();
                            dates[1] = protectResult.getPollingDate().getTime();
                            dates[2] = degHResult.getPollingDate().getTime();
                            dates[3] = degFResult.getPollingDate().getTime();
                            dates[4] = failedResult.getPollingDate().getTime();
                            dates[5] = unreachableResult.getPollingDate().getTime();
                            dates[6] = limitResult.getPollingDate().getTime();

                            if (spareResult != null) {
                                dates[7] = spareResult.getPollingDate().getTime();
                            }

                            synchronized (oldestTime) {
                                oldestTime = Long.MAX_VALUE;
                                for (final long curDate : dates) {
                                    if (oldestTime > curDate) {
                                        oldestTime = curDate;
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return null;  // All the work done in execute
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                this.date = this.oldestTime;
                // Copies oldestTime into date before the donut is aged.
                panel.components.get("dashboard-bagel").putClientProperty("AGED", isPropertyAged(now, delta));
            }
        };
    }

    /**
     * useVac selects VAC counters or capacity counters. commandForHealthBar makes the same choice
     * for the keys it reads, so they match the keys registered here.
     */
    static void createHealthBarPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList, boolean useVac) {
        if (useVac) {
            propList.put(Property.PROTECTED_VAC_IN_KB.toString(), commandForHealthBar(Property.PROTECTED_VAC_IN_KB, useVac));
            propList.put(Property.DEGRADED_HEALTHY_VAC_IN_KB.toString(), commandForHealthBar(Property.DEGRADED_HEALTHY_VAC_IN_KB, useVac));
            propList.put(Property.DEGRADED_FAILED_VAC_IN_KB.toString(), commandForHealthBar(Property.DEGRADED_FAILED_VAC_IN_KB, useVac));
            propList.put(Property.FAILED_VAC_IN_KB.toString(), commandForHealthBar(Property.FAILED_VAC_IN_KB, useVac));
        } else {
            propList.put(Property.PROTECTED_CAPACITY_IN_KB.toString(), commandForHealthBar(Property.PROTECTED_CAPACITY_IN_KB, useVac));
            propList.put(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB.toString(), commandForHealthBar(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB, useVac));
            propList.put(Property.DEGRADED_FAILED_CAPACITY_IN_KB.toString(), commandForHealthBar(Property.DEGRADED_FAILED_CAPACITY_IN_KB, useVac));
            propList.put(Property.FAILED_CAPACITY_IN_KB.toString(), commandForHealthBar(Property.FAILED_CAPACITY_IN_KB, useVac));
        }
    }

    /**
     * Each instance caches one health counter and redraws every health bar on the panel from the
     * four cached counters.
     */
    private static FastChangingCommand commandForHealthBar(final Property property, final boolean useVac) {
        return new FastChangingCommand() {
            // Minimum polling time of the four inputs, set only after all four exist.
            Long oldestTime = Long.MAX_VALUE;

            @Override
            public void execute(final IMatrixRow row, final Property property, final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel, long date) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Caches under the name of the property that execute receives.
                        oldValues.put(property.toString(), row.get(property));

                        final String protectedProp = (useVac ? Property.PROTECTED_VAC_IN_KB : Property.PROTECTED_CAPACITY_IN_KB).toString();
                        final String degHealthyProp = (useVac ? Property.DEGRADED_HEALTHY_VAC_IN_KB : Property.DEGRADED_HEALTHY_CAPACITY_IN_KB).toString();
                        final String degFailedProp = (useVac ? Property.DEGRADED_FAILED_VAC_IN_KB : Property.DEGRADED_FAILED_CAPACITY_IN_KB).toString();
                        final String failedProp = (useVac ? Property.FAILED_VAC_IN_KB : Property.FAILED_CAPACITY_IN_KB).toString();


                        // Update the health bars
                        final PollingResult protectResult = (PollingResult) oldValues.get(protectedProp);
                        final PollingResult degHealthyResult = (PollingResult) oldValues.get(degHealthyProp);
                        final PollingResult degFailedResult = (PollingResult) oldValues.get(degFailedProp);
                        final PollingResult failedResult = (PollingResult) oldValues.get(failedProp);

                        // A counter not yet cached counts as 0, so the bars can be drawn before
                        // all four have arrived.
                        double protect = protectResult != null ? protectResult.getCounter().doubleValue() : 0.0;
                        double degHealthy = degHealthyResult != null ? degHealthyResult.getCounter().doubleValue() : 0.0;
                        double degFailed = degFailedResult != null ? degFailedResult.getCounter().doubleValue() : 0.0;
                        double failed = failedResult != null ? failedResult.getCounter().doubleValue() : 0.0;

                        double total = protect + degHealthy + degFailed + failed;

                        if (protectResult != null && degHealthyResult != null && degFailedResult != null && failedResult != null) {
                            final long[] dates = new long[4];
                            dates[0] = protectResult.getPollingDate().getTime();
                            dates[1] = degHealthyResult.getPollingDate().getTime();
                            dates[2] = degFailedResult.getPollingDate().getTime();
                            dates[3] = failedResult.getPollingDate().getTime();

                            synchronized (oldestTime) {
                                oldestTime = Long.MAX_VALUE;
                                for (final long curDate : dates) {
                                    if (oldestTime > curDate) {
                                        oldestTime = curDate;
                                    }
                                }
                            }
                        }

                        // Bars are found by key: 'health-bar-general' and 'health-bar-health'.
                        // Each needs matching 'health-label-' and 'health-bar-legend-' components,
                        // which are fetched without a check.
                        final List<String> bars = new ArrayList<String>();
                        if (panel.components.containsKey("health-bar-general")) {
                            bars.add("general");
                        }
                        if (panel.components.containsKey("health-bar-health")) {
                            bars.add("health");
                        }

                        // A zero total hides the bars, labels and legends instead of dividing by
                        // zero.
                        boolean showBar = total > 0;

                        for (String barInstance : bars) {
                            JPanel bar = (JPanel) panel.components.get("health-bar-" + barInstance);
                            bar.setVisible(showBar);
                            panel.components.get("health-label-" + barInstance).setVisible(showBar);
                            panel.components.get("health-bar-legend-" + barInstance).setVisible(showBar);

                            if (showBar) {
                                // Each share is rounded on its own: protect 90, degHealthy 5,
                                // degFailed 3 and failed 2 give 90, 5, 3 and 2, while three equal
                                // parts give 33 each, so the shares need not add up to 100. The
                                // last argument is true for the "health" instance.
                                panel.updateHealthBar(bar,
                                        Math.round(protect * 100 / total),
                                        Math.round(degHealthy * 100 / total),
                                        Math.round(degFailed * 100 / total),
                                        Math.round(failed * 100 / total),
                                        barInstance == "health");
                            }
                        }
                    }
                });
            }


            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return null;  // All the work done in execute

            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                // Update the health bars
                this.date = this.oldestTime;
                // Ages only the bar panels, not their labels or legends.
                final List<String> bars = new ArrayList<String>();
                if (panel.components.containsKey("health-bar-general")) {
                    bars.add("general");
                }
                if (panel.components.containsKey("health-bar-health")) {
                    bars.add("health");
                }

                for (String barInstance : bars) {
                    final JPanel bar = (JPanel) panel.components.get("health-bar-" + barInstance);
                    bar.putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        };
    }

    /**
     * The four rebuild counters share one list and drive 'rebuildIcon', and the two rebalance
     * counters share a second list and drive 'rebalanceIcon'. Assigning props a new list after the
     * rebuild commands are built leaves the list those commands hold untouched.
     */
    static void createActivityPropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        ArrayList<Property> props = new ArrayList<Property>();
        props.add(Property.FWD_REBUILD_READ_BWC);
        props.add(Property.FWD_REBUILD_WRITE_BWC);
        props.add(Property.BCK_REBUILD_READ_BWC);
        props.add(Property.BCK_REBUILD_WRITE_BWC);

        propList.put(Property.FWD_REBUILD_READ_BWC.toString(), commandForActivity(Property.FWD_REBUILD_READ_BWC, props, "Rebuild-mini-icon", "rebuildIcon"));
        propList.put(Property.FWD_REBUILD_WRITE_BWC.toString(), commandForActivity(Property.FWD_REBUILD_WRITE_BWC, props, "Rebuild-mini-icon", "rebuildIcon"));
        propList.put(Property.BCK_REBUILD_READ_BWC.toString(), commandForActivity(Property.BCK_REBUILD_READ_BWC, props, "Rebuild-mini-icon", "rebuildIcon"));
        propList.put(Property.BCK_REBUILD_WRITE_BWC.toString(), commandForActivity(Property.BCK_REBUILD_WRITE_BWC, props, "Rebuild-mini-icon", "rebuildIcon"));

        props = new ArrayList<Property>();
        props.add(Property.REBALANCE_READ_BWC);
        props.add(Property.REBALANCE_WRITE_BWC);
        propList.put(Property.REBALANCE_READ_BWC.toString(), commandForActivity(Property.REBALANCE_READ_BWC, props, "Rebalance-mini-icon", "rebalanceIcon"));
        propList.put(Property.REBALANCE_WRITE_BWC.toString(), commandForActivity(Property.REBALANCE_WRITE_BWC, props, "Rebalance-mini-icon", "rebalanceIcon"));
    }

    private static FastChangingCommand commandForActivity(final Property property, final List<Property> props, final String icon, final String comp) {
        return new FastChangingCommand() {

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                panel.components.get(comp).putClientProperty("AGED", isPropertyAged(now, delta));
            }

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        oldValues.put(property.toString(), value);
                        // This is an "any greater than zero" check, so summing all of the numOccured's works.
                        long sum = 0;
                        for (Property prop : props) {
                            // Sums numOccured over the group's cached counters. Example: reads 0
                            // and writes 4 give 4 and select "Rebuild-mini-icon", while all zero
                            // or none cached selects "Rebuild-mini-icon-dimmed".
                            sum += oldValues.containsKey(prop.toString()) ? ((PollingResult.ImmutableBandwidthCounter) oldValues.get(prop.toString())).getNumOccured() : 0;
                        }
                        ((JLabel) panel.components.get(comp)).setIcon(i18n.getIcon(icon + (sum > 0 ? "" : "-dimmed")));
                        panel.components.get(comp).putClientProperty("AGED", false);
                    }
                };
            }
        };
    }

    /**
     * The primary-read and read-from-device counters drive their own rate fields and the shared
     * hit rate, while the cache size has a separate field of its own.
     */
    static void createCachePropsList(CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        propList.put(Property.PRIMARY_READ_BWC.toString(), commandForHitRate(Property.PRIMARY_READ_BWC.toString()));
        propList.put(Property.PRIMARY_READ_FROM_DEV_BWC.toString(), commandForHitRate(Property.PRIMARY_READ_FROM_DEV_BWC.toString()));
        propList.put(Property.RMCACHE_SIZE_IN_KB.toString(), new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // A NullPointerException here, for example from a null value or a panel
                        // without a 'cache-size' field, is logged instead of escaping the
                        // Runnable.
                        try {
                            ScaledValue size = ScaledValue.scaleBinary((Long) value);
                            JTextField textField = (JTextField) panel.components.get("cache-size");
                            textField.setText(i18n.x("capacity",
                                    size.getValue(),
                                    i18n.x(size.getScaleBinary())));
                            panel.components.get("cache-size").putClientProperty("AGED", false);
                        } catch (NullPointerException e) {
                            log.error("rmcacheSizeInKb is probably null", e);
                        }
                    }
                };
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                if (panel.components.containsKey("cache-size")) {
                    panel.components.get("cache-size").putClientProperty("AGED", isPropertyAged(now, delta));
                }
            }
        });

    }

    private static FastChangingCommand commandForHitRate(final String type) {
        return new FastChangingCommand() {

            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // The field key is "cache-" plus the property name, so each registered
                        // counter needs its own component.
                        JTextField textField = (JTextField) panel.components.get("cache-" + type);
                        // The rate is numOccured per numSeconds, e.g. 600 over 60 gives 10, and a
                        // numSeconds of 0 shows 0 instead of dividing.
                        textField.setText(i18n.x("cache-ios",
                                ((PollingResult.ImmutableBandwidthCounter) value).getNumSeconds() == 0 ? 0 : ((PollingResult.ImmutableBandwidthCounter) value).getNumOccured() / ((PollingResult.ImmutableBandwidthCounter) value).getNumSeconds()));
                        panel.components.get("cache-" + type).putClientProperty("AGED", false);

                        oldValues.put(type, value);
                        if (oldValues.containsKey(Property.PRIMARY_READ_BWC.toString()) &&
                                oldValues.containsKey(Property.PRIMARY_READ_FROM_DEV_BWC.toString())) {

                            // Hit rate = (total - misses) * 100 / total in long arithmetic, so it
                            // truncates: total 200 and misses 50 give 75, total 3 and misses 1
                            // give 66. A zero total leaves 0, and a negative result is shown as 0.
                            Long total = ((PollingResult.ImmutableBandwidthCounter) oldValues.get(Property.PRIMARY_READ_BWC.toString())).getNumOccured();
                            Long misses = ((PollingResult.ImmutableBandwidthCounter) oldValues.get(Property.PRIMARY_READ_FROM_DEV_BWC.toString())).getNumOccured();
                            long percentage = 0;
                            if (total > 0) {
                                percentage = ((total - misses) * 100 / total);
                            }

                            textField = (JTextField) panel.components.get("cache-hit-rate");
                            textField.setText(i18n.x("sheet-cache-percentage-value", percentage > 0 ? percentage : 0));
                            panel.components.get("cache-hit-rate").putClientProperty("AGED", false);
                        }
                    }
                };
            }

            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                final boolean propertyAged = isPropertyAged(now, delta);
                if (panel.components.containsKey("cache-hit-rate")) {
                    panel.components.get("cache-hit-rate").putClientProperty("AGED", propertyAged);
                }
                if (panel.components.containsKey("cache-" + type)) {
                    panel.components.get("cache-" + type).putClientProperty("AGED", propertyAged);
                }
            }
        };
    }

    /**
     * Rebuilds the alerts panel on the event thread from scratch. It clears the panel, sets one
     * MigLayout row constraint per alert, then adds one label per alert sorted by severity, or a
     * single 'no alerts' label when the set is empty.
     */
    public static void updateAlertsPanel(final Set<IAlert> alerts, final PropSheetPanel panel) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JPanel alertsPanel = (JPanel) panel.components.get("alerts-panel");
                alertsPanel.removeAll();
                StringBuilder sb = new StringBuilder("");
                // One "[]10!" row constraint per alert, e.g. three alerts give "[]10![]10![]10!".
                // An empty set gives an empty row string, and the 'no alerts' label is still
                // added.
                for (int i = 0; i < alerts.size(); i++) {
                    sb.append("[]10!");
                }

                alertsPanel.setLayout(new MigLayout("", "[]", sb.toString()));
                ArrayList<IAlert> list = new ArrayList<IAlert>(alerts);

                // A higher severity ordinal sorts first, and equal severities compare as 0.
                // Collections.sort is stable, so alerts of equal severity keep the order in which
                // the set was iterated.
                Collections.sort(list, new Comparator<IAlert>() {
                    @Override
                    public int compare(IAlert o1, IAlert o2) {
                        if (o1.getSeverity() == o2.getSeverity()) {
                            return 0;
                        }
                        return o1.getSeverity().ordinal() > o2.getSeverity().ordinal() ? -1 : 1;

                    }
                });

                if (list.size() == 0) {
                    JLabel field = new JLabel();
                    field.setText(i18n.x("alerts-table-no-alerts"));
                    field.setForeground(i18n.getColor("sheet-text-color"));
                    alertsPanel.add(field, "wrap");
                }

                for (IAlert alert : list) {
                    JLabel field = new JLabel();

                    field.setIcon(i18n.getIcon(alert.getSeverity().toString() + "-icon-mini"));
                    // The license-expiry alert passes the day count from
                    // SystemControllerConfigurator as an argument to i18n.x. Other alerts use
                    // their type name alone as the key.
                    if (alert.getAlertType() == IAlert.AlertType.LICENSE_ABOUT_TO_EXPIRE) {
                        final long expireDays = SystemControllerConfigurator.getLicenseExpireDays();
                        field.setText(i18n.x(alert.getAlertType().name(), expireDays));
                    } else {
                        field.setText(i18n.x(alert.getAlertType().name()));
                    }

                    field.setForeground(i18n.getColor("sheet-text-color"));
                    alertsPanel.add(field, "wrap");
                }
                // Revalidates after the components were removed and re-added, so the new layout is
                // applied.
                alertsPanel.validate();
            }
        });
    }


    /**
     * Multimap keyed by property name. put appends to a per-key ArrayList instead of replacing it,
     * keeps insertion order, and always returns null rather than a previous value.
     * getCommandsListMap exposes the live inner map, not a copy.
     */
    public static class CommandsListHashMap<K, V> {
        public HashMap<K, List<V>> getCommandsListMap() {
            return commandsListMap;
        }

        private HashMap<K, List<V>> commandsListMap;

        public CommandsListHashMap() {
            this.commandsListMap = new HashMap<K, List<V>>();
        }

        public V put(final K key, final V value) {
            // A duplicate value under the same key is appended again, so the same command instance
            // can appear twice in one list.
            if (commandsListMap.containsKey(key)) {
                this.commandsListMap.get(key).add(value);
            } else {
                final List<V> list = new ArrayList<V>();
                list.add(value);
                this.commandsListMap.put(key, list);
            }

            return null;
        }

        /**
         * Returns null for a key that was never put.
         */
        public List<V> getList(K key) {
            return this.commandsListMap.get(key);
        }

        public boolean containsKey(K key) {
            return this.commandsListMap.containsKey(key);
        }
    }
}
