/*
 * Carries two flags saying whether an install-VIB task and a create-VMDK task exist; both start
 * false and are set only through their setters.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class RollbackDataSummary {

    private boolean isInstallVibTaskExists;
    private boolean isCreateVmdkTaskExists;

    public boolean getIsInstallVibTaskExists() {
        return isInstallVibTaskExists;
    }

    public void setIsInstallVibTaskExists(boolean isInstallVibTaskExists) {
        this.isInstallVibTaskExists = isInstallVibTaskExists;
    }

    public boolean getIsCreateVmdkTaskExists() {
        return isCreateVmdkTaskExists;
    }

    public void setIsCreateVmdkTaskExists(boolean isCreateVmdkTaskExists) {
        this.isCreateVmdkTaskExists = isCreateVmdkTaskExists;
    }
}
