/*
 * Base class for backend table rows, each bound to one model handle. Cell values live in a shared
 * cache keyed by handle and column. The row fills that cache from inter-set size events, from
 * computed matrix rows and from resetIntersets, and getValueAt reads the cache for every column
 * except name and alerts. Alert updates are counted per severity into a short array that drives
 * getRowSeverity. toggle flips the expand state, then either builds children from the filter's ids
 * through the factory or clears them. Group rows skip caching, alert counting and event handling.
 */
package com.emc.ecs.ui.backend.rows;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.InterSetFilterChangeEvent;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.Preset;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>TableRow</code>
 */
public abstract class TableRow {

    /**
     * Control shown for the row: getAGrip returns None without a non-empty filter, otherwise
     * Expand or Collapse according to the state.
     */
    public static enum Grip {
        None, //
        Expand, //
        Collapse;
    }

    public static enum RowState {
        Collapsed, Expanded;
    }

    /**
     * getRowSeverity never returns a level based on info alerts; a row with only info alerts is
     * Regular.
     */
    public static enum RowSeverity {
        /** No open alerts */
        Regular,
        /** Low Alerts present */
        Low, //
        /** Medium Alerts present */
        Med, //
        /** High Alerts present */
        High;
    }

    /** The log. */
    protected static final Logger log = LoggerFactory.getLogger(TableRow.class);

    /**
     * Index into the alerts count array; the four indices run from highest severity to info.
     */
    public static final int HIGH_CELL = 0;

    public static final int MED_CELL = 1;

    public static final int LOW_CELL = 2;

    public static final int INFO_CELL = 3;

    /** The expand state of the row. */
    protected RowState state;

    /** The child rows. */
    protected List<TableRow> children;

    /**
     * Shared store of cell values, addressed by this row's handle plus a column; purge drops all
     * of this row's entries.
     */
    private final BackendTableModel.BackendCellCache cache;

    protected Handle handle;

    /**
     * Null until resetData loads it, and still null after that if the model has no object for the
     * handle.
     */
    protected Handled handled;

    /**
     * Supplies the ids of child rows, and its key is matched against filter change events.
     */
    protected InterSetFilter<? extends Handled> filter;

    protected final boolean isGroupRow;

    protected final int level;

    /**
     * Per-severity counts filled by populateAlerts; null for group rows, whose Events cell returns
     * null instead.
     */
    private final short[] alerts;

    /**
     * Sorted copy of the latest alert update; null until the first update arrives.
     */
    private List<IAlert> alertSet;

    /**
     * Kept bidirectional so resetIntersets can map a column back to the element type whose set it
     * counts.
     */
    private static final BiMap<? extends Class<? extends Handled>, Column> COLUMN_TYPES = ImmutableBiMap.of(//
            Volume.class, Column.Volumes, //
            Device.class, Column.Devices, //
            Sds.class, Column.Servers, //
            StoragePool.class, Column.Pools//
    );

    protected final BackendTableRowFactory factory;

    protected final StructuralDataModel dataModel;

    /**
     * Maps each inter-set string key of this row to the column its size fills;
     * handle(InterSetChangeEvent) and resetIntersets route through it.
     */
    private final Map<String, Column> keys = Maps.newHashMap();

    private Handle parent;

    public TableRow(StructuralDataModel dataModel, BackendTableRowFactory factory, BackendTableModel.BackendCellCache cache, Handle handle, InterSetFilter filter, boolean isGroupRows, int level) {
        this.factory = factory;
        this.cache = cache;
        this.handle = handle;
        this.state = RowState.Collapsed;
        this.children = Collections.<TableRow> emptyList();
        this.dataModel = dataModel;
        this.filter = filter;
        this.isGroupRow = isGroupRows;
        this.level = level;

        // map each inter-set key of this row to the column showing its size
        for (int i = 0; i < getKeyTypes().length; i++) {
            Class<? extends Handled> type = handle.getType();
            Long id = handle.getId();
            Class keyType = getKeyTypes()[i];
            // One entry per key type; for an Sds row with the single key type Device, the map gets
            // one key mapped to the Devices column, and a key type missing from COLUMN_TYPES would
            // map to null.
            keys.put(StructuralDataModel.stringKey(type, id, keyType), COLUMN_TYPES.get(keyType));
        }
        alerts = isGroupRows ? null : new short[IAlert.Severity.values().length];
    }

    /**
     * Compares with != on the class, so a subclass of the expected type is also rejected.
     */
    protected void assertType(Class<? extends Handled> type) {
        if (handle.getType() != type) {
            throw new IllegalArgumentException("Expected " + type + " but was " + handle.getType());
        }
    }

