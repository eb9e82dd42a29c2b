/*
 * Pairs an action with the command result it completed with. The result may be null when an event
 * only reports a state change, as ActionList publishes it.
 */
package com.emc.ecs.actions;

import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.Response;

public class ActionStateChangedEvent<T extends Response> {
    private final CommandResult<T> commandResult;
    private final ECSAction action;

    public ActionStateChangedEvent(ECSAction action, CommandResult<T> commandResult) {
        this.commandResult = commandResult;
        this.action = action;
    }

    public CommandResult<T> getCommandResult() {
        return commandResult;
    }

    public ECSAction getAction() {
        return action;
    }
}
