/*
 * Builds the dialog form with two check boxes, one for read errors and one for compare errors, and
 * forwards every change of their selection to ResetSpScannerCountersController, which stores the
 * flags and turns the submit button on or off. The controller reference comes in through
 * setSpecificController, and both check box listeners use it. The submit button starts disabled,
 * so nothing can be sent until at least one box is ticked.
 */
package com.emc.ecs.ui.commands.resetscannercounters;

import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Graphical panel used for the reset counters of storage pool dialog */
public class ResetSpScannerCountersPanel extends MultiCommandPanel
{
    private JCheckBox resetReadErrorCheckbox;
    private JCheckBox resetCompareErrorCheckbox;
    
    /**
     * Set by setSpecificController and read by both check box listeners each time a box is
     * clicked.
     */
    ResetSpScannerCountersController controller;

    /**
     * Constructs the panel.
     * Requires I18Ner for localized strings and a window manager.
     * These are passed directly to the superclass.
     * 
     * @param i18n
     * @param manager
     */
    @Inject
    public ResetSpScannerCountersPanel(I18Ner i18n, ECSWindowManager manager, ResetSpScannerCountersController controller)
    {
        super(i18n, manager, "reset-sp-di-counters-dialog", controller, null,
                CommonUiConfigurator.DangerousCommandLevel.Level0);
        
        setSecondaryConverter(getSpToPdFunction());
        // Starts disabled because neither box is ticked yet; the controller re-enables it once
        // either reset flag becomes true.
        submitButton.setEnabled(false);
    }
    
    @Override
    protected void setSpecificController(CommandController controller) 
    {
        this.controller = (ResetSpScannerCountersController) controller;        
    }

    /**
     * Only the two check boxes are switched here; no other component of the form is touched by
     * this method.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        resetReadErrorCheckbox.setEnabled(enabled);
        resetCompareErrorCheckbox.setEnabled(enabled);
    }

    @Override
    protected void addForm(JPanel panel)
    {
        resetReadErrorCheckbox = new JCheckBox(getString("reset-read-error"));
        resetCompareErrorCheckbox = new JCheckBox(getString("reset-compare-error"));
        GuiConfigurator.configCheckbox(i18n, resetReadErrorCheckbox, resetCompareErrorCheckbox);
        
        bindClearCounters(resetReadErrorCheckbox, resetCompareErrorCheckbox);
        
        panel.add(resetReadErrorCheckbox, "gaptop 8, gapbefore 12, wrap");
        panel.add(resetCompareErrorCheckbox, "gaptop 8, gapbefore 12, wrap");
    }
    
    private void bindClearCounters(final JCheckBox resetReadErrorCheckbox,
            final JCheckBox resetCompareErrorCheckbox)
    {
        resetReadErrorCheckbox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Passes the box's current selection rather than flipping a flag, so the
                // controller's value always matches what the box shows.
                controller.setResetFixedRead(resetReadErrorCheckbox.isSelected());
            }
        });
        
        resetCompareErrorCheckbox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.setResetCompare(resetCompareErrorCheckbox.isSelected());
            }
        });
    }
}
