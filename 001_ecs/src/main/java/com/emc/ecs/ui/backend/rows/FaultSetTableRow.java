/*
 * Row for a fault set, which the factory always treats as a group header row. It has no child key
 * types, takes its name from the fault set or from the handle text when the fault set is not
 * loaded, and requests no properties for any preset.
 */
package com.emc.ecs.ui.backend.rows;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.Preset;

import java.util.Collections;
import java.util.Set;

public class FaultSetTableRow extends TableRow {

    public FaultSetTableRow(StructuralDataModel dataModel, Handle handle, BackendTableRowFactory rowFactory, BackendTableModel.BackendCellCache cellCache, InterSetFilter interSetFilter, Boolean isGroupRow, Integer level) {
        super(dataModel, rowFactory, cellCache, handle, interSetFilter, isGroupRow, level);
        assertType(FaultSet.class);
    }

    @Override
    protected Class[] getKeyTypes() {
        // Fault set rows aggregate no child keys of their own.
        return new Class[0];
    }

    public FaultSet getFaultSet() {
        return (FaultSet) handled;
    }

    protected String getName() {
        FaultSet faultSet = getFaultSet();
        return (faultSet == null) ? handle.toString() : getName(faultSet.getName());
    }

    @Override
    public Set<Property> getPropertiesFor(Preset preset, Set<Property> properties) {
        // Ignores the incoming set and returns an immutable empty set, so adding to the result
        // throws UnsupportedOperationException.
        return Collections.emptySet();
    }
}
