/*
 * Combo box renderer that shows each fault set by its name, and shows the localized no-fault-set
 * text for a null entry.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class FaultSetRenderer extends BasicComboBoxRenderer {
    private final I18Ner i18n;

    public FaultSetRenderer(I18Ner i18n) {
        this.i18n = i18n;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // A non-null item that is not a FaultSet throws ClassCastException here.
        FaultSet faultSet = (FaultSet) value;
        if(faultSet != null){
            value = faultSet.getName();
        } else {
            value = i18n.x("no-fault-set");
        }
        Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        ((JLabel)result).setToolTipText(value.toString());
        return result;
    }
}
