package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action whose look and tooltip follow its own property values: ActionStateSetter and
 * SelectedActionListener react to property changes.
 */
public abstract class ToggleAction extends AbstractAction {
    // constants defining defaults
    public static final String BG_COLOR = "bgColor";
    public static final String FG_COLOR = "fgColor";
    public static final String BORDER_COLOR = "borderColor";
    public static final String SHOW_ONLY_TEXT = "SHOW_ONLY_TEXT";
    public static final String IS_DIMMED = "isDimmed";

    private final ActionStateSetter listener;
    protected int buttonMode = 0;
    protected final int numberOfModes;

    private String tooltipPrefix;
    private String actionPrefix;

    private SelectedActionListener tooltipListener;

    /**
     * Creates a toggleable action, possibly with multiple modes.
     *
     * @param i
     * 		- locator
     * @param tooltipPrefix
     *        - tooltip prefix
     * @param actionPrefix
     *        - icon prefix
     * @param isIconAction
     *        - does the action have icons?
     * @param isColorAction
     *        - does the action have colors?
     * @param isTogglePossible
     *        - if tooltips are used, does the prefix toggle between two modes?
     */
    public ToggleAction(I18Ner i, String tooltipPrefix, String actionPrefix, boolean isIconAction,
                        boolean isColorAction, boolean isTogglePossible) {
        // One mode only, so setButtonMode never asks the state setter to change the button mode.
        this(i, tooltipPrefix, actionPrefix, isIconAction, isColorAction, isTogglePossible, 1);
    }

    /**
     * Creates a toggleable action, possibly with multiple modes.
     *
     * @param i
     * 		- locator
     * @param tooltipPrefix
     *        - tooltip prefix
     * @param actionPrefix
     *        - icon prefix
     * @param isIconAction
     *        - does the action have icons?
     * @param isColorAction
     *        - does the action have colors?
     * @param isTogglePossible
     *        - if tooltips are used, does the prefix toggle between two modes?
     * @param numberOfModese
     *        - number of modes the action can be in
     */
    public ToggleAction(I18Ner i, String tooltipPrefix, String actionPrefix, boolean isIconAction,
                        boolean isColorAction, boolean isTogglePossible, int numberOfModese) {
        // Starts in mode 0.
        this(i, tooltipPrefix, actionPrefix, isIconAction, isColorAction, isTogglePossible, numberOfModese, 0);

    }

    /**
     * Constructs a toggle action with a given icon/prefix.
     *
     * @param i
     * 		- locator
     * @param tooltipPrefix
     * 		- the tooltip prefix that is appended to the base key
     * @param actionPrefix
     * 		- the prefix that specified which icon to use
     * @param isIconAction
     * 		- should use icons
     * @param isColorAction
     * 		- should we alter colors.
     * @param isTogglePossible
     * 		- Should toggle be possible, - can be used to determine if the action can toggle at all
     * @param numberOfModes
     * 		- Number of modes the action might be in. the toggle will use the modes as a round robin
     * 		to determine which mode should be changed to.
     * @param startMod
     * 		- the value of the initial mode
     */
    public ToggleAction(I18Ner i, String tooltipPrefix, String actionPrefix, boolean isIconAction,
                        boolean isColorAction, boolean isTogglePossible, int numberOfModes, int startMod) {
        this.tooltipPrefix = tooltipPrefix;
        this.numberOfModes = numberOfModes;
        this.actionPrefix = actionPrefix;
        // Both values are put before any listener is registered, so no property change event for
        // them reaches the listeners.
        putValue("actionPrefix", actionPrefix);
        // "SwingSelectedKey" is the key of Action.SELECTED_KEY. The action starts unselected.
        putValue("SwingSelectedKey", Boolean.valueOf(false));

        // the state setter reacts to property changes and updates the button's appearance
        listener = new ActionStateSetter(i, this);
        // The state setter must exist before the setIs... calls below, which forward to it.
        addPropertyChangeListener(listener);
        setIsIconAction(isIconAction);
        setIsColorAction(isColorAction);
        listener.setHaveMultipleModes(numberOfModes > 1);
        // startMod is stored as given, not reduced modulo numberOfModes as setButtonMode does.
        this.buttonMode = startMod;
        listener.setCurrentMode(buttonMode);
        listener.init();

        // the selected action listener reacts to property changes and sets the tooltip accordingly
        tooltipListener = new SelectedActionListener(i, this, isTogglePossible);
        // With a null prefix the tooltip listener is created but not registered. setToolTipPrefix
        // registers it later.
        if (tooltipPrefix != null) {
            addPropertyChangeListener(tooltipListener);
            tooltipListener.init();
        }

        // allow the implementer a chance to customize the icon button
        customize();
    }

