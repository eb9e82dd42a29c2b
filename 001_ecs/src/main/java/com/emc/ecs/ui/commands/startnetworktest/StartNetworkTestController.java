/*
 * Keeps the three network-test parameters that the dialog edits (parallel messages, test size and
 * test length in seconds), validates them, and builds one command action per selected row. The
 * panel wires each input field to a validator from getParallelValidator, getTestSizeValidator or
 * getSecondsValidator. Every accepted edit reaches a setter, which stores the value and recomputes
 * whether submit is enabled. When the command runs, getRowAction's action passes the current three
 * values to commandService.startNetworkTestOnSds and reports each row's result code back to the
 * panel. A test length of 0 stands for an unlimited test, matching the panel's unlimited checkbox.
 */
package com.emc.ecs.ui.commands.startnetworktest;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandController;
import com.emc.ecs.ui.commands.common.FieldValidator;
import com.emc.ecs.ui.commands.common.IntegerFieldValidator;
import com.emc.ecs.ui.commands.common.WarningUtil.WarningCause;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.EmptyValue;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.InvalidValue;
import static com.emc.ecs.ui.commands.common.WarningUtil.WarningCause.SizeLargerThanMaxSize;

public class StartNetworkTestController extends MultiCommandController {
    /**
     * Set through setSpecificPanel. initPanelForm, toggleSubmitEnabled and every row action
     * dereference it, so it must be set before any of them runs.
     */
    private StartNetworkTestPanel panel;
    private static final Logger log = LoggerFactory.getLogger(StartNetworkTestController.class);
    /**
     * Defaults shown by initPanelForm are 4 parallel messages, size 1 (the panel labels it in GB)
     * and length 0, which makes the form open with the unlimited checkbox selected.
     */
    private int parallelMessages = 4;
    private int testLength = 0;
    private int networkTestSize = 1;
    /**
     * The setters store this when a field is empty. The panel also uses it when the unlimited
     * checkbox is cleared over an empty seconds field.
     */
    protected static final int INVALID_VALUE = -1;
    /**
     * The getters below create these validators lazily and then reuse them. toggleSubmitEnabled
     * reads all three, so all three getters must have run before any setter is called.
     */
    private IntegerFieldValidator secondsValidator;
    private IntegerFieldValidator testSizeValidator;
    private IntegerFieldValidator parallelValidator;

    @Inject
    public StartNetworkTestController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    @Override
    protected void initPanelForm() {
        panel.initForm(parallelMessages, networkTestSize, testLength);
    }