    public int getLevel() {
        return level;
    }

    public boolean isGroupRow() {
        return isGroupRow;
    }

    /**
     * A null column yields the row itself; group rows show only the name; Events returns the live
     * count array, which later alert updates overwrite.
     */
    public Object getValueAt(Column column) {
        if (column == null) {
            return this;
        }
        if (Column.Name != column && isGroupRow) {
            return null;
        }

        switch (column) {
            case Name:
                return getName();
            case Events:
                return isGroupRow() ? null : alerts;
            case State:
                return isGroupRow() ? Collections.emptyList() : alertSet;
            default:
                Object result = cache.get(handle, column);
                return result;
        }
    }

    /**
     * Gets the handle.
     *
     * @return the handle.
     */
    public Handle getHandle() {
        return handle;
    }

    /**
     * get the handled object.
     *
     * @return the underlying object
     */
    public Handled getHandled() {
        return handled;
    }

    public Grip getAGrip() {
        Grip result = Grip.None;
        // Reads the filter's current ids on every call, so the grip follows filter changes without
        // any reset.
        boolean iGrip = filter != null && !filter.get().isEmpty();
        if (iGrip) {
            if (getState() == RowState.Collapsed) {
                result = Grip.Expand;
            } else {
                result = Grip.Collapse;
            }
        }
        return result;
    }

    /**
     * Gets the node state.
     *
     * @return the node state
     */
    public RowState getState() {
        return state;
    }

    protected void setState(RowState state) {
        this.state = state;
    }

    /**
     * toggles the row state, see {@link #getAGrip()}
     *
     * @return the new state
     */
    public RowState toggle() {
        // The state is flipped before the switch so resetChildren sees Expanded and builds
        // children; collapsing empties the children list instead.
        setState(state == RowState.Expanded ? RowState.Collapsed : RowState.Expanded);
        switch (state) {
            case Expanded:
                resetChildren();
                break;
            default:
                clear();
                break;
        }
        return getState();
    }

    public void handle(InterSetChangeEvent event) {
        if (isGroupRow) {
            return;
        }
        // Events carrying keys of other rows find no entry here and are ignored.
        Column column = keys.get(event.getKey());
        if (column != null) {
            this.cache.put(handle, column, event.getSetSize());
        }
    }

    /**
     * filter is dereferenced without a null check; shouldHandle returns false for rows with no
     * filter.
     */
    public void handle(InterSetFilterChangeEvent event) {
        // Children are rebuilt from the changed filter, and then the handled object is reloaded.
        if (filter.getKey().equals(event.getKey())) {
            resetChildren();
            resetData();
        }
    }

    public void handle(ChangeEvent event) {
        // Checked only when assertions are enabled.
        assert this.getHandle().equals(event.getHandle());
        resetData();
    }

    public boolean shouldHandle(InterSetFilterChangeEvent event) {
        Class<? extends Handled> elementType = event.getElementType();
        return shouldHandle(elementType);
    }

    public boolean shouldHandle(InterSetChangeEvent event) {
        Class elementType = event.getElementType();
        return shouldHandle(elementType);
    }

    private boolean shouldHandle(Class elementType) {
        if (isGroupRow) {
            return false;
        }
        // Accepts events whose element type is the filter's element type or a subtype of it.
        return (filter != null && filter.getElementType().isAssignableFrom(elementType));
    }

    /**
     * For each computing column of the preset, the value computed from the matrix row replaces the
     * cached one, and a null result removes the stale entry.
     */
    public void handle(Preset preset, IMatrixRow row) {
        if (isGroupRow) {
            return;
        }
        assert this.getHandle().equals(row.getHandle());
        for (Column column : preset.getColumns()) {
            if (column.isComputing()) {
                try {
                    Object value = column.compute(row);
                    if (value == null) {
                        cache.remove(handle, column);
                    } else {
                        cache.put(handle, column, value);
                    }
                } catch (Exception e) {
                    // Failures are logged per column, so one failing column does not stop the rest
                    // of the preset from updating.
                    log.error(String.format("%s failed to compute cell %s", this, column), e);
                }
            }
        }
    }

    public void purge() {
        cache.purge(handle);
    }

    public void handle(Set<IAlert> updates) {
        if (isGroupRow) {
            return;
        }
        this.alertSet = Ordering.natural().sortedCopy(updates);
        populateAlerts(alerts, updates);
        if (log.isDebugEnabled()) {
            log.debug("{} alerts updated: {}", handle, Arrays.toString(alerts));
        }
    }

