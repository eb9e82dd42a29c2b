package com.emc.ecs.actions;

import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.google.inject.Inject;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for managing action objects.
 * Allows adding actions, running them sequentially or all together and log action returns.
 *
 */
public class ActionManager implements IActionFinishedListener {
    /**
     * Handed to every enqueued action as the executor its completion callbacks run on.
     */
    private Executor executor;
    private final IEventBus bus;
    private final ActionList actionList;
    private static final Logger log = LoggerFactory.getLogger(ActionManager.class);

    @Inject
    public ActionManager(Executor executor, @Core IEventBus bus) {
        this.executor = executor;
        this.bus = bus;
        this.actionList = new ActionList(bus);
    }

    /**
     * Add all the actions to the action list. If actions are passed together to this method,
     * they will be executed in parallel. If they are sent to this method on different calls,
     * they will be executed sequentially (but in parallel to other actions in the same set)
     *
     * @param actions Actions to add to the list
     */
    public ActionList.ActionSet enqueueActionSet(ECSAction... actions) {
        log.debug("adding " + actions.length + " actions to the action manager");
        // Each action is wired to this manager before its set is added, and a state event with no
        // result announces it as queued. Nothing is started here.
        for (ECSAction action : actions) {
            action.setCallbackExecutor(executor());
            action.setActionFinishedListener(this);
            bus.publish(new ActionStateChangedEvent<>(action, null));
        }
        return actionList.addGroupedActions(actions);
    }

    /**
     * Add all the actions to the action list and execute them all in parallel.
     * Equivalent to calling enqueueActionSet and then runActions on the returned set immediately after
     *
     * @param actions Actions to add to the list
     */
    public void enqueueAndRunActions(ECSAction... actions) {
        // Starts the set directly, whether or not earlier sets have run. runNextActions later
        // skips it, because it is marked as started.
        enqueueActionSet(actions).runActions();
    }

    public void enqueueAction(ECSAction action) {
        enqueueActionSet(action);
    }

    @Override
    public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
        // Records the result and publishes it, but does not start the next set. The caller decides
        // when to call runNextActions.
        log.info("action " + action + " completed with result code " + result.getResultCode());
        // update the action's state
        action.resultCode = result.getResultCode();
        bus.publish(new ActionStateChangedEvent<>(action, result));
    }

    /**
     * Run the next action set in the list.
     *
     * @return true if the next action set was found, otherwise false
     */
    public boolean runNextActions() {
        log.info("action manager: running next action");
        // Null means no unstarted set remains, although actions from earlier sets may still be
        // running.
        ActionList.ActionSet set = actionList.runNextActionSet();
        if (set != null) {
            return true;
        } else {
            log.info("action manager: no actions left to run.");
            return false;
        }
    }

    @Override
    public Executor executor() {
        return executor;
    }

    public ActionList getActionList() {
        return actionList;
    }
}
