package com.emc.ecs.actions;

import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One asynchronous command. It is its own future listener, so completion always flows through
 * onReady.
 */
public abstract class SingleAction<T extends Response> extends ECSAction implements IFutureListener<CommandResult<T>> {
    private FutureCommandResult<T> commandResult;
    private IFutureListener<CommandResult<T>> listener;
    private static final Logger log = LoggerFactory.getLogger(SingleAction.class);

    public abstract FutureCommandResult<T> execute();

    /**
     * listener may be null. stopNextActionsIfFailed is honoured only inside an AggregatedAction.
     */
    public SingleAction(IFutureListener<CommandResult<T>> listener, boolean stopNextActionsIfFailed) {
        this.listener = listener;
        currentState = ECSActionState.Pending;
        this.stopNextActionsIfFailed = stopNextActionsIfFailed;
    }

    /**
     * Wrapper for future callback to call both the internal listener and the supplied listener (if not null)
     * @param result
     */
    @Override
    public void onReady(CommandResult<T> result) {
        // The result code and Completed state are stored before either listener runs, so both
        // listeners see the final state. actionFinishedListener must be set, which enqueueing
        // does; otherwise the last call throws NullPointerException.
        log.info("finished single action: " + this + ", result code: " + result.getResultCode());
        // set the result code to pass on to the upper level
        this.resultCode = result.getResultCode();
        // finished executing
        currentState = ECSActionState.Completed;
        // first, run the listener that was supplied when the action was created, if there was one
        if (listener != null) {
            listener.onReady(result);
        }
        // now continue executing actions in queue.
        actionFinishedListener.completedAction(this, result);
    }

    /**
     * Each call issues execute() again and replaces the stored result. onReady is registered on
     * callbackExecutor, which enqueueing sets, and runs there when the command finishes.
     */
    @Override
    public void executeWrapper() {
        // run this action
        log.info("executing single action: " + this);
        // set state to running
        currentState = ECSActionState.Running;
        // run the action itself
        commandResult = execute();
        // register callback to be notified when the action finishes
        commandResult.addListener(this, callbackExecutor);
    }

    public FutureCommandResult<T> getCommandResult() {
        return commandResult;
    }

    protected void setCommandResult(FutureCommandResult<T> commandResult) {
        this.commandResult = commandResult;
    }
}