    /**
     * Zeroes the array first so counts reflect only this set; for example, two high alerts and one
     * info alert give 2, 0, 0, 1. A null set leaves all zeros, and null entries and other
     * severities are skipped.
     */
    public static void populateAlerts(short[] alerts, Set<IAlert> alertSet) {
        for (int i = 0; i < alerts.length; i++) {
            alerts[i] = 0;
        }

        if (alertSet != null) {
            for (IAlert alert : alertSet) {
                if (alert != null) {
                    switch (alert.getSeverity()) {
                        case ALERT_HIGH:
                            alerts[HIGH_CELL]++;
                            break;
                        case ALERT_MEDIUM:
                            alerts[MED_CELL]++;
                            break;
                        case ALERT_LOW:
                            alerts[LOW_CELL]++;
                            break;
                        case ALERT_INFO:
                            alerts[INFO_CELL]++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reloads the object first, then refreshes inter-set counts, and rebuilds children last.
     */
    public void reset() {
        resetData();
        resetIntersets();
        resetChildren();
    }

    protected void resetData() {
        handled = dataModel.getObject(handle.getType(), handle.getId());
        if (handled == null) {
            log.warn("Table Row <{}> with no object in the model", handle);
        }
    }

    protected void resetIntersets() {
        if (isGroupRow) {
            return;
        }
        for (Map.Entry<String, Column> entry : keys.entrySet()) {
            String key = entry.getKey();
            Column column = entry.getValue();
            Class<? extends Handled> elementType = COLUMN_TYPES.inverse().get(column);
            try {
                InterSet<? extends Handled> set = dataModel.getSet(elementType, key);
                // A missing set counts as 0; an unsupported set leaves the column's cached value
                // untouched.
                cache.put(handle, column, set == null ? 0 : set.size());
            } catch (UnsupportedOperationException e) {
                log.warn("Unsupported set was ignored. ", e);
            }
        }
    }

    protected abstract Class[] getKeyTypes();

    protected String getName(String name) {
        return Strings.isNullOrEmpty(name) ? null : name;
    }

    protected abstract String getName();

    public void setChildren(List<TableRow> kids) {
        this.children = kids;
    }

    public List<TableRow> getChildren() {
        return children;
    }

    /**
     * The highest non-empty severity wins: counts 0, 3, 5, 1 give Med.
     */
    public RowSeverity getRowSeverity() {
        if (alerts[HIGH_CELL] > 0) {
            return RowSeverity.High;
        }
        if (alerts[MED_CELL] > 0) {
            return RowSeverity.Med;
        }
        if (alerts[LOW_CELL] > 0) {
            return RowSeverity.Low;
        }
        return RowSeverity.Regular;
    }

    /**
     * gets a list of all offspring, recursively
     */
    public List<TableRow> getOffspring() {
        // Depth-first pre-order; a child is always listed, but its own children are included only
        // when it is an expanded non-group row.
        List<TableRow> offSpring = Lists.newArrayList();
        if (children != null) {
            for (TableRow child : children) {
                offSpring.add(child);
                if (!child.isGroupRow && child.getState() == RowState.Expanded) {
                    offSpring.addAll(child.getOffspring());
                }
            }
        }
        return offSpring;
    }

    /**
     * reset the {@link #children} list
     */
    protected void clear() {
        // Clears the list in place, so a list set by setChildren must support clear.
        children.clear();
    }

    /**
     * reset the {@link #children} list
     */
    protected void resetChildren() {
        // When collapsed or without a filter, the current children are left unchanged.
        if (filter != null && state == RowState.Expanded) {
            Set<Long> kids = filter.get();
            add(kids);
        }
    }

    /**
     * set the list of {@link #children} to the result of {@link #createChildren(Set)}
     *
     * @param elements
     */
    protected void add(Set<Long> elements) {
        // An empty id set clears the children instead of asking the factory for rows.
        if (elements.isEmpty()) {
            clear();
        } else {
            List<TableRow> added = createChildren(elements);
            setChildren(added);
        }
    }

    /**
     * Override to provide custom children
     *
     * @param elements
     * @return
     */
    protected List<TableRow> createChildren(Set<Long> elements) {
        return factory.getTableRows(elements, this);
    }

    @Override
    public String toString() {
        return String.format("%s %s", this.getClass().getSimpleName(), handle);
    }

    /**
     * Mutates the given set and returns that same instance.
     */
    public Set<Property> getPropertiesFor(Preset preset, Set<Property> set) {
        removeAllLatencyProps(set);

        removeAllCacheProps(set);

        removeAllThrottlingProps(set);

        return set;
    }

    protected void removeAllThrottlingProps(Set<Property> set) {
        set.removeAll(Column.RebuildThrottlingQueueLength.getProperties());
        set.removeAll(Column.RebuildThrottlingIncomingJobLimit.getProperties());
        set.removeAll(Column.RebalanceThrottlingQueueLength.getProperties());
        set.removeAll(Column.RebalanceThrottlingIncomingJobLimit.getProperties());
    }

    protected void removeAllCacheProps(Set<Property> set) {
        removePropertiesFor(set, cachePresets);
        // Re-added after the removal, so these two primary read properties stay even if a RAM
        // cache column lists them.
        set.add(Property.PRIMARY_READ_BWC);
        set.add(Property.PRIMARY_READ_FROM_DEV_BWC);
    }

    protected void removeAllLatencyProps(Set<Property> set) {
        set.removeAll(Column.DevAvgReadLatencyInMicroSec.getProperties());
        set.removeAll(Column.DevAvgWriteLatencyInMicroSec.getProperties());
        set.removeAll(Column.DevAvgReadSizeInBytes.getProperties());
        set.removeAll(Column.DevAvgWriteSizeInBytes.getProperties());
    }

    protected void removeAllDataMovementProps(Set<Property> set) {
        set.remove(Property.MOVING_CAPACITY_IN_KB);
        set.remove(Property.ACTIVE_MOVING_CAPACITY_IN_KB);
        set.remove(Property.PENDING_MOVING_CAPACITY_IN_KB);
        set.remove(Property.FWD_REBUILD_CAPACITY_IN_KB);
        set.remove(Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB);
        set.remove(Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB);
        set.remove(Property.BCK_REBUILD_CAPACITY_IN_KB);
        set.remove(Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB);
        set.remove(Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB);
        set.remove(Property.REBALANCE_CAPACITY_IN_KB);
        set.remove(Property.ACTIVE_REBALANCE_CAPACITY_IN_KB);
        set.remove(Property.PENDING_REBALANCE_CAPACITY_IN_KB);
        set.remove(Property.AT_REST_CAPACITY_IN_KB);
    }

    protected void replaceHealthProps(Set<Property> set) {
        replace(set, Property.PROTECTED_CAPACITY_IN_KB, Property.PROTECTED_VAC_IN_KB);
        replace(set, Property.DEGRADED_HEALTHY_CAPACITY_IN_KB, Property.DEGRADED_HEALTHY_VAC_IN_KB);
        replace(set, Property.DEGRADED_FAILED_CAPACITY_IN_KB, Property.DEGRADED_FAILED_VAC_IN_KB);
        replace(set, Property.FAILED_CAPACITY_IN_KB, Property.FAILED_VAC_IN_KB);
        set.remove(Property.SPARE_CAPACITY_IN_KB);
    }

    /**
     * Swaps only when the capacity property is present, so a set without it never gains the VAC
     * property.
     */
    protected void replace(Set<Property> set, Property capacityInKb, Property vacInKb) {
        if (set.contains(capacityInKb)) {
            set.remove(capacityInKb);
            set.add(vacInKb);
        }
    }

    protected static final Preset[] cachePresets = new Preset[] {Preset.RamCache, Preset.RamCacheExtended};

    protected void removePropertiesFor(Set<Property> set, Preset[] presets) {
        for (Preset preset : presets) {
            for (Column column : preset.getColumns()) {
                set.removeAll(column.getProperties());
            }
        }
    }

    public void setParent(Handle parent) {
        this.parent = parent;
    }

    public Handle getParent() {
        return parent;
    }

    /**
     *
     * @param column the column to check
     * @param threshold
     * @return true if the value is a {@link CellValue} whose time stamp is set and not before the threshold
     */
    public boolean isAgedAt(Column column, Date threshold) {
        Object value = getValueAt(column);
        boolean isAged = value instanceof CellValue;
        if (isAged) {
            Date timeStamp = ((CellValue) value).getTimeStamp();
            if (timeStamp == null) {
                isAged = false;
            } else if (threshold.after(timeStamp)) {
                isAged = false;
            }
        }
        return isAged;
    }

    protected ScaledValue getScaledValue(Integer value) {
        // A null input stays null instead of being scaled.
        return value == null ? null : ScaledValue.scaleBinary(value.intValue());
    }
}
