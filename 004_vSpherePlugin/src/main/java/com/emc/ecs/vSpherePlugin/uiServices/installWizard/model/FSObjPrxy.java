/*
 * Pairs a name with a pdName as public fields; toString quotes both, showing 'null' when unset.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class FSObjPrxy {

    public String name;
    public String pdName;

    @Override
    public String toString() {
        return "FSObjPrxy{" +
                "name='" + name + '\'' +
                ", pdName='" + pdName + '\'' +
                '}';
    }
}
