/*
 * Base type for runnable actions. Subclasses start work in executeWrapper, record currentState and
 * resultCode, and report completion to actionFinishedListener, with callbacks run on
 * callbackExecutor. Managers set both the listener and the executor before the action runs.
 */
package com.emc.ecs.actions;

import com.emc.ecs.api.net.ResultCode;

import java.util.concurrent.Executor;

public abstract class ECSAction {
    // the action that should be called when the action has finished
    protected IActionFinishedListener actionFinishedListener;
    protected Executor callbackExecutor;
    // current state of action
    public ECSActionState currentState;
    public ResultCode resultCode;
    // name of this action
    protected String actionName;
    /**
     * When true and the action fails, an enclosing aggregated action starts no later sets.
     */
    protected boolean stopNextActionsIfFailed;

    /**
     * Executes the code for the ECS action
     */
    public abstract void executeWrapper();

    public boolean isPartOfAggregatedAction() {
        // True only when the listener is an AggregatedAction; otherwise getAggregatedAction
        // returns null.
        return actionFinishedListener instanceof AggregatedAction;
    }

    public AggregatedAction getAggregatedAction() {
        if (isPartOfAggregatedAction()) {
            return (AggregatedAction) actionFinishedListener;
        } else {
            return null;
        }
    }

    protected void setActionFinishedListener(IActionFinishedListener actionFinishedListener) {
        this.actionFinishedListener = actionFinishedListener;
    }

    protected void setCallbackExecutor(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public boolean getStopNextActionsIfFailed() {
        return stopNextActionsIfFailed;
    }
}