    /**
     * Runs last in the constructor, before subclass field initializers have run, so an override
     * must not rely on subclass fields.
     */
    protected void customize() {
        // optional extension method
    }

    /**
     * @return the numberOfModes
     */
    public int getNumberOfModes() {
        return numberOfModes;
    }

    /**
     * @param chosen
     * 		the chosen state passed to the state setter
     */
    public void setChosen(boolean chosen) {
        listener.setChosen(chosen);
        listener.init();
    }

    /**
     * @return the tooltipPrefix
     */
    public String getTooltipPrefix() {
        return tooltipPrefix;
    }

    /**
     * @param prefix
     * 		the new tooltipPrefix to set
     */
    public void setToolTipPrefix(String prefix) {
        tooltipPrefix = prefix;
        removePropertyChangeListener(tooltipListener); // avoid registering the same listener twice
        addPropertyChangeListener(tooltipListener);
        tooltipListener.init();
    }

    /**
     * @param prefix
     * 		the iconPrefix to set
     */
    public void setIconPrefix(String prefix) {
        // Unlike setActionPrefix, the state setter is not re-initialised here. Listeners get only
        // the property change event.
        this.actionPrefix = prefix;
        putValue("actionPrefix", actionPrefix);
    }

    /**
     * @param isIconAction
     * 		the isIconAction to set
     */
    public void setIsIconAction(boolean isIconAction) {
        listener.setIconAction(isIconAction);
    }

    public void setIsColorAction(boolean isColorAction) {
        listener.setColorAction(isColorAction);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // pre runs first, so onActionPerformed already sees the flipped selection and the next
        // mode.
        preActionPerformed(e);
        onActionPerformed(e);
        postActionPerformed(e);
    }

    protected void preActionPerformed(ActionEvent e) {
        // A missing or non-Boolean value counts as unselected.
        Boolean selected = Boolean.TRUE.equals(getValue("SwingSelectedKey"));
        putValue("SwingSelectedKey", Boolean.valueOf(!selected));
        // Round robin through the modes. With 3 modes: 0 → 1 → 2 → 0.
        setButtonMode(buttonMode + 1);
    }

    protected void postActionPerformed(ActionEvent e) {
        // optional extension method
    }

    /**
     * Changes the button mode, the new buttonMode is the given value modulo numberOfModes
     * see {@link #getNumberOfModes()}. The listener is then activated to change the icon accordingly
     *
     * @param newValue
     * 		the mode value to set
     */
    public void setButtonMode(int newValue) {
        // numberOfModes of 0 throws ArithmeticException. A negative value gives a negative mode,
        // e.g. -1 % 3 = -1.
        buttonMode = newValue % numberOfModes;
        listener.setCurrentMode(buttonMode);
        // With a single mode only the current mode is recorded and the button mode is left as it
        // is.
        if (numberOfModes > 1) {
            listener.changeButtonMode(this);
        }
    }

    /**
     * fires the execution of the action (should typically be called from <code>actionPerformed</code>)
     *
     * @param e
     * 		the event that controls the execution of the action
     */
    public abstract void onActionPerformed(ActionEvent e);

    /**
     * @return the actionPrefix
     */
    public String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * @param actionPrefix
     * 		the actionPrefix to set
     */
    @Deprecated
    public void setActionPrefix(String actionPrefix) {
        // Same as setIconPrefix, but the state setter is also re-initialised.
        this.actionPrefix = actionPrefix;
        putValue("actionPrefix", actionPrefix);
        listener.init();
    }

    public boolean isIconAction() {
        return listener.isIconAction();
    }

    /**
     * @return the buttonMode
     */
    public int getButtonMode() {
        return this.buttonMode;
    }
}
