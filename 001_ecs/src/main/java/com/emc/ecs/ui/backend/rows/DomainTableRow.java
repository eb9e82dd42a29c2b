/*
 * Row for a protection domain. It counts key children over volumes, SDSs, devices and storage
 * pools, and adds six network throttling columns read directly from the domain object. The enabled
 * flags are returned as stored and the KB/s limits go through getScaledValue. The name comes from
 * the domain, falling back to the handle text when the domain is not loaded.
 */
package com.emc.ecs.ui.backend.rows;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.Column;

public class DomainTableRow extends TableRow {

    public DomainTableRow(StructuralDataModel dataModel, Handle handle, BackendTableRowFactory rowFactory, BackendTableModel.BackendCellCache cellCache, InterSetFilter interSetFilter, Boolean isGroupRow, Integer level) {
        super(dataModel, rowFactory, cellCache, handle, interSetFilter, isGroupRow, level);
        assertType(ProtectionDomain.class);
    }

    @Override
    protected Class[] getKeyTypes() {
        // The child object types whose keys this row aggregates below the domain.
        return new Class[]{Volume.class, Sds.class, Device.class, StoragePool.class};
    }

    public ProtectionDomain getDomain() {
        return (ProtectionDomain) handled;
    }

    /**
     * Only the six throttling columns are handled here; all other columns fall through to
     * TableRow.
     */
    public Object getValueAt(Column column) {
        switch (column) {
            case OverallThrottlingIOEnabled:
                return getDomain().getOverallIoNetworkThrottlingEnabled();
            case OverallThrottlingIOLimit:
                return getScaledValue(getDomain().getOverallIoNetworkThrottlingInKbps());
            case RebuildThrottlingIOEnabled:
                return getDomain().getRebuildNetworkThrottlingEnabled();
            case RebuildThrottlingIOLimit:
                return getScaledValue(getDomain().getRebuildNetworkThrottlingInKbps());
            case RebalanceThrottlingIOEnabled:
                return getDomain().getRebalanceNetworkThrottlingEnabled();
            case RebalanceThrottlingIOLimit:
                return getScaledValue(getDomain().getRebalanceNetworkThrottlingInKbps());
        }
        return super.getValueAt(column);
    }

    @Override
    protected String getName() {
        ProtectionDomain domain = getDomain();
        // The name is read from the domain directly, falling back to the handle text while it is not loaded.
        return (domain == null) ? handle.toString() : getName(domain.getName());
    }
}
