/*
 * Checked exception whose result always carries ErrorCode.SVM_PASSWORD_IS_WRONG, built in its only
 * constructor.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

public class WrongCredentialsException extends Exception {
  
  private final CommandResult result;
  
  public WrongCredentialsException() {
    result = new CommandResult(ErrorCode.SVM_PASSWORD_IS_WRONG);
  }

  public CommandResult getResult() {
    return result;
  }
}
