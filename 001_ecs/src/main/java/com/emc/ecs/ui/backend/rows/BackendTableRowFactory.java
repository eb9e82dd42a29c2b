/*
 * Builds backend table rows for systems, protection domains, storage pools, SDSs, devices and
 * fault sets. Each row's subclass, indent level, group-row flag and inter-set filter are chosen
 * from the object type and the model's current hierarchy order. create picks the row class and
 * construct instantiates it reflectively through one fixed constructor signature, then hands it
 * the alerts for its handle. getTableRows expands a parent row into child rows, reusing existing
 * group rows from the model. It then either sorts them by name or interleaves group header rows
 * via createGroupedRowList and one of three shared GroupedRowsComparator instances.
 */
package com.emc.ecs.ui.backend.rows;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.ProtoMetadata;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.filter.FilteredModel;
import com.emc.ecs.model.matrix.IFastChangingPropertyModel;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.HierarchyOrder;
import com.emc.ecs.ui.util.NameHelper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendTableRowFactory {
    private static final Logger log = LoggerFactory.getLogger(BackendTableRowFactory.class);

    // orders rows by their name, ignoring case
    public static final Ordering<TableRow> NAME_COMPARATOR = Ordering.from(String.CASE_INSENSITIVE_ORDER).onResultOf(new Function<TableRow, String>() {
        @Nullable
        @Override
        public String apply(@Nullable TableRow input) {
            // String.valueOf turns a missing Name into the text "null", so such rows sort under
            // that word instead of failing.
            return String.valueOf(input.getValueAt(Column.Name));
        }
    });
    private final IFastChangingPropertyModel propertyModel;
    private final FilteredModel filteredModel;
    private final BackendTableModel model;
    private final StructuralDataModel dataModel;
    private final ProtoMetadata meta;
    /**
     * Passed unchanged to every row this factory constructs.
     */
    private final BackendTableModel.BackendCellCache cache;
    /**
     * Queried once per row, at construction, for that row's own alerts.
     */
    private final AlertServer alertServer;

    public BackendTableRowFactory(ProtoMetadata meta, StructuralDataModel dataModel, IFastChangingPropertyModel propertyModel, FilteredModel filteredModel, BackendTableModel model, BackendTableModel.BackendCellCache cache, AlertServer alertServer) {
        this.dataModel = dataModel;
        this.propertyModel = propertyModel;
        this.filteredModel = filteredModel;
        this.model = model;
        this.meta = meta;
        this.cache = cache;
        this.alertServer = alertServer;
    }

    /**
     * The first matching isAssignableFrom check wins, so a subclass of a model type gets that
     * type's row, while the exact model class is what goes into the handle. An unmatched type, or
     * a failed construction, returns null. The cast to T is unchecked.
     */
    public <T extends TableRow> T create(Class<? extends Handled> type, Long id) {
        TableRow row = null;
        if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(type))
            row = construct(SystemTableRow.class, com.emc.ecs.api.model.gen.System.class, id);

        else if (ProtectionDomain.class.isAssignableFrom(type))
            row = construct(DomainTableRow.class, ProtectionDomain.class, id);

        else if (StoragePool.class.isAssignableFrom(type))
            row = construct(PoolTableRow.class, StoragePool.class, id);

        else if (Sds.class.isAssignableFrom(type))
            row = construct(SdsTableRow.class, Sds.class, id);

        else if (Device.class.isAssignableFrom(type))
            row = construct(DeviceTableRow.class, Device.class, id);

        else if (FaultSet.class.isAssignableFrom(type))
            row = construct(FaultSetTableRow.class, FaultSet.class, id);

        return (T) row;
    }

    private <T extends TableRow> T construct(Class<T> rowType, Class type, Long id) {
        Handle handle = new Handle(type, id);
        InterSetFilter filter = null;
        // Level and group flag both read the current hierarchy order, so the same type can get
        // different values under different orders.
        boolean isGroup = isGroup(type);
        int level = getLevel(type);

        Class childType = getChildType(type);
        // Only non-group rows with a child type get an inter-set filter, keyed by the handle plus
        // the child type. Devices, fault sets and group rows get null.
        if (childType != null && !isGroup) {
            String stringKey = StructuralDataModel.stringKey(handle, childType);
            filter = filteredModel.getInterSetFilter(stringKey);
        }

        try {
            // Every row subclass must declare exactly this constructor, with boxed Boolean and
            // Integer parameters; a mismatch lands in the catch below.
            T row = (T) rowType.getDeclaredConstructor(StructuralDataModel.class, Handle.class, BackendTableRowFactory.class, BackendTableModel.BackendCellCache.class, InterSetFilter.class, Boolean.class, Integer.class).newInstance(dataModel, handle, this, cache, filter, isGroup, level);
            row.handle(alertServer.getAlerts().getAlertsForSingleObject(handle));
            return row;
        } catch (Exception e) {
            log.error("Unable to create row", e);
            return null;
        }
    }

    /**
     * Pools and SDSs have devices as children, systems have domains, and a domain has pools or
     * SDSs depending on the hierarchy order. Anything else has no child type. The checks use ==,
     * so unlike create, subclasses do not match.
     */
    private Class getChildType(Class type) {
        if ((type == StoragePool.class) || (type == Sds.class))
            return Device.class;
        else if (type == com.emc.ecs.api.model.gen.System.class)
            return ProtectionDomain.class;
        else if (type == ProtectionDomain.class)
            return model.getHierarchyOrder() == HierarchyOrder.StoragePoolFirst ? StoragePool.class : Sds.class;
        return null;
    }

    /**
     * Fault sets are always group rows; any other type is a group row only when it is the
     * hierarchy order's pivot type.
     */
    private boolean isGroup(Class type) {
        if (type == FaultSet.class)
            return true;
        return (model.getHierarchyOrder().getPivotType() == type);
    }

    /**
     * Systems and domains sit at level 0 and fault sets at 1. Whichever of SDS and pool comes
     * first in the order is at 1 and the other at 2, and devices are at 2. Example: under SdsFirst
     * an SDS row is level 1 and a pool row level 2.
     */
    private int getLevel(Class type) {
        if (type == com.emc.ecs.api.model.gen.System.class)
            return 0;
        if (type == ProtectionDomain.class)
            return 0;
        if (type == FaultSet.class)
            return 1;

        if (type == Sds.class)
            return model.getHierarchyOrder() == HierarchyOrder.SdsFirst ? 1 : 2;
        if (type == StoragePool.class)
            return model.getHierarchyOrder() == HierarchyOrder.StoragePoolFirst ? 1 : 2;
        if (type == Device.class)
            return 2;
        throw new IllegalArgumentException("No level defined for " + type);
    }

    /**
     * Decides whether children of this type get group header rows: devices always, SDSs only under
     * SdsFirst.
     */
    private boolean isGrouped(Class type) {
        return (type == Device.class) || ((model.getHierarchyOrder() == HierarchyOrder.SdsFirst) && (type == Sds.class));
    }

    public TableRow get(Handle handle) {
        return model.get(handle);
    }

    public ProtoMetadata getMeta() {
        return meta;
    }

    /**
     * Sorts rows in place by group key, then by name, and emits a freshly created group row before
     * each run of equal keys. Rows with a null group get no header and sort first. Example:
     * devices in SDS A, A, B give [A header, d1, d2, B header, d3].
     */
    public List<TableRow> createGroupedRowList(List<TableRow> rows, GroupedRowsComparator comparator, boolean shouldRemoveSingleGroupRow) {
        Collections.sort(rows, comparator);
        List<TableRow> grouped = Lists.newArrayList();
        Comparable currentGroup = null;

        LinkedList<TableRow> groups = Lists.newLinkedList();
        for (TableRow row : rows) {
            Comparable group = comparator.getGroup(row);
            // Works only because the sort above keeps equal groups adjacent; unsorted input would
            // repeat headers.
            if (group != null && !group.equals(currentGroup)) {
                currentGroup = group;
                TableRow groupRow = create(comparator.getGroupType(), comparator.getGroupId(row));
                groupRow.reset();
                grouped.add(groupRow);
                groups.add(groupRow);
            }
            grouped.add(row);
        }

        // Only the first header created is dropped. With no headers, peek gives null and the list
        // is left as is, provided it holds no null element.
        if (shouldRemoveSingleGroupRow)
            grouped.remove(groups.peek());

        return grouped;
    }

    /**
     * The child type comes from the parent's handle type. A row already in the model is reused
     * only if it is a group row of a group type, and it is collapsed first; otherwise a new row is
     * created. Each row is reparented, purged and reset before it is returned.
     */
    public List<TableRow> getTableRows(Set<Long> elements, TableRow tableRow) {
        Handle handle = tableRow.getHandle();
        Class type = getChildType(handle.getType());
        List<TableRow> added = Lists.newArrayList();
        boolean isGroup = isGroup(type);
        for (Long id : elements) {
            TableRow row = get(new Handle(type, id));
            boolean shouldReuse = (row != null) && isGroup && row.isGroupRow();
            if (shouldReuse)
                model.collapse(row);
            else
                row = create(type, id);
            row.setParent(handle);
            row.purge();
            row.reset();
            added.add(row);
        }
        if (isGrouped(type)) {
            GroupedRowsComparator comparator = getComparator(type);
            // The single-group check is made against tableRow.getParent(), the grandparent of the
            // new rows, not against tableRow itself.
            added = createGroupedRowList(added, comparator, shouldRemoveSingleGroupRow(comparator, tableRow.getParent()));
        } else sortByName(added);
        return added;
    }

    /**
     * True only when grouping by pool and the data model reports exactly one pool set member under
     * the handle. In that case the lone pool header adds nothing and is removed.
     */
    private boolean shouldRemoveSingleGroupRow(GroupedRowsComparator comparator, Handle handle) {
        Class groupType = comparator.getGroupType();
        return (groupType == StoragePool.class) && dataModel.getSetSize(handle, groupType) == 1;
    }

    private void sortByName(List<TableRow> added) {
        Collections.sort(added, NAME_COMPARATOR);
    }

    /**
     * Under SdsFirst, SDSs are grouped by fault set and devices by pool; otherwise devices are
     * grouped by SDS. Any other case returns null, which getTableRows avoids by calling this only
     * when isGrouped holds.
     */
    private GroupedRowsComparator getComparator(Class type) {
        HierarchyOrder hierarchyOrder = model.getHierarchyOrder();
        GroupedRowsComparator comparator = null;
        if ((type == Sds.class) && hierarchyOrder == HierarchyOrder.SdsFirst) {
            comparator = groupedSdsByFSComparator;
        } else if (Device.class == type) {
            if (hierarchyOrder == HierarchyOrder.SdsFirst)
                comparator = groupedDeviceByPoolComparator;
            else comparator = groupedDeviceBySdsComparator;
        }
        return comparator;
    }

    /**
     * Shared stateless instances, reused for every grouping call.
     */
    static GroupedRowsComparator groupedDeviceBySdsComparator = new GroupedDeviceBySdsComparator();
    static GroupedRowsComparator groupedDeviceByPoolComparator = new GroupedDeviceByPoolComparator();
    static GroupedRowsComparator groupedSdsByFSComparator = new GroupedSdsByFSComparator();

    /**
     * Orders rows by group key and then by Name. Subclasses supply only the group id and group
     * type, and getGroup turns those into the key.
     */
    public static abstract class GroupedRowsComparator implements Comparator<TableRow> {

        abstract public Long getGroupId(TableRow row);
        abstract public Class getGroupType();

        public int compare(TableRow o1, TableRow o2) {
            int result = compareAttributes(getGroup(o1), getGroup(o2));
            if (result == 0)
                result = compareAttributes(getAttribute(o1), getAttribute(o2));
            return result;
        }

        /**
         * Null sorts before non-null, and two nulls or the same reference compare equal. Two
         * strings compare ignoring case, and any other pair uses first.compareTo(second).
         */
        private int compareAttributes(Comparable first, Comparable second) {
            if (first == null && second != null) return -1;
            if (first != null && second == null) return 1;
            if (first == second) return 0;
            if ((first instanceof String) && (second instanceof String)) {
                return String.CASE_INSENSITIVE_ORDER.compare((String) first, (String) second);
            } else
                return first.compareTo(second);
        }

        public Comparable getAttribute(TableRow row) { return (Comparable) row.getValueAt(Column.Name); }
        /**
         * Returns null for a row whose object is not loaded. If the group object is missing from
         * the data model, the id's decimal text becomes the key, so "12" sorts before "7".
         * Otherwise the key is the object's virtual name.
         */
        public final Comparable getGroup(TableRow row) {
            if (row.getHandled() == null) return null;
            Long id = getGroupId(row);
            Handled handled = row.dataModel.getObject(getGroupType(), id);
            if (handled == null) return id == null ? null : id.toString();
            return NameHelper.getName(handled, NameHelper.NameProperty.Virtual);
        }
    }

    private static class GroupedDeviceBySdsComparator extends GroupedRowsComparator  {

        /**
         * A device's SDS id; a null id yields a null group key.
         */
        public Long getGroupId(TableRow row) {
            if (row.getHandled() == null) return null;
            return ((Device) row.getHandled()).getSdsId();
        }
        public Class getGroupType() { return Sds.class; }
    }

    private static class GroupedDeviceByPoolComparator extends GroupedRowsComparator  {
        /**
         * A device's storage pool id, used when devices are grouped by pool.
         */
        public Long getGroupId(TableRow row) {
            if (row.getHandled() == null) return null;
            return ((Device) row.getHandled()).getStoragePoolId();
        }
        public Class getGroupType() { return StoragePool.class; }
    }

    private static class GroupedSdsByFSComparator extends GroupedRowsComparator  {
        /**
         * An SDS's fault set id; a null id means the SDS gets no fault-set header.
         */
        public Long getGroupId(TableRow row) {
            if (row.getHandled() == null) return null;
            return ((Sds) row.getHandled()).getFaultSetId();
        }
        public Class getGroupType() { return FaultSet.class; }
    }
}
