package com.emc.ecs.ui.components;

import com.emc.ecs.ui.commands.common.WarningLabel;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.util.i18n.I18Ner;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the state of a field as a single icon: progress, success, failure or a warning.
 */
public class StateIcon extends JPanel {

  private final WarningUtil warningUtil;
  private final WarningLabel warningLabel;
  private RotatingIconLabel progIcon;
  //the label's own rotating icon, built from the enabled progress icon
  private final Icon rotatingProgIcon;
  //the icons ignore setEnabled; their enabled look is set by StateIcon.setEnabled instead
  private final JLabel vIcon;
  private final JLabel xIcon;

  private final boolean bigIcon;
  private final I18Ner i18n;

  public StateIcon(I18Ner i18n, boolean bigIcon) {
    this(i18n, false, bigIcon);
  }
  public StateIcon(I18Ner i18n, boolean redWarnings, boolean bigIcon) {
    super(new MigLayout("ins 0"));
    this.bigIcon = bigIcon;
    setOpaque(false);
    this.i18n = i18n;
    warningUtil = new WarningUtil(i18n);
    warningLabel = new WarningLabel(i18n, warningUtil, redWarnings);
    progIcon = createProgIcon();
    rotatingProgIcon = progIcon.getIcon();
    // These labels ignore setEnabled. Their disabled look is set only through
    // StateIcon.setEnabled.
    vIcon = new JLabel(getIcon(IconType.v, true)) {
      @Override
      public void setEnabled(boolean enabled) {
        //do nothing
      }
    };
    xIcon = new JLabel(getIcon(IconType.x, true)) {
      @Override
      public void setEnabled(boolean enabled) {
        //do nothing
      }
    };
  }


  private RotatingIconLabel createProgIcon() {
    // The panel is passed as the parent, so the rotation stops when the panel's window closes.
    return new RotatingIconLabel(getIcon(IconType.prog, true), this, false) {
      @Override
      public void setEnabled(boolean enabled) {
        //do nothing
      }
    };
  }

  enum IconType {
    x,
    v,
    prog
  }

  /**
   * Example: a small enabled "v" gives "row-v-icon", and a big disabled "x" gives
   * "x-icon-disabled".
   */
  private Icon getIcon(IconType iconType, boolean enabled) {
    String iconStr = "";
    if (!bigIcon) {
      iconStr += "row-";
    }
    iconStr += iconType.name();
    iconStr += "-icon";
    if (!enabled) {
      iconStr += "-disabled";
    }
    return i18n.getIcon(iconStr);
  }

  /**
   * Switches all state icons to their enabled or disabled look.
   */
  @Override
  public void setEnabled(boolean enabled) {
    // Only the icons change; super.setEnabled is not called.
    xIcon.setIcon(getIcon(IconType.x, enabled));
    vIcon.setIcon(getIcon(IconType.v, enabled));
    progIcon.setIcon(getIcon(IconType.prog, enabled));
  }

  /**
   * Shows the success or the failure icon.
   */
  public void setFinished(boolean success) {
    clearIcon();
    add(success ? vIcon : xIcon);
    revalidate();
    repaint();
  }

  public void setProgress(boolean start) {
    clearIcon();
    // The same label is reused; clearIcon stopped it if it was shown. The label gets back its
    // rotating enabled icon whatever setEnabled set before.
    progIcon.setIcon(rotatingProgIcon);
    if (start) {
      progIcon.start();
    } else {
      progIcon.stop();
    }

    add(progIcon);
    revalidate();
    repaint();
  }

  /**
   * Shows the progress icon and starts its rotation.
   */
  public void setProgress() {
    setProgress(true);
  }

  /**
   * Removes the shown icon, stopping the progress icon if it is the one shown.
   */
  public void clearIcon() {
    // The panel shows at most one icon, so anything other than exactly one component is left as it
    // is.
    if (getComponentCount() == 1) {
      if (getComponent(0) == progIcon) {
        progIcon.stop();
      }
      remove(0);
    }
  }

  /**
   * Toggles a warning cause. A shown state icon other than the warning label is removed;
   * otherwise the warning label is added if warn is true and nothing is shown.
   */
  public void toggleWarning(WarningUtil.WarningCause warningCause, boolean warn) {
    warningLabel.toggleWarning(warningCause, warn);

    // A warning label that is already shown stays, even when warn is false.
    if (getComponentCount() == 1 && getComponent(0) != warningLabel) {
      clearIcon(); //this will remove the existing icon only
    } else if (warn && getComponentCount() == 0) {
      add(warningLabel);
    }
    revalidate();
    repaint();
  }

  /**
   * Removes the shown icon and refreshes the layout.
   */
  public void clearIconAndRevalidate() {
    clearIcon();
    revalidate();
    repaint();
  }
}
