/*
 * Records a button's visual state on its action under the key "ButtonState". The listener bound to
 * the button model rewrites that value on every model change, and listeners such as
 * ActionStateSetter can react to the property change.
 */
package com.emc.ecs.ui.components;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This enum listens to button model state changes and stores the state on the action.
 * The actual UI change does not occur here.
 */
public enum ButtonState {
    Pressed,Rollover,Idle,Disabled;

    public static void bindChangeListener(AbstractButton button) {
        // The action is taken from the button at bind time, so an action set on the button later
        // is not updated.
        button.getModel().addChangeListener(new ButtonStateChangeListener(button.getAction()));
    }

    protected static class ButtonStateChangeListener implements ChangeListener {
        private final Action action;

        protected ButtonStateChangeListener(Action action) {
            this.action = action;
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            ButtonModel model = (ButtonModel) e.getSource();
            // Checks run in priority order: a disabled model is Disabled even if armed or rolled
            // over, and armed wins over rollover.
            if (!model.isEnabled()) {
                action.putValue(ButtonState.class.getSimpleName(), Disabled);
            }
            else if (model.isArmed()) {
                action.putValue(ButtonState.class.getSimpleName(), Pressed);
            }
            else if (model.isRollover()) {
                action.putValue(ButtonState.class.getSimpleName(), Rollover);
            }
            else {
                action.putValue(ButtonState.class.getSimpleName(), Idle);
            }
        }
    }
}
