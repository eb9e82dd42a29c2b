/*
 * Two hierarchy orders for the backend table, each paired with the class getPivotType returns:
 * SdsFirst with StoragePool and StoragePoolFirst with Sds.
 */
package com.emc.ecs.ui.backend;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;

public enum HierarchyOrder {
    SdsFirst(StoragePool.class), StoragePoolFirst(Sds.class);

    private final Class<? extends Handled> pivotType;

    HierarchyOrder(Class<? extends Handled> pivotType){
        this.pivotType = pivotType;
    }

    public Class<? extends Handled> getPivotType(){
        return pivotType;
    }
}
