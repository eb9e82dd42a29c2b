/*
 * Controller for starting a device network test on several devices. The panel binds three numeric
 * fields to validators created lazily here. Each validator checks its input, then pushes the
 * value, or INVALID_VALUE when the field is empty, into a setter that re-evaluates whether submit
 * is allowed. The panel also feeds the read/write and sequential/random choices through
 * setPattern. On submit, getRowAction builds one action per device that sends the stored pattern
 * and sizes at execution time and marks its row finished.
 */
package com.emc.ecs.ui.commands.startdevnettest;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.DevTestPatternType;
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

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartDeviceNetworkTestController extends MultiCommandController {
   /**
    * Marker for an empty field; a seconds value of 0 is separate and means no time limit.
    */
   public static final int INVALID_VALUE = -1;
   private StartDeviceNetworkTestPanel panel;
   private int totalIoSize = INVALID_VALUE;
   private int seconds = INVALID_VALUE;
   private int ioSize = INVALID_VALUE;
   private IntegerFieldValidator totalIoSizeValidator;
   private IntegerFieldValidator secondsValidator;
   private IntegerFieldValidator ioSizeValidator;
   /**
    * Null until setPattern is first called; the panel calls it while building the form.
    */
   private DevTestPatternType pattern;
   private static final Logger log = LoggerFactory.getLogger(StartDeviceNetworkTestController.class);

   @Inject
   public StartDeviceNetworkTestController(I18Ner i18n, @Core IEventBus bus, IDataModel model,
                                           ECSWindowManager mainFrame, ActionManager actionManager, Executor executor,
                                           CommandService commandService) {
      super(i18n, bus, model, mainFrame, actionManager, executor, commandService);
   }

   /**
    * There is no per-selection state to load: the field and combo listeners drive the form
    * entirely.
    */
   @Override
   protected void initPanelForm() {

   }

   @Override
   protected void onHandleSet() {

   }

   @Override
   protected ECSAction getRowAction(final Handle handle, final int row) {
      SingleAction<Response> action = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
         @Override
         public void onReady(CommandResult<Response> result) {
            panel.setFinishedRow(row, result.getResultCode());
         }
      }, false) {
         @Override
         public FutureCommandResult<Response> execute() {
            try {
               // The service takes io size, then total io size, then seconds, an order that
               // differs from the field declarations.
               return commandService.startTestOnDevice(handle, pattern,
                     ioSize, totalIoSize, seconds);
            } catch (Exception e) {
               log.error("Couldn't start device test on " + handle, e);
               // On an exception the row is marked ERROR at once, and null is returned instead of
               // a future.
               panel.setFinishedRow(row, ResultCode.ERROR);
            }
            return null;
         }
      };
      return action;
   }

   @Override
   protected void setSpecificPanel(CommandPanel panel) {
      this.panel = (StartDeviceNetworkTestPanel) panel;
   }

   private void toggleSubmitEnabled() {
      // All three validators must already exist or this dereference fails; the panel's addForm
      // creates them by calling each getter. Seconds equal to 0 comes from the unlimited checkbox
      // and skips the seconds validator. Example: io size 64, total 100 and unlimited checked
      // enable submit even when the seconds field is empty.
      panel.setSubmitEnabled(ioSizeValidator.isValid()
            && (seconds == 0 || secondsValidator.isValid())
            && totalIoSizeValidator.isValid());
   }

   /**
    * Each setter stores the raw value, including INVALID_VALUE, and recomputes submit immediately.
    */
   public void setTotalIoSize(int num) {
      this.totalIoSize = num;
      toggleSubmitEnabled();
   }

   public void setSeconds(int num) {
      this.seconds = num;
      toggleSubmitEnabled();
   }

   public void setIoSize(int num) {
      this.ioSize = num;
      toggleSubmitEnabled();
   }

   public FieldValidator getIoSizeValidator() {
      if (ioSizeValidator == null) {
         // Created on first request and reused afterwards. The first function lists warnings:
         // EmptyValue for null, SizeLessThanMinimum for zero or less. The second function forwards
         // the value to setIoSize.
         ioSizeValidator = new IntegerFieldValidator(new Function<Integer, List<WarningCause>>() {
            @Override
            @Nullable
            public List<WarningCause> apply(@Nullable Integer input) {
               List<WarningCause> warningCauses = Lists.newArrayList();
               if (input == null) {
                  warningCauses.add(WarningCause.EmptyValue);
               } else {
                  int num = input; //autounboxing
                  if (num <= 0) {
                     warningCauses.add(WarningCause.SizeLessThanMinimum);
                  }
               }
               return warningCauses;
            }
         }, new Function<Integer, Void>() {
            @Override
            @Nullable
            public Void apply(@Nullable Integer input) {
               // An empty field arrives as null and becomes INVALID_VALUE, so the setter never
               // unboxes null.
               setIoSize(input == null ? INVALID_VALUE : input);
               return null;
            }
         });
      }
      return ioSizeValidator;
   }

   public FieldValidator getSecondsValidator() {
      if (secondsValidator == null) {
         // Same shape as the io size validator, except that zero or less is reported as
         // InvalidValue.
         secondsValidator = new IntegerFieldValidator(new Function<Integer, List<WarningCause>>() {
            @Override
            @Nullable
            public List<WarningCause> apply(@Nullable Integer input) {
               List<WarningCause> warningCauses = Lists.newArrayList();
               if (input == null) {
                  warningCauses.add(WarningCause.EmptyValue);
               } else {
                  int num = input; //autounboxing
                  if (num <= 0) {
                     warningCauses.add(WarningCause.InvalidValue);
                  }
               }
               return warningCauses;
            }
         }, new Function<Integer, Void>() {
            @Override
            @Nullable
            public Void apply(@Nullable Integer input) {
               setSeconds(input == null ? INVALID_VALUE : input);
               return null;
            }
         });
      }
      return secondsValidator;
   }

   public FieldValidator getTotalIoSizeValidator() {
      if (totalIoSizeValidator == null) {
         // Same checks as the seconds validator, with the value forwarded to setTotalIoSize.
         totalIoSizeValidator = new IntegerFieldValidator(new Function<Integer, List<WarningCause>>() {
            @Override
            @Nullable
            public List<WarningCause> apply(@Nullable Integer input) {
               List<WarningCause> warningCauses = Lists.newArrayList();
               if (input == null) {
                  warningCauses.add(WarningCause.EmptyValue);
               } else {
                  int num = input; //autounboxing
                  if (num <= 0) {
                     warningCauses.add(WarningCause.InvalidValue);
                  }
               }
               return warningCauses;
            }
         }, new Function<Integer, Void>() {
            @Override
            @Nullable
            public Void apply(@Nullable Integer input) {
               setTotalIoSize(input == null ? INVALID_VALUE : input);
               return null;
            }
         });
      }
      return totalIoSizeValidator;
   }

   public void setPattern(StartDeviceNetworkTestPanel.ReadWrite readWrite,
                          StartDeviceNetworkTestPanel.SeqRand seqRand) {
      // Anything other than Write, including null, counts as a read, and anything other than
      // Random counts as sequential. Example: Write with Sequential gives PATTERN_WRITE_SEQ.
      if (readWrite == StartDeviceNetworkTestPanel.ReadWrite.Write) {
         if (seqRand == StartDeviceNetworkTestPanel.SeqRand.Random) {
            this.pattern = DevTestPatternType.PATTERN_WRITE_RAND;
         } else {
            this.pattern = DevTestPatternType.PATTERN_WRITE_SEQ;
         }
      } else {
         if (seqRand == StartDeviceNetworkTestPanel.SeqRand.Random) {
            this.pattern = DevTestPatternType.PATTERN_READ_RAND;
         } else {
            this.pattern = DevTestPatternType.PATTERN_READ_SEQ;
         }
      }
   }

}
