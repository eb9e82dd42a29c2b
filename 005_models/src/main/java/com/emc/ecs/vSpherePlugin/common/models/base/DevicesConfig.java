/*
 * Keeps a list of devices awaiting removal. Each entry is keyed by MDM, disk object, SDS and
 * device ids, and carries the requesting user name and a delete flag. setWaitingForDeviceRemoval
 * adds entries, and stopWaitingForDeviceRemoval drops them by matching through
 * DevForRemoval.equals.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.ArrayList;
import java.util.List;

public class DevicesConfig
{
	private List <DevForRemoval> devsForRemoval;
	
	public DevicesConfig()
	{
		this.devsForRemoval = new ArrayList <>();
	}
	
	public List <DevForRemoval> getDevsForRemoval()
	{
		return devsForRemoval;
	}
	
	/**
	 * Appends without checking for an existing match, so calling twice with the same ids leaves
	 * two entries.
	 */
	public void setWaitingForDeviceRemoval( String userName, Long mdmId, String diskObjectId, Long sdsId, Long devId, boolean deleteDevice )
	{
		this.devsForRemoval.add( new DevForRemoval( userName, mdmId, diskObjectId, sdsId, devId, deleteDevice ) );
	}
	
	/** Removes device with given ID from "waiting list". **/
	public void stopWaitingForDeviceRemoval( Long mdmId, String diskObjectId, Long sdsId, Long devId )
	{
		// The probe's user name and delete flag are placeholders because equals ignores them.
		// List.remove drops only the first match, and does nothing if none matches.
		this.devsForRemoval.remove( new DevForRemoval( "", mdmId, diskObjectId, sdsId, devId, false ) );
	}
	
	public static class DevForRemoval
	{
		private Long mdmId;
		private String diskObjectId;
		private Long sdsId;
		private Long devId;
		
		private String userName;
		private boolean deleteDevice;
		
		/**
		 * Package-private, so entries are made only through the enclosing class's methods or from
		 * this package.
		 */
		DevForRemoval(String userName, Long mdmId, String diskObjectId, Long sdsId, Long devId, boolean deleteDevice)
		{
			this.mdmId = mdmId;
			this.diskObjectId = diskObjectId;
			this.devId = devId;
			this.sdsId = sdsId;
			this.userName = userName;
			this.deleteDevice = deleteDevice;
		}
		
		public String getUserName()
		{
			return userName;
		}
		
		public Long getMdmId()
		{
			return mdmId;
		}
		
		public String getDiskObjectId()
		{
			return diskObjectId;
		}
		
		public Long getSdsId()
		{
			return sdsId;
		}
		
		public Long getDevId()
		{
			return devId;
		}
		
		public boolean isDeleteDevice()
		{
			return this.deleteDevice;
		}
		
		@Override
		public boolean equals( Object obj )
		{
			// Matches on the four ids only. The argument's ids are dereferenced, so they must be
			// non-null.
			if ( obj instanceof DevForRemoval )
			{
				DevForRemoval other = (DevForRemoval) obj;
				return other.getDiskObjectId().equals( diskObjectId )
						&& other.mdmId.equals( mdmId )
						&& other.sdsId.equals( sdsId )
						&& other.devId.equals( devId );
			}
			return false;
		}
		
		@Override
		public String toString()
		{
			return "DevForRemoval{" +
					"mdmId=" + mdmId +
					", diskObjectId='" + diskObjectId + '\'' +
					", sdsId=" + sdsId +
					", devId=" + devId +
					", userName='" + userName + '\'' +
					", deleteDevice=" + deleteDevice +
					'}';
		}
	}
}
