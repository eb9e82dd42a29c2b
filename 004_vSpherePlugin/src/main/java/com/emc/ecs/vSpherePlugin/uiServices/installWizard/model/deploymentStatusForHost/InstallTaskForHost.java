package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

/**
 * Installing one package on the host; module is the role name (e.g. "SDS", "INSTALLATION_MANAGER").
 */
public class InstallTaskForHost extends TaskForHost {
    private String module;

    public InstallTaskForHost() {
    }

    public InstallTaskForHost(String module, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
