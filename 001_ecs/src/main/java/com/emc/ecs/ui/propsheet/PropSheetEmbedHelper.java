/*
 * Wires an embedded property sheet into a host view through two toolbar toggle actions: one shows
 * or hides the sheet, the other asks the controller to duplicate it. setPropertySheet must be
 * called before any action fires or setElement runs, since both use the panel and controller it
 * stores. Showing the sheet pulls the current element from the supplied function, and hiding it
 * clears the element after the panel is hidden. The actions are created disabled and are switched
 * on or off together through setActionsEnabled.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.util.List;

public class PropSheetEmbedHelper {
    private PropSheetController propSheetController;
    private PropSheetPanel propSheetPanel;
    private final I18Ner i18n;
    private boolean isPropSheetVisible;
    /**
     * Applied to null to fetch the host's current element each time the sheet is shown.
     */
    private final Function<Void, Handle> getHandleFunction;
    /**
     * Accumulates every action made by getPropertySheetActions so setActionsEnabled can reach them
     * all.
     */
    final List<ToggleAction> list = Lists.newLinkedList();
    public static final int COLLAPSED = 0;
    public static final int EXPANDED = 1;

    public enum PropertySheetAction {
        EmbeddedVisibility, Duplicate;
    }

    public PropSheetEmbedHelper(Function<Void,Handle> getHandleFunction, I18Ner i18n) {
        this.i18n = i18n;
        this.getHandleFunction = getHandleFunction;
    }

    public void setPropertySheet(PropSheetPanel propSheetPanel) {
        this.propSheetPanel = propSheetPanel;
        this.propSheetController = propSheetPanel.getController();
    }

    public PropSheetController getPropSheetController() {
        return propSheetController;
    }

    public boolean isPropSheetVisible() {
        return isPropSheetVisible;
    }

    public List<ToggleAction> getPropertySheetActions() {
        PropertySheetAction action = PropertySheetAction.EmbeddedVisibility;
        String key = computePropertySheetActionKey(action);
        int toggleModes = 2;
        ToggleAction embeddedAction = new ToggleAction(i18n, "backend-PropertySheetAction-toolip-"+ action.name(), key, true, false, true, toggleModes, EXPANDED) {
            @Override
            public void onActionPerformed(final ActionEvent e) {
                // Passes true exactly when buttonMode % 2 is COLLAPSED (0), e.g. mode 2 gives true
                // and mode 1 gives false; the action is constructed with mode EXPANDED.
                setPropSheetVisible(buttonMode%toggleModes == COLLAPSED);
            }
        };
        embeddedAction.setEnabled(false);
        list.add(embeddedAction);

        PropertySheetAction duplicateAction = PropertySheetAction.Duplicate;
        String duplicateKey = computePropertySheetActionKey(duplicateAction);
        ToggleAction duplicateActionToggleAction = new ToggleAction(i18n, "backend-PropertySheetAction-toolip-"+ duplicateAction.name(), duplicateKey, true, false, false) {
            @Override
            public void onActionPerformed(final ActionEvent e) {propSheetController.duplicateSheet();}
        };
        duplicateActionToggleAction.setEnabled(false);
        list.add(duplicateActionToggleAction);
        return list;
    }

    public void setElement(Handle element) {
        propSheetController.setElement(element);
    }
    public void setActionsEnabled(boolean enable){
        for (ToggleAction toggleAction : list)
            toggleAction.setEnabled(enable);

    }

    public String computePropertySheetActionKey(PropertySheetAction e) {
        // Builds icon keys from the enum's simple class name and constant, e.g. Duplicate gives
        // "backend-PropertySheetAction-Duplicate-icon".
        return String.format("backend-%s-%s-icon", e.getClass().getSimpleName(), e.name());
    }

    /**
     * The order differs by direction: the element is set before the panel is shown, and the panel
     * is hidden before the element is cleared, so the panel is never visible without an element
     * set.
     */
    private void setPropSheetVisible(boolean visible) {
        isPropSheetVisible = visible;
        if (visible){
            propSheetController.setElement(getHandleFunction.apply(null));
            propSheetPanel.setVisible(visible);
        }else {
            propSheetPanel.setVisible(visible);
            propSheetController.setElement(null);
        }
    }
}
