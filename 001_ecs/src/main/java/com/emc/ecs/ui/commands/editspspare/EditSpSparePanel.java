/*
 * A Swing form with one text field for the spare percentage of the selected storage pools, and a
 * state icon that shows an out-of-range warning. setHandles installs a DigitDocumentFilter on the
 * field, passes the handles up, and then binds the field so each text change is parsed and sent to
 * the controller. initForm shows the pools' shared value. For INVALID_VALUE it leaves the field
 * empty, marks it SEMI_SELECTED and shows the overwrite label on the first edit.
 */
package com.emc.ecs.ui.commands.editspspare;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.components.StateIcon;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

public class EditSpSparePanel extends MultiCommandPanel<StoragePool> {

    /**
     * Set through setSpecificController; it receives each parsed value.
     */
    private EditSpSpareController controller;
    private JTextField rightSpareField;
    private StateIcon spareStateIcon;

    @Inject
    public EditSpSparePanel(I18Ner i18n, ECSWindowManager manager, EditSpSpareController controller) {
        super(i18n, manager, "edit-sp-spare-dialog" , controller, null, CommonUiConfigurator.DangerousCommandLevel.Level2);
        setSecondaryConverter(getSpToPdFunction());
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (EditSpSpareController) controller;
    }
    
    @Override
    protected void addForm(JPanel panel) {
        JLabel leftSpareLabel = new JLabel(getString("spare-percent"));
        rightSpareField = new JTextField();
        
        // Its warning is switched by toggleSpareWarning, which the controller calls after each
        // range check.
        spareStateIcon = new StateIcon(i18n, false);
        
        GuiConfigurator.configTextAreas(i18n, 14, 2);
        GuiConfigurator.configTextFields(i18n, 3, rightSpareField);
        GuiConfigurator.configLabels(i18n, leftSpareLabel);
        
        panel.add(leftSpareLabel, "gaptop 12, gapbefore 12");
        panel.add(rightSpareField);
        panel.add(spareStateIcon, "wrap");
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        rightSpareField.setEnabled(enabled);
    }
    
    /**
     * Empty text maps to INVALID_VALUE, which fails the range check and disables submit. For
     * example, "150" is sent as 150 and raises the warning, and "" is sent as -1.
     */
    private void bindSpare(final JTextField spareField) {
        spareField.getDocument().addDocumentListener(new TextChangeAdapter() {
            
            @Override
            public void updateText(DocumentEvent de) {
                if (spareField.getText() == null || spareField.getText().isEmpty())
                    controller.setSparePercent(EditSpSpareController.INVALID_VALUE);
                else {
                    controller.setSparePercent(Integer.valueOf(spareField.getText()));
                }
            }
        });
    }
    
    /**
     * The listener is attached after super.setHandles returns, so any text set during that call is
     * not reported to the controller.
     */
    public void setHandles(Set<Handle> storagePools) {
        ((AbstractDocument) rightSpareField.getDocument()).setDocumentFilter(new DigitDocumentFilter(3));
        super.setHandles(storagePools, true);
        bindSpare(rightSpareField);
    }

    /**
     * A value equal to INVALID_VALUE is shown as an empty field; any other value is shown as its
     * decimal text.
     */
    protected void initForm(int spare) {   
        final JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);
        rightSpareField.setText(spare == EditSpSpareController.INVALID_VALUE ? "" : String.valueOf(spare)); 
        if (spare == EditSpSpareController.INVALID_VALUE) {
            rightSpareField.putClientProperty("SEMI_SELECTED", true);
            // This listener is added after setText, so filling the field does not fire it. It
            // removes itself on the first edit, so the overwrite label is shown once.
            rightSpareField.getDocument().addDocumentListener(new TextChangeAdapter() {
                @Override
                public void updateText(DocumentEvent e) {
                    overwriteLabel.setVisible(true);
                    rightSpareField.getDocument().removeDocumentListener(this);
                }
            });
        }
    }
    
    /**
     * Called by the controller after each range check with the result of that check.
     */
    public  void toggleSpareWarning(boolean warning) {
        spareStateIcon.toggleWarning(WarningUtil.WarningCause.PercentNotInBounds, warning);
    }
}
