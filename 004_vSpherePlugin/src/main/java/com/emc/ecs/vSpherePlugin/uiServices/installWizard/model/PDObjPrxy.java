/*
 * Groups a pdName, its list of SPObjPrxy pools and a numeric pdID as public fields; toString
 * prints the list through the list's own toString.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

import java.util.List;

public class PDObjPrxy {

    public String pdName;
    public List<SPObjPrxy> listOfStoragePools;
    public Number pdID;

    @Override
    public String toString() {
        return "PDObjPrxy{" +
                "pdName='" + pdName + '\'' +
                ", listOfStoragePools=" + listOfStoragePools +
                ", pdID=" + pdID +
                '}';
    }
}
