/*
 * A Swing form that edits the RAM cache settings of one or more storage pools, with a checkbox for
 * using the cache and two mutually exclusive radio buttons for the write handling mode. addForm
 * creates the widgets. setStoragePools then wires their clicks to the controller and asks the
 * controller to fill the form, which calls back initForm with the pools. initForm preselects a
 * widget when all pools agree. Otherwise it marks the widget with the SEMI_SELECTED client
 * property and shows the overwrite label on the first click. setStoragePools and initForm use the
 * fields that addForm creates, so addForm must have run before them.
 */
package com.emc.ecs.ui.commands.editspram;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.components.ECSRadioButton;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class EditSpRamPanel extends MultiCommandPanel<StoragePool> {

    /**
     * Set through setSpecificController; every user change is forwarded to it.
     */
    private EditSpRamController controller;
    private JCheckBox rightEnableRamCacheCheckbox;
    private ECSRadioButton<CacheHandlingMode> passthroughRadioButton;
    private ECSRadioButton<CacheHandlingMode> cachedRadioButton;
    
    @Inject
    public EditSpRamPanel(I18Ner i18n, ECSWindowManager manager, EditSpRamController controller) {
        super(i18n, manager, "edit-sp-ram-dialog" , controller, null, CommonUiConfigurator.DangerousCommandLevel.Level1);
        setSecondaryConverter(getSpToPdFunction());
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (EditSpRamController) controller;
    }
    
    @Override
    protected void addForm(JPanel panel) {
        JLabel writeHandlingModeLabel = new JLabel(getString("write-handling-mode"));
        
        cachedRadioButton = new ECSRadioButton<CacheHandlingMode>(CacheHandlingMode.CACHED, getString("cached"));
        passthroughRadioButton = new ECSRadioButton<CacheHandlingMode>(CacheHandlingMode.PASSTHROUGH, getString("passthrough"));
        // The group allows at most one selected button, but both can stay unselected, as when the
        // pools disagree on the mode.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(cachedRadioButton);
        buttonGroup.add(passthroughRadioButton);
        
        rightEnableRamCacheCheckbox = new JCheckBox(getString("enable-ram-cache"));
        
        GuiConfigurator.configCheckbox(i18n, rightEnableRamCacheCheckbox);
        GuiConfigurator.configLabels(i18n, writeHandlingModeLabel);
        GuiConfigurator.configRadioButton(passthroughRadioButton, i18n); 
        GuiConfigurator.configRadioButton(cachedRadioButton, i18n);
        
        panel.add(rightEnableRamCacheCheckbox, "gaptop 12, gapbottom 7, gapbefore 12, span, wrap");
        
        panel.add(writeHandlingModeLabel, "gapbefore 10, span, wrap");
        panel.add(cachedRadioButton, "gapbefore 10, span, wrap");
        panel.add(passthroughRadioButton, "gapbottom 7,gapbefore 10, span, wrap");        
    }
    
    /**
     * Sends the checkbox's state on each click, so after the first click the controller holds true
     * or false instead of null.
     */
    private void bindRamEnabled(final JCheckBox rightEnableRamCacheCheckbox) {
        rightEnableRamCacheCheckbox.addActionListener(new ActionListener(){
            
            @Override
            public void actionPerformed(ActionEvent e) {
                   // ramEnable is always boolean value
               controller.setRamEnabled(rightEnableRamCacheCheckbox.isSelected());                 
            }
        });
        
    }

    /**
     * The listeners are bound before initPanelForm fills the form. Swing's setSelected does not
     * fire ActionEvents, so the preselection made by initForm is not reported as a change and
     * submit stays disabled.
     */
    public void setStoragePools(Set<Handle> handles) {
        super.setHandles(handles, false);
        bindRamEnabled(rightEnableRamCacheCheckbox);
        bindWriteHandlingMode(cachedRadioButton,passthroughRadioButton);
        controller.initPanelForm();
    }
    
    /**
     * One listener is shared by all the buttons; it reads the tag of whichever button fired.
     * Clicking the cached button sends CacheHandlingMode.CACHED.
     */
    private void bindWriteHandlingMode(ECSRadioButton<CacheHandlingMode>... radioButtons) {
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                @SuppressWarnings("unchecked")
                CacheHandlingMode mode = ((ECSRadioButton<CacheHandlingMode>) e.getSource()).getTag();
                controller.setWriteHandlingMode(mode);
            }
        };
        for (ECSRadioButton<CacheHandlingMode> radioButton : radioButtons) {
            radioButton.addActionListener(actionListener);
        }
        
    }

    /**
     * The set must not be empty, because iterator().next() throws NoSuchElementException on an
     * empty set. Every pool is compared with the first pool's values.
     */
    protected void initForm(Set<StoragePool> storagePools) {
        final JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);  
        StoragePool firstSp = storagePools.iterator().next();       
        boolean firstSpUseRmCache = firstSp.getUseRmcache();
        CacheHandlingMode firstHandlingMode = firstSp.getRmcacheWriteHandlingMode();
        boolean allSameUseRmCache = true;
        boolean allSameWriteHandlingMode = true;
        // The first pool is compared with itself and always matches. The loop stops early once
        // both settings are known to differ, because nothing further can change the outcome.
        for (StoragePool storagePool : storagePools) {

            if (!storagePool.getUseRmcache().equals(firstSpUseRmCache)) {
                allSameUseRmCache = false;
            }
            if (!storagePool.getRmcacheWriteHandlingMode().equals(firstHandlingMode)) {
                allSameWriteHandlingMode = false;
            }
            if (!allSameUseRmCache && !allSameWriteHandlingMode)
                break;
        }
 
        // On its first firing the listener removes itself from all three widgets, so the overwrite
        // label is shown once, on the first click on any mixed widget. Removing it from a widget
        // it was never added to does nothing.
        ActionListener showOverwriteListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                overwriteLabel.setVisible(true);
                rightEnableRamCacheCheckbox.removeActionListener(this);
                cachedRadioButton.removeActionListener(this);
                passthroughRadioButton.removeActionListener(this);
            }
        };
        // For example, pools A (cache on, CACHED) and B (cache on, PASSTHROUGH) give a checked box
        // and two semi-selected radio buttons.
        if (allSameUseRmCache) {
            rightEnableRamCacheCheckbox.setSelected(firstSpUseRmCache);
        } else  {
            // The box is left unchecked and marked with SEMI_SELECTED instead of being set to one
            // pool's state.
            rightEnableRamCacheCheckbox.putClientProperty("SEMI_SELECTED", true);
            rightEnableRamCacheCheckbox.addActionListener(showOverwriteListener);
        }
        
        if (allSameWriteHandlingMode) {
            // A shared mode that is neither CACHED nor PASSTHROUGH leaves both buttons unselected.
            if (firstHandlingMode == CacheHandlingMode.CACHED) {
                cachedRadioButton.setSelected(true);
            } else if (firstHandlingMode == CacheHandlingMode.PASSTHROUGH) {
                passthroughRadioButton.setSelected(true);
            } 
        } else  {
            Set<JRadioButton> radioButtons = Sets.newHashSet();
            radioButtons.add(passthroughRadioButton);
            radioButtons.add(cachedRadioButton);
            // Both buttons receive the same set as their SEMI_SELECTED value.
            cachedRadioButton.putClientProperty("SEMI_SELECTED", radioButtons);
            passthroughRadioButton.putClientProperty("SEMI_SELECTED", radioButtons);
            cachedRadioButton.addActionListener(showOverwriteListener);
            passthroughRadioButton.addActionListener(showOverwriteListener);
        } 
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        rightEnableRamCacheCheckbox.setEnabled(enabled);
        cachedRadioButton.setEnabled(enabled);
        passthroughRadioButton.setEnabled(enabled);
    }
}
