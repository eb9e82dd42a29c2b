/*
 * Immutable pairing of a SCSI initiator's name and IQN; both fields are final and set only by the
 * constructor.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

public class ScsiInitiatorObj
{
	private final String name;
	private final String iqn;
	
	public ScsiInitiatorObj( String name, String iqn )
	{
		this.name = name;
		this.iqn = iqn;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getIqn()
	{
		return iqn;
	}
	
	@Override
	public String toString()
	{
		return "ScsiInitiatorObj{" +
				"name='" + name + '\'' +
				", iqn='" + iqn + '\'' +
				'}';
	}
}
