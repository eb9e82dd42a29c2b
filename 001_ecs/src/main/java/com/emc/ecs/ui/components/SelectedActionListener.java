package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * Live updates the Tooltip of when the selected status of an action changes
 *
 */
public class SelectedActionListener implements PropertyChangeListener {

  private final I18Ner i18n;
  private final ToggleAction action;
  private final boolean isTogglePossible;

  /**
   * @param isTogglePossible if the toggle can be turned on and off. If not then its just a set and then an option that does something once.
   */
  public SelectedActionListener(I18Ner i18n, ToggleAction action, boolean isTogglePossible) {
    this.i18n = i18n;
    this.action = action;
    this.isTogglePossible = isTogglePossible;
  }

  public void init() {
    // The initial tooltip assumes the unselected state. A toggle uses the "-off" key; a one-time
    // action uses the bare prefix.
    action.putValue(Action.SHORT_DESCRIPTION, i18n.x(action.getTooltipPrefix() + (isTogglePossible ? "-off" : "")));
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String tooltipPrefix = action.getTooltipPrefix();
    if (isTogglePossible) {
      // Example: prefix "x" with a selected value gives the key "x-on".
      tooltipPrefix += Boolean.TRUE.equals(evt.getNewValue()) ? "-on" : "-off";
    }
    // "SwingSelectedKey" is the value of Action.SELECTED_KEY. Changes to other properties leave
    // the tooltip alone.
    if ("SwingSelectedKey".equals(evt.getPropertyName())) {
      action.putValue(Action.SHORT_DESCRIPTION, i18n.x(tooltipPrefix));
    }
  }
}
