package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * Checked exception of the plug-in's services. It carries an ErrorCode for the UI and, for some
 * codes, data for the caller (for example the id of an already registered cluster).
 */
public class PluginServiceException extends Exception {

	private final ErrorCode errorCode;
	private final Object data;

	public PluginServiceException(ErrorCode errorCode) {
		this(errorCode, (Object) null);
	}

	public PluginServiceException(ErrorCode errorCode, Object data) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
		this.data = data;
	}

	public PluginServiceException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		this.data = null;
	}

	public PluginServiceException(String message, ErrorCode errorCode) {
		this(errorCode, message);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public Object getData() {
		return data;
	}
}
