/*
 * Declares the commands the device-adding screens call; each one takes plain strings or lists and
 * returns a CommandResult, and none declares a checked exception.
 */
package com.emc.ecs.vSpherePlugin.uiServices.sdsDevice;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;

import java.util.List;

/*
 * Interface that provides essential Adding SDS devices operations to the SDS Add Device UI.
 */
public interface SdsDeviceCmdService {
	CommandResult clearDeviceError(String vCenterHostname, String deviceId);
	CommandResult getSdsIp(String vCenterHostname, String deviceId);
	CommandResult getAddSdsDevicesStatus(String vCenterHostname, String deviceId);
	CommandResult getDevicesForAdding(String vCenterHostname, String deviceId);
	CommandResult getVcenterName(String vmHost, String vsphereSdkUrl);
	/**
	 * Checks one shared user and password against a list of IPs, unlike the single-URL overloads
	 * below.
	 */
	CommandResult checkCredentialsManyIps(List<String> vmIps, String vsphereUser, String vspherePassword);
	CommandResult checkCredentials(String vsphereSdkUrl, String vsphereUser, String vspherePassword);
	/**
	 * This overload takes only the SDK URL, with no user or password parameters.
	 */
	CommandResult checkCredentials(String sdkUrl);
	CommandResult allowStartAddDevicesCmd(String vCenterHostname, String deviceId);
	CommandResult isDeviceRdm(String vCenterHostname, String deviceId);
	CommandResult isSdsHasStoragePoolsToUse(String vCenterHostname, String deviceId);
	/**
	 * The spare count comes in as a String, so any numeric parsing falls to the implementation.
	 */
	CommandResult addDevicesToScaleIO(String vCenterHostname, String sdsId, List<DeviceObjPrxy> rawDevices, String storagePool, String protectionDomain, String deviceName, String numOfSpareBlades, String sdkUrl, String vsphereUser, String vspherePassword);
	/**
	 * keepVmdk is a boxed Boolean, so callers may pass null here.
	 */
	CommandResult removeSdsDevice(String vcHost, String deviceId, Boolean keepVmdk, String sdkUrl, String vsphereUser, String vspherePassword);
}
