/*
 * Mutable holder for the settings of one SDC mode switch: the MDM id, the target SDCs, the vCenter
 * name, two VIB paths and a flag for skipping iSCSI target fixing. It does no validation, so any
 * reference field stays null until its setter is called.
 */
package com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.model;

import com.emc.ecs.vSpherePlugin.common.models.base.SdcDetails;

import java.util.List;

public class SwitchSdcDeployment {
    private String mdmId;
    private List<SdcDetails> sdcDetailsList;
    private String vcName;
    private String selectedVib55Path;
    private String selectedVib60Path;
    private boolean skipIScsiTargetsFixing;

    public String getVcName() {
        return this.vcName;
    }

    public void setVcName( String vcName ) {
        this.vcName = vcName;
    }

    public String getMdmId() {
        return this.mdmId;
    }

    public void setMdmId( String mdmId ) {
        this.mdmId = mdmId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through the result also change
     * this object.
     */
    public List<SdcDetails> getSdcDetailsList() {
        return this.sdcDetailsList;
    }

    /**
     * Keeps the caller's list reference as given, so later changes to that list show up here.
     */
    public void setSdcDetailsList( List<SdcDetails> sdcDetailsList ) {
        this.sdcDetailsList = sdcDetailsList;
    }

    public String getSelectedVib55Path() {
        return selectedVib55Path;
    }

    public void setSelectedVib55Path( String selectedVib55Path ) {
        this.selectedVib55Path = selectedVib55Path;
    }

    public String getSelectedVib60Path() {
        return selectedVib60Path;
    }

    public void setSelectedVib60Path( String selectedVib60Path ) {
        this.selectedVib60Path = selectedVib60Path;
    }

    public boolean isSkipIScsiTargetsFixing() {
        return this.skipIScsiTargetsFixing;
    }

    public void setSkipIScsiTargetsFixing( boolean skipIScsiTargetsFixing ) {
        this.skipIScsiTargetsFixing = skipIScsiTargetsFixing;
    }
}
