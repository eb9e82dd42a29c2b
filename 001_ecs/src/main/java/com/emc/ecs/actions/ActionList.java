/*
 * Keeps actions in an ordered list of sets. Actions added in one call form a set that is started
 * together, and sets are started one at a time in list order. runNextActionSet moves a cursor to
 * the next set not yet started. completedAction moves each action into its set's finished group,
 * and the query methods then report whether a set, or the last set, is done and with what result
 * code. Two maps find each action's set and list index, and ActionList's methods hold syncLock
 * while they touch the list, maps or cursor.
 */
package com.emc.ecs.actions;

import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.IEventBus;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionList {
    private ArrayList<ActionSet> actionSets = Lists.newArrayList();
    /**
     * Index of the set last examined by runNextActionSet; -1 means no set has been looked at yet.
     */
    private int nextPendingActionSet = -1;
    // keeps track of the index of the action set that each action was added with
    private Map<ECSAction, Integer> actionToIndexMap = Maps.newHashMap();
    // keeps track of the action set that each action was added with
    private Map<ECSAction, ActionSet> actionToSetMap = Maps.newHashMap();
    /**
     * Guards actionSets, both maps and the cursor, and serializes the ActionSet calls made from
     * this class's methods.
     */
    private Object syncLock = new Object();
    private final IEventBus bus;

    public ActionList(IEventBus bus) {
        this.bus = bus;
    }

    /**
     * Returns the live list, not a copy, so callers iterate it outside the lock.
     */
    public ArrayList<ActionSet> getActionSets() {
        synchronized (syncLock) {
            return actionSets;
        }
    }

    public <T extends ECSAction> ActionSet addGroupedActions(List<T> actions) {
        ActionSet as = new ActionSet(actions);
        synchronized (syncLock) {
            for (ECSAction action : actions) {
                // The index is read before the add, so it equals the new set's position. An action
                // added again is remapped to the newer set, and duplicates within one call
                // collapse in the set's HashSet.
                actionToIndexMap.put(action, actionSets.size());
                actionToSetMap.put(action, as);
            }
            actionSets.add(as);
        }
        return as;
    }

    public ActionSet addGroupedActions(ECSAction... actions) {
        ActionSet as = new ActionSet(actions);
        synchronized (syncLock) {
            for (ECSAction action : actions) {
                actionToIndexMap.put(action, actionSets.size());
                actionToSetMap.put(action, as);
            }
            actionSets.add(as);
        }
        return as;
    }

    public void addAction(ECSAction action) {
        addGroupedActions(action);
    }

    /**
     * @return the action set that was started, or null if no action set was started (i.e. maybe there are still
     * executing actions, but no more actions left to execute)
     */
    public ActionSet runNextActionSet() {
        synchronized (syncLock) {
            // The loop stops at the first unstarted set or at the last index. With three sets
            // where the first two have started, the cursor goes 0, 1, 2 and set 2 runs. If set 2
            // had started too, nothing runs and the cursor is clamped back to 2, so a set appended
            // later at index 3 is reached on the next call. With an empty list the cursor returns
            // to -1 and null is returned.
            do {
                nextPendingActionSet++;
            } while (nextPendingActionSet < actionSets.size() - 1 &&
                    actionSets.get(nextPendingActionSet).startedRunning());
            ActionSet actionSet = null;
            if (actionSets.size() > nextPendingActionSet &&
                    !actionSets.get(nextPendingActionSet).startedRunning()) {
                actionSet = actionSets.get(nextPendingActionSet);
                // Runs while syncLock is held, so each action's executeWrapper is called under the
                // lock.
                actionSet.runActions();
            } else {
                nextPendingActionSet = actionSets.size() - 1;
            }
            return actionSet;
        }
    }

    public boolean isLastAction(ECSAction action) {
        synchronized (syncLock) {
            // The action must have been added; otherwise get returns null and unboxing it throws
            // NullPointerException.
            int index = actionToIndexMap.get(action);
            // True only for the last set when this action is its single pending entry, so it must
            // be asked before completedAction removes the action.
            if (index == actionSets.size() - 1) {
                return actionSets.get(index).completedRunning(action);
            }
            return false;
        }
    }

    public void completedAction(ECSAction action) {
        synchronized (syncLock) {
            ActionSet set = actionToSetMap.get(action);
            set.finishedAction(action);
        }
    }

    public boolean actionSetFinishedSuccessfully(ECSAction action) {
        synchronized (syncLock) {
            ActionSet set = actionToSetMap.get(action);
            return set.completedSuccessfully();
        }
    }

    public boolean actionSetFinished(ECSAction action) {
        synchronized (syncLock) {
            ActionSet set = actionToSetMap.get(action);
            return set.completedRunning();
        }
    }

    public int getFinishedNumOfActions() {
        int num = 0;
        synchronized (syncLock) {
            for (ActionSet actionSet : actionSets) {
                // Counts only actions already moved by finishedAction.
                num += actionSet.finishedActions.size();
            }
        }
        return num;
    }

    public ResultCode getFirstErrorCodeFromActionSet(ECSAction action) {
        synchronized (syncLock) {
            ActionSet set = actionToSetMap.get(action);
            return set.getResultCode();
        }
    }

    public int getTotalNumOfActions() {
        int num = 0;
        synchronized (syncLock) {
            for (ActionSet actionSet : actionSets) {
                num += actionSet.pendingAndRunningActions.size();
                num += actionSet.finishedActions.size();
            }
        }
        return num;
    }

    public class ActionSet {
        private Set<ECSAction> pendingAndRunningActions = Sets.newHashSet();
        private Set<ECSAction> finishedActions = Sets.newHashSet();
        private boolean startedRunning = false;

        public ActionSet(ECSAction... actions) {
            for (ECSAction action : actions) {
                this.pendingAndRunningActions.add(action);
            }
        }

        public <T extends ECSAction> ActionSet(List<T> actions) {
            for (ECSAction action : actions) {
                this.pendingAndRunningActions.add(action);
            }
        }

        public void runActions() {
            // Set before executing so runNextActionSet skips this set while its actions are still
            // in progress.
            startedRunning = true;
            for (ECSAction action : pendingAndRunningActions) {
                action.executeWrapper();
                bus.publish(new ActionStateChangedEvent<>(action, null));
            }
        }

        public boolean startedRunning() {
            return startedRunning;
        }

        public boolean completedRunning() {
            // An empty set counts as finished from the start.
            return pendingAndRunningActions.size() == 0;
        }

        public boolean completedRunning(ECSAction exceptThisAction) {
            // True when exactly one action is left and it is the given one, meaning the set
            // finishes once that action does.
            return pendingAndRunningActions.size() == 1 && pendingAndRunningActions.contains(exceptThisAction);
        }

        public boolean completedSuccessfully() {
            // return true only if all actions have finished successfully
            if (!completedRunning()) {
                return false;
            }
            // A finished action whose resultCode was never set is null, which differs from SUCCESS
            // and counts as a failure.
            for (ECSAction action : finishedActions) {
                if (action.resultCode != ResultCode.SUCCESS) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Assuming this action set finished, return the result code
         */
        public ResultCode getResultCode() {
            if (!completedRunning()) {
                throw new IllegalArgumentException("Can't get result code when action set hasn't finished running");
            }
            // return the first non-successful result (i.e. the first error)
            for (ECSAction action : finishedActions) {
                // Finished actions are scanned in HashSet order, so with several failures the code
                // returned is not tied to completion order.
                if (action.resultCode != ResultCode.SUCCESS) {
                    return action.resultCode;
                }
            }
            // if there were no errors in the internal actions, then the result code is success.
            return ResultCode.SUCCESS;
        }

        public void finishedAction(ECSAction action) {
            // The action leaves the pending group before the event is published, so bus listeners
            // see the updated counts.
            pendingAndRunningActions.remove(action);
            finishedActions.add(action);
            bus.publish(new ActionStateChangedEvent<>(action, null));
        }
    }
}
