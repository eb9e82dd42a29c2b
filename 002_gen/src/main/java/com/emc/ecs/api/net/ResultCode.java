package com.emc.ecs.api.net;

/**
 * Result codes of MDM commands. The number is what travels on the wire; the constant name is the key
 * of the text in the bundle com.emc.ecs.api.net.codes. Numbers never change.
 */
public enum ResultCode {
	SUCCESS(0),
	PENDING(1),
	ERROR(2),
	NOT_CONNECTED(3),
	TIMEOUT(4),
	AUTHENTICATION_FAILED(5),
	PERMISSION_DENIED(6),
	OBJECT_NOT_FOUND(7),
	NAME_ALREADY_EXISTS(8),
	INVALID_ARGUMENT(9),
	OBJECT_NOT_EMPTY(10),
	INVALID_STATE(11),
	ALREADY_IN_USE(12),
	NOT_ENOUGH_CAPACITY(13),
	UNKNOWN_REQUEST(14);

	private final int code;

	private ResultCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * @return the constant with this code, or ERROR for a code this client doesn't know
	 */
	public static ResultCode getByCode(int code) {
		for (ResultCode resultCode : values()) {
			if (resultCode.code == code) {
				return resultCode;
			}
		}
		return ERROR;
	}
}
