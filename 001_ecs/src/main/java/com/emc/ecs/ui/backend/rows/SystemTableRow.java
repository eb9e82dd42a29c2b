/*
 * Builds the row for a system handle, registering inter-set keys so volume, server, device and
 * pool counts can be cached for it. getAGrip always returns None, so this row offers no expand
 * control. reset collapses the row before the base reset, so the base resetChildren step does not
 * rebuild children.
 */
package com.emc.ecs.ui.backend.rows;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.ui.backend.BackendTableModel;

@SuppressWarnings("unchecked")
public class SystemTableRow extends TableRow {

    public SystemTableRow(StructuralDataModel dataModel, Handle handle, BackendTableRowFactory factory, BackendTableModel.BackendCellCache cache, InterSetFilter systemsFilter, Boolean isHeadersRow, Integer level) {
        super(dataModel, factory, cache, handle, systemsFilter, isHeadersRow, level);
        assertType(com.emc.ecs.api.model.gen.System.class);
    }

    @Override
    protected Class[] getKeyTypes() {
        return new Class[] {Volume.class, Sds.class, Device.class, StoragePool.class};
    }

    @Override
    public com.emc.ecs.api.model.gen.System getHandled() {
        return (com.emc.ecs.api.model.gen.System) handled;
    }

    @Override
    public Grip getAGrip() {
        return Grip.None;
    }

    @Override
    protected String getName() {
        com.emc.ecs.api.model.gen.System system = getHandled();
        // getName(String) turns a null or empty system name into null.
        return getName(system.getName());
    }

    @Override
    public void reset() {
        // Must precede super.reset(), because resetChildren only builds children while the state
        // is Expanded.
        setState(RowState.Collapsed);

        super.reset();
    }

}
