/*
 * Drives the rename dialog for one model object. Setting a handle loads the object, records its
 * original name and, when a parent can be derived from the object's type, loads the parent and
 * collects the names of its siblings. The panel pushes each edit through setName and the name
 * enforcer's verdict through setNameWarningOn, and both recompute whether submit is enabled. On
 * submit, a rename command is queued only when the edited name differs from the original, and its
 * result code is handed back to the panel.
 */
package com.emc.ecs.ui.commands.rename;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameController extends CommandController {

  private RenamePanel panel;

  private Handled child;
  private Handled parent;

  private static final Logger log = LoggerFactory.getLogger(RenameController.class);

  private String changedName;
  private String unchangedName;


  /**
   * True while the name enforcer flags the edited name; submit stays disabled while it is set.
   */
  private boolean enforcerWarningOn = false;
  /**
   * Sibling names under the same parent, skipping any that equal this object's own name.
   */
  private final HashSet<String> takenNames = Sets.newHashSet();

  @Inject
  public RenameController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager,
      ActionManager actionManager, Executor executor, CommandService commandService) {
    super(i18n, bus, model, manager, actionManager, executor, commandService);
  }

  @Override
  protected void initPanelForm() {
    panel.initForm(child, parent);
  }

  @Override
  protected void onHandleSet() {
    // getParentHandle casts child, so child must be loaded before it is called.
    child = model.getObject(handle);
    String name = NameHelper.getName(child, NameHelper.NameProperty.Original);

    // A missing name becomes an empty string so that nameChanged can compare with equals.
    // changedName starts equal to it, so nothing counts as changed until the user edits.
    unchangedName = name == null ? "" : name;
    changedName = unchangedName;

    Handle parentHandle = getParentHandle();
    // For types that getParentHandle does not map, parent stays unset and no sibling names are
    // gathered.
    if (parentHandle != null) {
      parent = model.getObject(parentHandle);
      gatherNames(name);
    }
  }

  private void gatherNames(String ownName) {
    // Siblings are the model's objects of this handle's type under the parent handle, which is
    // derived again from child.
    InterSet<? extends Handled> siblingInterset = model.getObjectSet(getParentHandle(), getHandle().getType());

    Collection<? extends Handled> siblings = siblingInterset.values();
    // When ownName is null, no names are collected at all.
    for (Handled sibling : siblings)
      if (ownName != null && !ownName.equals(NameHelper.getName(sibling, NameHelper.NameProperty.Original)))
        takenNames.add(NameHelper.getName(sibling, NameHelper.NameProperty.Original));

  }

  /**
   * Maps the child's type to its parent: Sds, FaultSet and StoragePool to their protection domain,
   * Device to its Sds, ProtectionDomain to its System, and any other type to null.
   * isAssignableFrom also matches subclasses.
   */
  private Handle getParentHandle() {
    if (Sds.class.isAssignableFrom(handle.getType())) {
      Sds sds = (Sds) child;
      return new Handle(ProtectionDomain.class, sds.getProtectionDomainId());
    } else if (FaultSet.class.isAssignableFrom(handle.getType())) {
      FaultSet fs = (FaultSet) child;
      return new Handle(ProtectionDomain.class, fs.getProtectionDomainId());
    } else if (Device.class.isAssignableFrom(handle.getType())) {
      Device device = (Device) child;
      return new Handle(Sds.class, device.getSdsId());
    } else if (StoragePool.class.isAssignableFrom(handle.getType())) {
      StoragePool sp = (StoragePool) child;
      return new Handle(ProtectionDomain.class, sp.getProtectionDomainId());
    }
    if (ProtectionDomain.class.isAssignableFrom(handle.getType())) {
      ProtectionDomain pd = (ProtectionDomain) child;
      return new Handle(com.emc.ecs.api.model.gen.System.class, pd.getSystemId());
    }
    return null;
  }

  @Override
  protected void onSubmitActionPerformed() {

    // An unchanged name queues no command; for example, "pool1" left as "pool1" does nothing.
    if (nameChanged()) {
      SingleAction<Response> renameAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
        public void onReady(CommandResult<Response> result) {
          panel.setFinished(result.getResultCode());
        }
      }, false) {
        @Override
        public FutureCommandResult<Response> execute() {
          try {
            return commandService.rename(handle, changedName);
          } catch (Exception e) {
            log.error("Couldn't rename " + handle + "(" + unchangedName + ")", e);
            panel.setFinished(ResultCode.ERROR);
            return null;
          }
        }
      };


      actionManager.enqueueAndRunActions(renameAction);
    }
  }

  @Override
  protected void setSpecificPanel(CommandPanel panel) {
    this.panel = (RenamePanel) panel;
  }

  public void setNameWarningOn(boolean warningOn) {
    enforcerWarningOn = warningOn;
    toggleSubmitEnabled();
  }

  protected void setName(String name) {
    changedName = name;
    toggleSubmitEnabled();
  }


  private void toggleSubmitEnabled() {
    // Submit is enabled only with no warning and at least one change. For example, "a" edited to
    // "b" with no warning gives a count of 1 and enables it.
    panel.setSubmitEnabled(!enforcerWarningOn && getObjectChangedCount() > 0);
  }


  /**
   * The name is the only property counted, so the result is 0 or 1.
   */
  private int calculateObjectsChangedCount() {
    int changed = 0;
    changed += nameChanged() ? 1 : 0;
    return changed;
  }

  private boolean nameChanged() {
    return !unchangedName.equals(changedName);
  }

  @Override
  public int getObjectChangedCount() {
    return calculateObjectsChangedCount();
  }

  public Handled getParent() {
    return this.parent;
  }

}
