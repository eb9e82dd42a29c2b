/*
 * Checked exception that carries a CommandResult out of an interrupted method; it has no message.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

public class MethodInterruptedException extends Exception {
	
	private final CommandResult result;
	
	public MethodInterruptedException(final CommandResult result) {
		super();
		this.result = result;
	}
		
	public CommandResult getResult() {
		return result;
	}
	
}
