package com.emc.ecs.actions;

import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.IEventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action that runs other actions, according to a list that's fed into it and returns when all the internal
 * actions are completed.
 * When it's created, it's set to be the finished listener of the actions. When all the actions that have been
 * passed to it are completed, it signals the finished listener that the aggregated action is completed.
 * This allows the action manager to queue up aggregated actions and have them run sequentially, while
 * running the actions within each set in parallel.
 *
 */
public class AggregatedAction extends ECSAction implements IActionFinishedListener {
    /**
     * This is its own list, separate from the manager's. Internal sets are sequenced here, and the
     * manager sees only one action.
     */
    private final ActionList actionList;
    private final IEventBus bus;
    private static final Logger log = LoggerFactory.getLogger(AggregatedAction.class);
    /**
     * A value of zero or less starts the next set immediately on the thread that reported
     * completion.
     */
    private int pauseBetweenActionsInMs = 0;
    // this member is used when this aggregated action is the internal action of another aggregated action
    private IActionFinishedListener aggregatedActionFinishedListener;
    // set once a failed action that stops the next actions has completed in the current set
    private boolean stopAfterCurrentSet = false;

    public AggregatedAction(IActionFinishedListener actionFinishedListener, IEventBus bus) {
        this.actionFinishedListener = actionFinishedListener;
        this.bus = bus;
        this.actionList = new ActionList(bus);
        this.currentState = ECSActionState.Pending;
        // An aggregated action never halts the sets that follow it inside an enclosing aggregated
        // action.
        stopNextActionsIfFailed = false;
    }

    public AggregatedAction(IActionFinishedListener actionFinishedListener, IEventBus bus, int pauseBetweenActionsInMs) {
        this(actionFinishedListener, bus);
        this.pauseBetweenActionsInMs = pauseBetweenActionsInMs;
    }

    /**
     * @return the total number of internal actions that are in this aggregated action
     */
    public int getNumOfActions() {
        return actionList.getTotalNumOfActions();
    }

    /**
     * @return the number of internal actions that were executed so far
     */
    public int getNumOfFinishedActions() {
        return actionList.getFinishedNumOfActions();
    }

    public <T extends Response> void addActions(List<SingleAction<T>> actions) {
        // Each action is wired to this aggregate first, then all of them are added as a single set
        // that runs in parallel. Every call appends one more set.
        for (ECSAction action : actions) {
            addAction(action);
        }
        actionList.addGroupedActions(actions);
    }

    public void addActions(ECSAction... actions) {
        for (ECSAction action : actions) {
            addAction(action);
        }
        actionList.addGroupedActions(actions);
    }

    private void addAction(ECSAction action) {
        // executor() throws IllegalArgumentException when no finished listener is present, so one
        // must be set before actions are added.
        action.setCallbackExecutor(executor());
        action.setActionFinishedListener(this);
    }

    @Override
    public Executor executor() {
        // An enclosing listener set through setAggregatedActionFinishedListener takes precedence
        // when choosing the executor.
        if (aggregatedActionFinishedListener != null) {
            return aggregatedActionFinishedListener.executor();
        } else if (actionFinishedListener != null) {
            return actionFinishedListener.executor();
        } else {
            throw new IllegalArgumentException("Aggregated action " + this + " doesn't have a finished listener");
        }
    }

    @Override
    public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
        ResultCode resultCode = ResultCode.SUCCESS;
        // Checked before completedAction moves the action to finished, because isLastAction
        // requires the action to still be pending.
        if (actionList.isLastAction(action)) {
            // finished running all internal actions
            actionList.completedAction(action);
            currentState = ECSActionState.Completed;
            // use the result code of the first action set that had an error
            boolean gotError = false;
            // Takes the result of the first set, in list order, that failed. getResultCode throws
            // for an unfinished set, so this relies on every earlier set having finished.
            for (ActionList.ActionSet actionSet : actionList.getActionSets()) {
                if (actionSet.getResultCode() != ResultCode.SUCCESS) {
                    resultCode = actionSet.getResultCode();
                    break;
                }
            }
            finishedAggregateAction(resultCode);
        } else {
            log.info("action " + action + " completed in aggregated action: " + this);
            // didn't finish running all the internal actions
            actionList.completedAction(action);
            if (action.resultCode != ResultCode.SUCCESS && action.getStopNextActionsIfFailed()) {
                stopAfterCurrentSet = true;
            }
            // either an action in the set failed and is supposed to stop the next actions, or its action set is still running
            if (stopAfterCurrentSet || !actionList.actionSetFinished(action)) {
                // Finishing early needs a failed action with the stop flag in this set, its whole
                // set done, and at least one failure in that set. Later sets then never start.
                if (stopAfterCurrentSet && actionList.actionSetFinished(action) && !actionList.actionSetFinishedSuccessfully(action)) {
                    // get the result code from the first error of the action set
                    ResultCode firstErrorCodeFromSet = actionList.getFirstErrorCodeFromActionSet(action);
                    log.info("stopping next actions after completion of failed action set");
                    log.info("first error code from set: " + firstErrorCodeFromSet);
                    finishedAggregateAction(firstErrorCodeFromSet);
                }
            } else if (pauseBetweenActionsInMs > 0) {
                // start the next actions only after the specified delay time
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        actionList.runNextActionSet();
                    }
                }, pauseBetweenActionsInMs);
            } else {
                actionList.runNextActionSet();
            }
        }
    }

    /**
     * set an action finished listener for this action. something like the action manager
     * @param actionFinishedListener
     */
    public void setAggregatedActionFinishedListener(IActionFinishedListener actionFinishedListener) {
        this.aggregatedActionFinishedListener = actionFinishedListener;
    }

    private void finishedAggregateAction(final ResultCode resultCode) {
        this.resultCode = resultCode;
        log.info("last action completed in aggregated action: " + this);
        // Carries only the result code; getResponse returns null.
        CommandResult<Response> stubCommandResult = new CommandResult<Response>() {
            @Override
            public ResultCode getResultCode() {
                return resultCode;
            }

            @Override
            public Response getResponse() {
                return null;
            }
        };
        // completed the last internal action. we are finished now.
        actionFinishedListener.completedAction(this, stubCommandResult);
        // When both listeners are set, both are notified, the one given to the constructor first.
        if (aggregatedActionFinishedListener != null) {
            // signal the finished listener inside this action that it's done now
            aggregatedActionFinishedListener.completedAction(this, stubCommandResult);
        }
    }

    /**
     * Only the first set is started here; each later set is started from completedAction. With no
     * sets added, nothing runs and completion is never reported.
     */
    @Override
    public void executeWrapper() {
        // set state to running
        currentState = ECSActionState.Running;
        log.info("executing aggregated action: " + this);
        // run the first action set
        actionList.runNextActionSet();
    }
}