    @Override
    protected void onHandleSet() {
        // Nothing to do
    }

    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {
        // Each row gets its own action, and its listener writes the finished command's result code
        // into that row of the panel.
        SingleAction<Response> action = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(CommandResult<Response> result) {
                panel.setFinishedRow(row, result.getResultCode());
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    // The fields are read when execute runs, not when the action is built, so the
                    // latest edits made before submit are the ones used.
                    return commandService.startNetworkTestOnSds(handle, parallelMessages, networkTestSize, testLength);
                } catch (Exception e) {
                    // If the test fails to start, the row is marked ERROR here and null is
                    // returned in place of a future.
                    log.error("Couldn't start network test for " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                }
                return null;
            }
        };
        return action;
    }


    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (StartNetworkTestPanel) panel;
    }

    /**
     * Each setter stores its value and then re-evaluates the submit button, so every change coming
     * from a validator or the checkbox updates it immediately.
     */
    public void setParallelMessages(int parallelMessages) {
        this.parallelMessages = parallelMessages;
        toggleSubmitEnabled();
    }

    public void setTestLength(int testLength) {
        this.testLength = testLength;
        toggleSubmitEnabled();
    }

    public void setNetworkTestSize(int networkTestSize) {
        this.networkTestSize = networkTestSize;
        toggleSubmitEnabled();
    }


    private void toggleSubmitEnabled() {
        // Submit is enabled when parallel and size are valid and the length is either 0 or passes
        // the seconds validator. For example, with unlimited checked testLength is 0, so an empty
        // seconds field cannot disable submit. With the checkbox cleared and an empty field,
        // testLength is -1 and the seconds validator decides.
        panel.setSubmitEnabled(parallelValidator.isValid() && (testLength == 0 || secondsValidator.isValid()) && testSizeValidator.isValid());
    }


    /**
     * The first function lists the field's warnings: EmptyValue for no value and InvalidValue for
     * zero or less. The second pushes the value to setTestLength, mapping an empty field to
     * INVALID_VALUE.
     */
    public FieldValidator getSecondsValidator() {
        if (secondsValidator == null) {
            secondsValidator = new IntegerFieldValidator(
                    new Function<Integer, List<WarningCause>>() {
                        @Override
                        public @javax.annotation.Nullable
                        List<WarningCause> apply(@javax.annotation.Nullable Integer input) {
                            List<WarningCause> warningCauses = Lists.newArrayList();
                            if (input == null) {
                                warningCauses.add(EmptyValue);
                            } else {
                                int num = input.valueOf(input);
                                // Any count below 1 is rejected, so 0 gives InvalidValue. An
                                // unlimited test is chosen only through the checkbox.
                                if (num <= 0) {
                                    warningCauses.add(InvalidValue);
                                }
                            }
                            return warningCauses;
                        }
                    }, new Function<Integer, Void>() {

                @Override
                public @javax.annotation.Nullable
                Void apply(@javax.annotation.Nullable Integer input) {
                    setTestLength(input == null ? INVALID_VALUE : input);
                    return null;
                }
            });
        }
        return secondsValidator;
    }

    /**
     * The same rules as the seconds validator apply here to the test size, and the value feeds
     * setNetworkTestSize.
     */
    public FieldValidator getTestSizeValidator() {
        if (testSizeValidator == null) {
            testSizeValidator = new IntegerFieldValidator(
                    new Function<Integer, List<WarningCause>>() {
                        @Override
                        public @javax.annotation.Nullable
                        List<WarningCause> apply(@javax.annotation.Nullable Integer input) {
                            List<WarningCause> warningCauses = Lists.newArrayList();
                            if (input == null) {
                                warningCauses.add(EmptyValue);
                            } else {
                                int num = input.valueOf(input);
                                if (num <= 0) {
                                    warningCauses.add(InvalidValue);
                                }
                            }
                            return warningCauses;
                        }
                    }, new Function<Integer, Void>() {

                @Override
                public @javax.annotation.Nullable
                Void apply(@javax.annotation.Nullable Integer input) {
                    setNetworkTestSize(input == null ? INVALID_VALUE : input);
                    return null;
                }
            });
        }
        return testSizeValidator;
    }

    /**
     * Parallel messages must lie in 1..16. For example, 0 gives InvalidValue, 17 gives
     * SizeLargerThanMaxSize, and 16 yields no warning.
     */
    public FieldValidator getParallelValidator() {
        if (parallelValidator == null) {
            parallelValidator = new IntegerFieldValidator(
                    new Function<Integer, List<WarningCause>>() {
                        @Override
                        public @javax.annotation.Nullable
                        List<WarningCause> apply(@javax.annotation.Nullable Integer input) {
                            List<WarningCause> warningCauses = Lists.newArrayList();
                            if (input == null) {
                                warningCauses.add(EmptyValue);
                            } else {
                                int num = input.valueOf(input);
                                if (num <= 0) {
                                    warningCauses.add(InvalidValue);
                                } else if (num>16) {
                                    warningCauses.add(SizeLargerThanMaxSize);
                                }
                            }
                            return warningCauses;
                        }
                    }, new Function<Integer, Void>() {

                @Override
                public @javax.annotation.Nullable
                Void apply(@javax.annotation.Nullable Integer input) {
                    // An empty field stores INVALID_VALUE.
                    setParallelMessages(input == null ? INVALID_VALUE : input);
                    return null;
                }
            });
        }
        return parallelValidator;
    }


}
