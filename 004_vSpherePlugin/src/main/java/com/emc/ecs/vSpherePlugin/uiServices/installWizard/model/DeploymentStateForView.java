/*
 * Carries a deployment state as free text, plus whether the system is new, for display. The state
 * is a String, so nothing limits it to DeploymentState names, and isNewSystem stays null until
 * set.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class DeploymentStateForView {

    private String deploymentState;
    private Boolean isNewSystem;

    public String getDeploymentState() {
        return deploymentState;
    }

    public void setDeploymentState(String deploymentState) {
        this.deploymentState = deploymentState;
    }

    public Boolean getIsNewSystem() {
        return isNewSystem;
    }

    public void setIsNewSystem(Boolean isNewSystem) {
        this.isNewSystem = isNewSystem;
    }

    @Override
    public String toString() {
        return "DeploymentStateForView{" +
                "deploymentState='" + deploymentState + '\'' +
                ", isNewSystem=" + isNewSystem +
                '}';
    }
}
