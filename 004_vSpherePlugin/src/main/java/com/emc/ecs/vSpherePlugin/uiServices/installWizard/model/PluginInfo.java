/*
 * Holds a plugin version string and an iSCSI-initiator flag. Both are filled by setters after
 * default construction, so they start as null and false.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class PluginInfo {

    private String pluginVersion;
    private boolean hasIscsiInitiator;

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public boolean getHasIscsiInitiator() {
        return hasIscsiInitiator;
    }

    public void setHasIscsiInitiator(boolean hasIscsiInitiator) {
        this.hasIscsiInitiator = hasIscsiInitiator;
    }
}
