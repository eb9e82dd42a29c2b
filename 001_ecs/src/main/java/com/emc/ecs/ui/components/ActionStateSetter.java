/*
 * Keeps an action's icon and color keys in step with its button state. Callers set the flags and
 * mode, then call init, which puts Idle in the action's state property and applies it. After that,
 * ButtonState and isDimmed property changes arrive through propertyChange. Each refresh rebuilds
 * message keys with computeKey from the ACTION_PREFIX value on the wrapped action, then writes an
 * icon from the I18Ner, or three color key strings, onto the source action.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * Sets the icon and colors on an idle, pressed, rollover or disabled action.
 * <p/>
 * Example: if action key is "borderless-toolbar-button"
 * then the key of the pressed action's counter icon will be "borderless-toolbar-button-pressed"
 * and the icon for this key will be taken from the I18Ner.
 */
public class ActionStateSetter implements PropertyChangeListener {
    /**
     * Picks the suffix computeKey appends: Icon adds none, and each color type adds its own.
     */
    public enum MessageKeyType {
        BgColor,
        FgColor,
        BorderColor,
        Icon
    }

    private final I18Ner i;
    private final Action action;
    /**
     * Property name under which the wrapped action holds the base key that every computed key
     * starts with.
     */
    public static final String ACTION_PREFIX = "actionPrefix";
    private boolean isIconAction;
    private boolean isColorAction;
    /**
     * In computeKey, haveMultipleModes wins over chosen, and currentMode is only read when
     * haveMultipleModes is true.
     */
    private boolean haveMultipleModes = false;
    private boolean chosen = false;
    private int currentMode = 1;

    public ActionStateSetter(I18Ner i, Action action) {
        this.i = i;
        this.action = action;
    }

    public void setIconAction(boolean iconAction) {
        isIconAction = iconAction;
    }

    public void setColorAction(boolean a_colorAction) {
        this.isColorAction = a_colorAction;
    }

    public void setHaveMultipleModes(boolean haveMultipleModes) {
        this.haveMultipleModes = haveMultipleModes;
    }

    public void setCurrentMode(int a_currentMode) {
        this.currentMode = a_currentMode;
    }

    public void setChosen(boolean a_chosen) {
        this.chosen = a_chosen;
    }


    /**
     * Computes the message key for this.action icons and colors.
     * This is done in the following way:
     * <p/>
     * [key]-[mode][state][colorSuffix][-dimmed]
     * <p/>
     * For instance, given the action borderless-toolbar-button pressed, it will return
     * <code>borderless-toolbar-button-pressed</code>
     */
    protected String computeKey(String key, ButtonState state, Boolean isDimmed, MessageKeyType type) {
        // Example: key "borderless-toolbar-button", haveMultipleModes with currentMode 2,
        // Rollover, BgColor and isDimmed true gives
        // "borderless-toolbar-button-2-rollover-bgColor-dimmed". With no modes and not chosen,
        // Pressed, Icon and isDimmed null, it gives "borderless-toolbar-button-pressed".
        String colorKey = "";

        if (type == MessageKeyType.BgColor) colorKey = "-bgColor";
        else if (type == MessageKeyType.FgColor) colorKey = "-fgColor";
        else if (type == MessageKeyType.BorderColor) colorKey = "-borderColor";

        String mode = "";

        if (haveMultipleModes) {
            mode = currentMode + "-";
        } else if (chosen) {
            mode = "chosen-";
        }

        // A null isDimmed counts as not dimmed, because only Boolean.TRUE adds the suffix.
        return String.format("%s-%s%s%s%s", key, mode, state.name().toLowerCase(), colorKey, Boolean.TRUE.equals(isDimmed) ? "-dimmed" : "");
    }

    public void init() {
        // Putting Idle here first means later reads of the state property get a value before the
        // button model ever changes.
        this.action.putValue(ButtonState.class.getSimpleName(), ButtonState.Idle);
        if (isIconAction) {
            updateIcon(this.action, ButtonState.Idle);
        }
        if (isColorAction) {
            updateColor(this.action, ButtonState.Idle);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (ButtonState.class.getSimpleName().equals(evt.getPropertyName())) {
            // The new state is copied onto the wrapped action, and changeButtonMode reads it from
            // there. The icon or colors are written to the event source.
            action.putValue(ButtonState.class.getSimpleName(), evt.getNewValue());
            changeButtonMode((Action) evt.getSource());
        } else if ("isDimmed".equals(evt.getPropertyName())) {
            Action source = (Action) evt.getSource();
            if (isIconAction) {
                updateIcon(source, (ButtonState) source.getValue(ButtonState.class.getSimpleName()));
            }
            if (isColorAction) {
                updateColor(source, (ButtonState) source.getValue(ButtonState.class.getSimpleName()));
            }
        }
    }

    public boolean isIconAction() {
        return isIconAction;
    }

    public void changeButtonMode(Action source) {
        if (isIconAction) {
            updateIcon(source, (ButtonState) this.action.getValue(ButtonState.class.getSimpleName()));
        }

        if (isColorAction) {
            updateColor(source, (ButtonState) this.action.getValue(ButtonState.class.getSimpleName()));
        }
    }

    protected void updateIcon(Action source, ButtonState state) {
        // Actions flagged SHOW_ONLY_TEXT keep whatever icon they already have.
        if (!Boolean.TRUE.equals(source.getValue("SHOW_ONLY_TEXT"))) {
            source.putValue(Action.SMALL_ICON, i.getIcon(
                    computeKey((String) this.action.getValue(ACTION_PREFIX), state, (Boolean) source.getValue("isDimmed"), MessageKeyType.Icon)));
            // When no icon is found, SMALL_ICON stays null and the computed key is printed to
            // standard error.
            if (source.getValue(Action.SMALL_ICON) == null) {
                System.err.println("Couldn't find icon: " + computeKey((String) this.action.getValue(ACTION_PREFIX), state, (Boolean) source.getValue("isDimmed"), MessageKeyType.Icon));
            }
        }
    }

    protected void updateColor(Action source, ButtonState state) {
        // The computed key strings, not resolved colors, are stored under bgColor, fgColor and
        // borderColor.
        source.putValue("bgColor", computeKey((String) this.action.getValue(ACTION_PREFIX), state, (Boolean) source.getValue("isDimmed"), MessageKeyType.BgColor));
        source.putValue("fgColor", computeKey((String) this.action.getValue(ACTION_PREFIX), state, (Boolean) source.getValue("isDimmed"), MessageKeyType.FgColor));
        source.putValue("borderColor", computeKey((String) this.action.getValue(ACTION_PREFIX), state, (Boolean) source.getValue("isDimmed"), MessageKeyType.BorderColor));
    }
}
