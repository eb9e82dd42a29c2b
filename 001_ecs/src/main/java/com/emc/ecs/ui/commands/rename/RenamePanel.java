/*
 * Lays out and fills the rename dialog for one model object and links it to RenameController.
 * addForm builds the labels, the name field and the state icon. setObject then sets the handle,
 * binds the name enforcer to the field, and asks the controller to initialise the form, which
 * calls back into initForm to fill in the text, the icon and an optional device-path row. Text
 * edits flow to controller.setName and enforcer warnings to controller.setNameWarningOn, and
 * together these decide whether submit is enabled.
 */
package com.emc.ecs.ui.commands.rename;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.Util;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.StateIcon;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

public class RenamePanel extends CommandPanel {
  private RenameController controller;

  //components
  private StateIcon nameStateIcon;
  private JTextField rightNameField;
  private JLabel currentNameLabel;

  private String niceName;

  private JLabel leftNameLabel;
  private JLabel leftExtraLabel;
  private JLabel rightExtraLabel;

  @Inject
  public RenamePanel(I18Ner i18n, ECSWindowManager manager, RenameController controller) {
    super(i18n, manager, "rename-dialog", controller, false, false, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
  }

  @Override
  protected void setSpecificController(CommandController controller) {
    this.controller = (RenameController) controller;
  }

  @Override
  protected void addForm(JPanel panel) {
    currentNameLabel = new JLabel();
    leftNameLabel = new JLabel();
    rightNameField = new JTextField();
    leftExtraLabel = new JLabel();
    rightExtraLabel = new JLabel();
    nameStateIcon = new StateIcon(i18n, false);

    GuiConfigurator.configTextFields(i18n, 15, rightNameField);
    GuiConfigurator.configLabels(i18n, currentNameLabel, leftNameLabel, leftExtraLabel, rightExtraLabel);

    currentNameLabel.setFont(i18n.getFont("ecs-bold-font"));

    // The device-path row starts hidden, and with hidemode 3 it takes no layout space until
    // initForm shows it for devices whose paths differ.
    leftExtraLabel.setVisible(false);
    rightExtraLabel.setVisible(false);

    panel.add(currentNameLabel, "gaptop 12, gapbottom 15, gapbefore 12, span, wrap");
    panel.add(leftExtraLabel, "gapbottom 15, gapbefore 35, span, split 2, hidemode 3");
    panel.add(rightExtraLabel, "wrap, hidemode 3");
    panel.add(leftNameLabel, "gapbefore 35, gapbottom 15, span, split 3");
    panel.add(rightNameField);
    panel.add(nameStateIcon, "wrap, top, gaptop 3");

  }

  /**
   * Turns a class simple name into spaced words, with Sds special-cased as SDS. The pattern
   * inserts a space before a capital that begins a lowercase run after other capitals, before any
   * capital that follows a non-capital, and between a letter and a non-letter. For example,
   * "ProtectionDomain" becomes "Protection Domain" and "StoragePool" becomes "Storage Pool".
   */
  private String getNiceName(String typeName) {
    if ("Sds".equals(typeName))
      return "SDS";
    else {
      String camelCaseClearer = String.format("%s|%s|%s",
          "(?<=[A-Z])(?=[A-Z][a-z])",
          "(?<=[^A-Z])(?=[A-Z])",
          "(?<=[A-Za-z])(?=[^A-Za-z])"
      );

      return typeName.replaceAll(camelCaseClearer, " ");
    }
  }

  private void bindNameField(final JTextField nameField) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Each document change forwards the field's full text to controller.setName, which
        // recomputes whether submit is enabled.
        nameField.getDocument().addDocumentListener(new TextChangeAdapter() {
          public void updateText(DocumentEvent e) {
            controller.setName(nameField.getText());
          }
        });
      }
    });
  }

  public void setObject(Handle handle) {
    super.setHandle(handle, false);

    CommonUiConfigurator.bindNameEnforcer(nameStateIcon,
        submitButton,
        rightNameField,
        handle.getType(),
        controller.getParent() == null ?
            null : new Handle(controller.getParent().getHandle().getType(), controller.getParent().getId()),
        controller.getModel(),
        new CommonUiConfigurator.OnNameChangedCallback() {
          // The first callback never leaves a warning in place: after passing the verdict on, it
          // clears the duplicate warning on the icon and resets the controller's flag. Later
          // callbacks pass their verdict through unchanged.
          boolean firstTimeCallback = true;

          @Override
          public void setWarning(boolean isWarning) {
            controller.setNameWarningOn(isWarning);
            if (firstTimeCallback) {
              nameStateIcon.toggleWarning(WarningUtil.WarningCause.Duplicate, false);
              controller.setNameWarningOn(false);
            }
            firstTimeCallback = false;
          }
        },
        true);

    // The controller answers by calling initForm with the child and parent it loaded, which
    // completes the setup.
    controller.initPanelForm();
  }


  protected void initForm(Handled child, Handled parent) {
    String typeName = controller.getHandle().getType().getSimpleName();
    niceName = getNiceName(typeName);

    currentNameLabel.setIcon(i18n.getIcon(typeName + "-icon"));
    leftNameLabel.setText(getString("name", niceName));


    // Objects with no parent, or whose parent is a System, show only their own name. All others
    // show their own name and their parent's through current-name-format.
    if (parent != null && !com.emc.ecs.api.model.gen.System.class.isAssignableFrom(parent.getHandle().getType())) {
      currentNameLabel.setText(getString("current-name-format", NameHelper.getName(child, NameHelper.NameProperty.Virtual), NameHelper.getName(parent, NameHelper.NameProperty.Virtual)));
    } else
      currentNameLabel.setText(NameHelper.getName(child, NameHelper.NameProperty.Virtual));

    // The field starts with the original name, which matches the controller's unchangedName, so
    // submit is not yet enabled.
    rightNameField.setText(NameHelper.getName(child, NameHelper.NameProperty.Original));

    bindNameField(rightNameField);

    if (Device.class.isAssignableFrom(child.getHandle().getType())) {
      Device device = (Device) child;
      // Because && binds tighter than ||, the row shows either when the name is set and differs
      // from the current pathname, or when the current and original pathnames differ.
      if (!device.getDeviceCurrentPathname().equals(device.getName()) && device.getName() != null || !Util.equals(device.getDeviceCurrentPathname(), device.getDeviceOriginalPathname())) {
        CommonUiConfigurator.enlargeWindow(this, 40);
        leftExtraLabel.setText(getString("device-path"));
        // Equal pathnames show once; otherwise both appear through device-path-format.
        if (Util.equals(device.getDeviceCurrentPathname(), device.getDeviceOriginalPathname()))
          rightExtraLabel.setText(device.getDeviceCurrentPathname());
        else
          rightExtraLabel.setText(getString("device-path-format", device.getDeviceCurrentPathname(), device.getDeviceOriginalPathname()));
        leftExtraLabel.setVisible(true);
        rightExtraLabel.setVisible(true);
      }
    }

  }

  public void updateTitles() {
    // niceName is set in initForm, so the titles name the object's type only after initForm has
    // run.
    titleCustomizer.setTitle(getString("title", niceName));
    progField.setText(getString("sending-obj-command", niceName));
  }

  /**
   * Only the name field follows this flag; the other components keep their state.
   */
  public void setEnabled(boolean enabled) {
    rightNameField.setEnabled(enabled);
  }

}
