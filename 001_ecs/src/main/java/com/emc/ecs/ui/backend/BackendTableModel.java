/*
 * Maintains the flat, row-by-row view of a tree of table rows for a Swing table. The factory
 * creates a root system row, and expanding or collapsing a row splices its children into or out of
 * the rows list. Three structures are kept in step: rows holds what is visible in display order,
 * map finds a row by its Handle, and expanded remembers which handles are open so that resets and
 * filter changes can reopen them. Change, matrix, alert and aging events are routed to the
 * matching row and followed by table notifications. Nothing is shown until setSystem has run and
 * the reset it schedules has built the map.
 */
package com.emc.ecs.ui.backend;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.model.ProtoMetadata;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.InterSetFilterChangeEvent;
import com.emc.ecs.model.filter.FilteredModel;
import com.emc.ecs.model.matrix.IFastChangingPropertyModel;
import com.emc.ecs.model.matrix.ImmutableMatrixRow;
import com.emc.ecs.ui.backend.rows.BackendTableRowFactory;
import com.emc.ecs.ui.backend.rows.SystemTableRow;
import com.emc.ecs.ui.backend.rows.TableRow;
import com.emc.ecs.util.AgingTickerEvent;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendTableModel extends AbstractTableModel {
    private static final Logger log             = LoggerFactory.getLogger(BackendTableModel.class);
    public static final int     FIRST_ROW_IS_SYSTEM = 1;

    /**
     * Builds every row. It is created in the constructor through the overridable createFactory, so
     * an override runs before any subclass field initialisers.
     */
    protected final BackendTableRowFactory factory;
    private final BackendController        controller;

    /**
     * Changing this value triggers a reset when a system is loaded; otherwise it is only read back
     * through getHierarchyOrder.
     */
    private HierarchyOrder     hierarchyOrder;
    protected SystemTableRow   root;

    /**
     * Visible rows in display order, with the root at index 0 after a reset; a row's position in
     * this list is its Swing row index.
     */
    private List<TableRow>     rows;

    /**
     * Handles of open rows, kept in insertion order by the LinkedHashSet, so restoreExpansion
     * reopens them in the order they were opened.
     */
    private Set<Handle>        expanded;
    /**
     * Lookup from handle to row. It stays null until the first reset, which is why the event
     * handlers return early while it is null.
     */
    private Map<Handle, TableRow> map;
    /**
     * Per-handle, per-column value cache shared with the rows through the BackendCellCache built
     * in createFactory; removeFromMap drops a handle's whole entry.
     */
    protected Table<Handle, Column, Object> cells = HashBasedTable.create();

    /**
     * Age threshold in milliseconds used by isAged. It is zero until the first aging tick, so any
     * timestamp strictly in the past counts as aged.
     */
    private long               delta              = 0;


    public BackendTableModel(ProtoMetadata meta, StructuralDataModel dataModel, IFastChangingPropertyModel propertyModel,
                             BackendController controller, FilteredModel filteredModel, AlertServer alertServer) {
        this.factory = createFactory(meta, dataModel, propertyModel, filteredModel, alertServer);
        this.controller = controller;

        rows = createList();
        expanded = createSet();
    }

    /**
     * The returned factory reads and writes cell values through an anonymous cache bound to this
     * model's cells table, so the rows and the model share one store.
     */
    protected BackendTableRowFactory createFactory(ProtoMetadata meta, StructuralDataModel dataModel,
                                                         IFastChangingPropertyModel propertyModel, FilteredModel filteredModel, AlertServer alertServer) {
        return new BackendTableRowFactory(meta, dataModel, propertyModel, filteredModel, this, new BackendCellCache() {

            public Object get(Handle handle, Column column) {
                return cells.get(handle, column);
            }

            public void put(Handle handle, Column column, Object value) {
                cells.put(handle, column, value);
            }

            // Drops only the columns that report isComputing and leaves the handle's other cached
            // values in place; the keys are collected first because removing from the row view
            // while iterating its entries would break the iteration.
            public void purge(Handle handle) {
                Map<Column, Object> line = cells.row(handle);
                if (line != null) {
                    Set<Column> columns = EnumSet.noneOf(Column.class);
                    for (Map.Entry<Column, Object> entry : line.entrySet()) {
                        Column column = entry.getKey();
                        if (column.isComputing()) {
                            columns.add(column);
                        }
                    }
                    for (Column column : columns) {
                        line.remove(column);
                    }
                }
            }

            public void remove(Handle handle, Column column) {
                cells.remove(handle, column);
            }

        }, alertServer);

    };

    /**
     * Replaces the root with a new system row for the given id and schedules a full rebuild.
     */
    public void setSystem(Long id) {
        log.debug("Handling system " + Long.toString(id));

        root = (SystemTableRow) factory.create(com.emc.ecs.api.model.gen.System.class, id);

        reset();
    }

    /**
     * Takes the row's offspring before and after it handles the filter change, lets spread patch
     * the visible list with the difference, then reopens every handle still recorded as expanded.
     */
    public void handle(InterSetFilterChangeEvent event) {
        log.debug("Handling " + event.toString());

        TableRow row = get(event.getHandle());
        if (row != null && row.shouldHandle(event)) {
            List<TableRow> current = row.getOffspring();
            row.handle(event);
            List<TableRow> updated = row.getOffspring();

            spread(row, current, updated);

            restoreExpansion();
        }
    }

    /**
     * Patches the visible rows under an expanded parent when its offspring change; for a collapsed
     * row nothing happens. The old offspring leave the map, which drops their cells and
     * subscriptions, and the new ones join it. Positions just below the parent are then
     * overwritten and the surplus removed or the extra rows inserted, and finally all
     * subscriptions are rebuilt.
     */
    private void spread(TableRow row, List<TableRow> current, List<TableRow> updated) {
        if (row.getState() == TableRow.RowState.Expanded) {
            removeFromMap(current);
            addToMap(updated);

            int base = indexOf(row) + 1;
            int diff = updated.size() - current.size();
            // Same size means overwriting in place: base 5 with 3 rows sets indexes 5, 6 and 7 and
            // reports them updated.
            if (diff == 0) {
                Iterator<TableRow> it = updated.iterator();
                for (int i = 0; i < updated.size(); i++) {
                    TableRow next = it.next();
                    log.debug("updated row #{} {}", base + i, next);
                    setIndex( base + i, next );
                }
                fireTableRowsUpdated(base, base + updated.size() - 1);
            }
            else if(diff < 0){
                Iterator<TableRow> it = updated.iterator();
                for (int i = 0; i < updated.size(); i++) {
                    TableRow next = it.next();
                    log.debug("updated row #{} {}", base + i, next);
                    setIndex( base + i, next );
                }
                fireTableRowsUpdated(base, base + updated.size());
                // Surplus rows are removed from the highest index down so that earlier removals do
                // not shift the ones still to go: base 5 with 4 old and 2 new rows removes index
                // 8, then 7.
                for(int i = Math.abs( diff  ) -1;i >= 0;i--){
                    log.debug("removed row #{}", base + i + updated.size());
                    removeFromIndex(base + i + updated.size());
                }
                fireTableRowsDeleted(base + updated.size(), base + updated.size() + Math.abs(diff) - 1);
            }
            else {
                Iterator<TableRow> it = updated.iterator();
                for (int i = 0; i < current.size(); i++) {
                    TableRow next = it.next();
                    log.debug("updated row #{} {}", base + i, next);
                    setIndex( base + i, next );
                }
                fireTableRowsUpdated(base, base + current.size() - 1);
                // For growth, after the old count is overwritten the remaining rows are inserted:
                // base 5 with 2 old and 5 new rows sets 5 and 6, inserts at 7, 8 and 9, and
                // reports 7 to 9 inserted.
                base += current.size();
                for (int i = 0; i < diff; i++) {
                    TableRow next = it.next();
                    log.debug("inserted row #{} {}", base + i, next);
                    addToIndex(base + i, next);
                }
                fireTableRowsInserted(base, base + diff - 1);
            }

            controller.resubscribeAll();
        }
    }

    /**
     * Passes the event to the row only; no table change event is fired here.
     */
    public void handle(InterSetChangeEvent event) {
        TableRow row = get(event.getHandle());
        if (row != null && row.shouldHandle(event)) {
            row.handle(event);
        }
    }

    /**
     * Runs the rebuild through the controller's execute rather than directly in the caller.
     */
    protected void reset() {
        controller.execute(new Runnable() { public void run(){ resetInternal();}});
    }

    private void resetInternal() {
        if (root == null) return;
        resetMaps();
    }
    protected void resetMaps() {
        log.debug("reset");

        // Starts from an empty list and an empty expansion set, puts the root at index 0 and makes
        // a fresh map holding only the root.
        rows = createList();
        expanded = createSet();

        int index = rows.size();
        log.debug("inserted row #{} {}", index, root);
        addToIndex(index, root);

        map = createMap();
        List<TableRow> list = rows;
        addToMap(list);

        // Records which direct children of the root were open before root.reset(), so they can be
        // reopened once the root is expanded again; deeper open rows are not reopened.
        List<Handle> toBeExpanded = Lists.newLinkedList();
        for(TableRow row : root.getChildren()){
            if(row.getState() == TableRow.RowState.Expanded){
                toBeExpanded.add(row.getHandle());
            }
        }

        root.reset();
        // Takes effect only if the root is Collapsed at this point, as expand(int, TableRow)
        // checks.
        expand(index, root);

        for(Handle handle : toBeExpanded){
            TableRow row = get(handle);
            expand(row);
        }

        fireTableDataChanged();
        controller.refreshVisible();
    }

    public void handle(final ChangeEvent event) {
        // Events that arrive before the first reset has created the map are ignored.
        if (map == null) return;

        Handle handle = event.getHandle();
        TableRow row = get(handle);
        if (row != null) {
            row.handle(event);

            // The index is taken now and only the notification is posted to the event dispatch
            // thread, so the repaint targets the position the row had when the event was handled.
            final int r = indexOf(row);

            SwingUtilities.invokeLater(new Runnable() { public void run() {
                    fireTableRowsUpdated(r, r);
            } });
        }
    }
    public void handle(ImmutableMatrixRow event) {
        if (map == null) return;

        Handle handle = event.getHandle();
        TableRow row = get(handle);
        if (row != null) {
            // Unlike the ChangeEvent handler, the matrix values are applied with the current
            // preset and the update is fired on the calling thread.
            row.handle(getPreset(), event);

            int index = indexOf(row);
            fireTableRowsUpdated(index, index);
        }
    }

    /**
     * Collapses an Expanded row or expands a Collapsed one; the system row and rows in any other
     * state are left alone.
     */
    public void toggle(int index) {
        TableRow row = get(index);
        if (row instanceof SystemTableRow) return;
        switch (row.getState()) {
        case Expanded:
            collapse(index, row);
            break;
        case Collapsed:
            expand(index, row);
            break;
        default:
            break;
        }
    }

    /**
     * Looks up the row's position first and skips, with a warning, a row that is not in the
     * visible list.
     */
    public void expand(TableRow row) {
        if (row instanceof SystemTableRow) return;

        int index = indexOf(row);

        if (index < 0) {
            log.warn("Tried to expand row {}, but not in index.", row);
            return;
        }

        expand(index, row);
    }

    /**
     * Only a Collapsed row expands: it toggles its state, its direct children are inserted just
     * below it, and its handle is recorded for restoreExpansion. An already expanded row is left
     * untouched.
     */
    private void expand(int index, TableRow row) {
        if (row.getState() == TableRow.RowState.Collapsed) {
            row.toggle(); // EXPAND!
            add(index, row.getChildren());

            registerExpanded(row.getHandle());
        }
    }

    public void collapse(TableRow row) {
        if (row instanceof SystemTableRow) return;

        int index = indexOf(row);

        if (index < 0) {
            log.warn("Tried to collapse row {}, but not in index.", row);
            return;
        }

        collapse(index, row);
    }

    /**
     * Walks the visible subtree breadth first, collecting every child; each expanded descendant
     * adds its own children and is switched to collapsed, so reopening the row later shows only
     * one level. The collected rows are the ones shown beneath the row, which remove treats as one
     * contiguous block.
     */
    private void collapse(int index, TableRow row) {
        List<TableRow> list = Lists.newLinkedList();
        Queue<TableRow> queue = Lists.newLinkedList();
        queue.addAll(row.getChildren());


        while (!queue.isEmpty()) {
            TableRow r = queue.poll();
            list.add(r);
            if (r.getState() == TableRow.RowState.Expanded) {
                queue.addAll(r.getChildren());
                r.toggle(); // COLLAPSE!
            }
        }

        row.toggle(); // COLLAPSE!
        remove(index, list);
    }

    /**
     * Registers the children in the map, inserts them right after the parent (addToIndex fires the
     * insert event), then repaints the parent. An empty list changes nothing.
     */
    protected void add(int index, List<TableRow> children) {
        int firstChild = index + 1;
        if (!children.isEmpty()) {
            for (TableRow child : children) {
                addToMap(child);
            }
            addToIndex(firstChild, children);
            fireTableRowsUpdated(index, index);
        }
    }

    /**
     * Drops each child from the map, the cell cache, the subscriptions and the expansion set, also
     * unregisters the parent at index, then removes the children from rows by equality. The
     * reported range assumes they sat directly after the parent: index 3 with 4 children reports
     * rows 4 to 7 as deleted.
     */
    protected void remove(int index, List<TableRow> children) {
        if (!children.isEmpty()) {
            int i = 0;
            for (TableRow oldChild : children) {
                removeFromMap(oldChild);
                unregisterExpanded(oldChild.getHandle());

                log.debug("removed row #{} {}", index + i, oldChild);
                i++;
            }

            unregisterExpanded(get(index).getHandle());

            removeFromIndex(children);

            fireTableRowsDeleted(index + 1, index + children.size());
            fireTableRowsUpdated(index, index);
        }
    }

    private void registerExpanded(Handle handle) {
        expanded.add(handle);
    }

    private void unregisterExpanded(Handle handle) {
        expanded.remove(handle);
    }

    /**
     * Calls expand for every recorded handle; rows that are already open are left as they are
     * because only Collapsed rows change.
     */
    private void restoreExpansion(){
        for(Handle handle : expanded){
            TableRow row = get(handle);
            expand(row);
        }
    }

    //
    // Table model
    //

    public int getRowCount() {
        // Reports zero until setSystem has supplied a root.
        return root == null ? 0 : getRows().size();
    }

    public int getColumnCount() {
        return controller.getColumnCount();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        TableRow row = get(rowIndex);
        if (row == null) return null;
        // A negative column index returns the TableRow object itself instead of a cell value; a
        // row index past the end gives null.
        if (columnIndex < 0) return row;
        Column column = controller.getColumnAt(columnIndex);
        return row.getValueAt(column);
    }

    public String getColumnName(int col) {
        return controller.getColumnName(col);
    }

     //
     // Map
     //

    private Map<Handle, TableRow> createMap() {
        // Guava MapMaker with default settings gives a concurrent map; the accesses below still
        // synchronize on it.
        return new MapMaker().makeMap();
    }

    /**
     * Does nothing before the first reset, while map is null; an existing entry for the same
     * handle is replaced.
     */
    private void addToMap(TableRow row) {
        Handle handle = row.getHandle();
        TableRow old = null;
        if (map != null) {
            synchronized (map) {
                old = map.put(handle, row);
                log.debug("{} rows in model", map.size());
            }
        }
    }
    private void addToMap(List<TableRow> rows) {
       for(TableRow row : rows){
           addToMap(row);
       }
    }

    public TableRow get(Handle handle) {
        if(map != null){
            synchronized (map) {
                return map.get(handle);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Clears the handle's cached cells and unsubscribes the row through the controller even when
     * the map is null, then returns the removed row, or null if there was none.
     */
    private TableRow removeFromMap(TableRow row) {
        Handle handle = row.getHandle();
        cells.rowMap().remove(handle);
        controller.unsubscribe(row);
        if(map != null){
            synchronized (map) {
                log.debug("{} rows in model", map.size() - 1);
                return map.remove(handle);
            }
        } else {
            return null;
        }
    }
    private void removeFromMap(List<TableRow> rows) {
        for(TableRow c : rows){
            removeFromMap(c);
        }
     }

    /**
     * Returns -1 when the handle's row is not in the visible list.
     */
    public int indexOf(Handle handle) {
         return rows.indexOf(get(handle));
    }

    //
    // List
    //

    List<TableRow> getRows() {
        // Returns the live list, not a copy; changes made through it bypass the map and the table
        // events.
        return rows;
    }
    private List<TableRow> createList() {
        return Lists.newArrayList();
    }

    /**
     * Inserts a block and fires one insert event covering it; the single-row overload below fires
     * nothing, so its callers send the notification.
     */
    private void addToIndex(int index, List<TableRow> rows){
        if(log.isDebugEnabled()) {
            int i = 0;
            for (TableRow child : rows) {
                log.debug("inserted row #{} {}", index + i, child);
                i++;
            }
        }

        this.rows.addAll(index, rows);
        fireTableRowsInserted(index, index + rows.size() - 1);
    }

    private TableRow get(int index){
        // Guards only the upper end: an index at or past the size gives null with a warning.
        if(rows.size() > index){
            return rows.get(index);
        }
        else{
            log.warn("non-existing row requested: index {} in {} rows", index, rows.size());
            return null;
        }
    }
    private int indexOf(TableRow row){
        return rows.indexOf(row);
    }
    private TableRow setIndex(int index, TableRow row){
        return rows.set(index, row);
    }
    private TableRow removeFromIndex(int index){
        return rows.remove(index);
    }
    private void addToIndex(int index, TableRow row){
        rows.add(index, row);
    }
    private void removeFromIndex(List<TableRow> row){
        // Removes by equality, so every occurrence of each given row leaves the list, wherever it
        // sits.
        rows.removeAll(row);
    }

    private Set<Handle> createSet(){
        return Sets.newLinkedHashSet();
    }

     //
     // Alarms
     //

    public void handle(Handle handle, Set<IAlert> alerts) {
        TableRow row = get(handle);
        if (row != null) {
            row.handle(alerts);
            int index = indexOf(row);
            fireTableRowsUpdated(index, index);
        }
    }

    /**
     * Stores the new age threshold and repaints only rows first to last, so the cells there are
     * redrawn against it.
     */
    public void handle(AgingTickerEvent event, int first, int last) {
        setDelta(event.getDelta());
        fireTableRowsUpdated(first, last);
    }

    private void setDelta(long delta) {
        this.delta = delta;
    }

    /**
     * True when the timestamp is older than delta milliseconds: with delta 60000, a timestamp
     * taken 90000 ms ago gives 90000 > 60000, so it is aged.
     */
    public boolean isAged(long timestamp) {
        return (System.currentTimeMillis() - timestamp) > delta;
    }

    /**
     * Lets the row drop its cached values, and repaints the index even when row is null.
     */
    public void purge(int index, TableRow row) {
        if (row != null) {
            row.purge();
        }

        fireTableRowsUpdated(index, index);
    }

    /**
     * Cell store that the factory hands to the rows; here it is backed by the cells table, and
     * purge removes only computing columns.
     */
    public interface BackendCellCache {
        public Object get(Handle handle, Column column);
        public void put(Handle handle, Column column, Object value);
        public void remove(Handle handle, Column column);
        public void purge(Handle handle);
    }

    /**
     * An identity check is enough for enum constants. The new order is stored even when there is
     * no root, but a rebuild is scheduled only when one exists.
     */
    public void setHierarchyOrder(HierarchyOrder hierarchyOrder) {
        if(hierarchyOrder == this.hierarchyOrder){
            return;
        }
        log.info("Changed {} <{}> to <{}>", HierarchyOrder.class.getSimpleName(), this.hierarchyOrder, hierarchyOrder);
        this.hierarchyOrder = hierarchyOrder;
        if (root == null) {
            return;
        }
        reset();
    }

    public HierarchyOrder getHierarchyOrder() {
        return hierarchyOrder;
    }

    public Preset getPreset() {
        return controller.getPreset();
    }

    /**
     * Expects the list in getPath order, leaf first: removeLast opens the topmost ancestor first,
     * so each next handle's row is already in rows before it is expanded. Handles missing from the
     * map are skipped, and the list ends up empty.
     */
    public void expandPath(LinkedList<Handle> path){
        while (!path.isEmpty()){
            Handle parent = path.removeLast();
            TableRow tableRow = get(parent);
            if (tableRow != null) {
                expand(rows.indexOf( tableRow ), tableRow);
            }
        }
    }

    /**
     * Follows parent links through the map upward from the given handle; a leaf L with parent P
     * under root R gives [L, P, R]. A handle that is not in the map is still added but ends the
     * walk, and a null handle gives an empty list.
     */
    public LinkedList<Handle> getPath(Handle handle){
        LinkedList<Handle> path = Lists.newLinkedList();
        if(handle == null){
            return path;
        }
        TableRow row;
        do{
            path.add( handle );
        }while((row = get(handle)) != null && (handle = row.getParent()) != null);
        return path;
    }
}
