/*
 * Pairs an ErrorCode with optional event data and keeps a string form of the code for the UI,
 * which can be overridden.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

public class CommandResult
{

	private ErrorCode errorCode;
	private Object eventData;
	private String uiErrorCode;

	@Override
	public String toString()
	{
		// Fields that are null are left out, and uiErrorCode never appears.
		return "CommandResult [" + (errorCode != null ? "errorCode=" + errorCode : "")
				+ (eventData != null ? "eventData=" + eventData : "") + "]";
	}

	/**
	 * errorCode must be non-null, since its toString seeds uiErrorCode.
	 */
	public CommandResult( ErrorCode errorCode, Object eventData )
	{
		this.errorCode = errorCode;
		this.eventData = eventData;
		this.uiErrorCode = errorCode.toString();
	}

	public CommandResult( ErrorCode errorCode )
	{
		this.errorCode = errorCode;
		this.eventData = null;
		this.uiErrorCode = errorCode.toString();
	}

	public String getuiErrorCode()
	{
		return uiErrorCode;
	}

	/**
	 * Stores a custom string, but a later setErrorCode replaces it with the code's toString again.
	 */
	public void setuiErrorCode( String uiErrorCode )
	{
		this.uiErrorCode = uiErrorCode;
	}

	public ErrorCode getErrorCode()
	{
		return this.errorCode;
	}

	public Object getEventData()
	{
		return this.eventData;
	}

	public void setErrorCode( ErrorCode errorCode )
	{
		this.errorCode = errorCode;
		this.uiErrorCode = errorCode.toString();
	}

	public void setEventData( Object data )
	{
		this.eventData = data;
	}
}
