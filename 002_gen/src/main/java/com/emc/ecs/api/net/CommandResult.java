package com.emc.ecs.api.net;

/**
 * The outcome of one command: the result code and the typed response, if the MDM sent one.
 */
public interface CommandResult<T extends Response> {

	ResultCode getResultCode();

	T getResponse();
}
