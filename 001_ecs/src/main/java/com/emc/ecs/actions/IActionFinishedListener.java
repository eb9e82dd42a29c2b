package com.emc.ecs.actions;

import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.Response;

import java.util.concurrent.Executor;

/**
 * Implemented by whatever sequences actions. executor() supplies the executor that the actions'
 * completion callbacks run on.
 */
public interface IActionFinishedListener {
    /**
     * Notify this action that the action has finished asynchronously
     * @param action
     * @param commandResult
     */
    public void completedAction(ECSAction action, CommandResult<? extends Response> commandResult);

    /**
     * Get the executor for running this action's callbacks
     * @return
     */
    public Executor executor();
}
