/*
 * Shows and edits the RAM cache settings of a set of Sds objects through one enable checkbox and
 * one size field in megabytes. addForm must run before initForm, because initForm uses the
 * controls that addForm creates. initForm reads every Sds, marks the checkbox or size field as
 * mixed (client property "SEMI_SELECTED") when the Sds disagree, and passes the enable state to
 * the controller. Checkbox clicks go through the listener from bindRamEnabled to the controller,
 * and the size field stays enabled only while the cache is on or mixed. The panelInited flag
 * separates clicks made by the user from the setup done in initForm.
 */
package com.emc.ecs.ui.commands.editsdsram;

import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.FieldWithWarning;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

public class EditSdsRamPanel extends MultiCommandPanel {

    private EditSdsRamController controller;
    private FieldWithWarning rightRamCacheSizeField;
    private JCheckBox rightRamCacheEnableCheckBox;
    /**
     * Stays false through initForm and until the event queue runs the task posted at its end. The
     * checkbox listener passes it to the controller and clears the mixed marker only once it is
     * true.
     */
    private boolean panelInited = false;

    @Inject
    public EditSdsRamPanel(I18Ner i18n, ECSWindowManager manager,
            EditSdsRamController controller) {
        super(i18n, manager, "edit-sds-ram-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level1);
        setSecondaryConverter(getSdsToPdFunction());
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (EditSdsRamController) controller;
    }

    public boolean isPanelInited() {
        return panelInited;
    }
    
    @Override
    protected void addForm(JPanel panel) {
        JLabel leftRamCacheSizeLabel = new JLabel(getString("ram-cache-size"));
        rightRamCacheSizeField = new FieldWithWarning(i18n, 6, i18n.x("mb"), new DigitDocumentFilter(7), controller.getRamSizeValidator());

        rightRamCacheEnableCheckBox = new JCheckBox(getString("ram-cache-enabled"));

        GuiConfigurator.configCheckbox(i18n, rightRamCacheEnableCheckBox);
        GuiConfigurator.configLabels(i18n, leftRamCacheSizeLabel);

        bindRamEnabled(rightRamCacheEnableCheckBox);

        panel.add(rightRamCacheEnableCheckBox, "gaptop 8, gapbefore 12, span, gapbottom 5, wrap");
        panel.add(leftRamCacheSizeLabel, "gapbefore 12");
        panel.add(rightRamCacheSizeField, "span, wrap");
    }

    private void bindRamEnabled(final JCheckBox rightRamCacheEnableCheckBox) {
        rightRamCacheEnableCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.setRamEnabled(rightRamCacheEnableCheckBox.isSelected(), panelInited);
                // Once the user unticks a mixed checkbox after setup, dropping the marker makes
                // the enable test below evaluate false and makes isRamCacheEnabledAllSame return
                // true.
                if(panelInited && !rightRamCacheEnableCheckBox.isSelected()){
                    // If user changed checkbox to disabled, remove all tristate settings.
                    rightRamCacheEnableCheckBox.putClientProperty("SEMI_SELECTED", false);
                }
                // The size field is editable when the box is ticked or still mixed. For example,
                // unticking a mixed box after setup clears the marker on the lines above, so this
                // disables the field.
                rightRamCacheSizeField.setEnabled(rightRamCacheEnableCheckBox.isSelected() || 
                        Boolean.TRUE.equals(rightRamCacheEnableCheckBox.getClientProperty("SEMI_SELECTED")));
            }
        });
    }

    /**
     * Returns true unless the checkbox still carries the mixed marker set by initForm.
     */
    protected boolean isRamCacheEnabledAllSame(){
        return !Boolean.TRUE.equals(rightRamCacheEnableCheckBox.getClientProperty("SEMI_SELECTED"));
    }
    
    /**
     * Requires a non-empty set, since the first element's values are the reference for the others;
     * an empty set makes iterator().next() throw NoSuchElementException.
     */
    protected void initForm(Set<Sds> sdses) {
        final JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);
        boolean enabledSame = true; 
        boolean sizeSimilar = true;
        Sds firstSds = sdses.iterator().next();
        int rmCacheSize = firstSds.getRmcacheSizeInKb();
        boolean isEnabled = Boolean.TRUE.equals(firstSds.getRmcacheEnabled());
        for (Sds sds : sdses) {
            if(isEnabled != Boolean.TRUE.equals(sds.getRmcacheEnabled())){
                enabledSame = false;
            }
            if(rmCacheSize != sds.getRmcacheSizeInKb()){
                sizeSimilar = false;
            }
            // Stops scanning once both values are known to differ, since neither flag can turn
            // back to true.
            if(!sizeSimilar && !enabledSame){
                break;
            }
        }
        // Ticked only when every Sds has the cache on; a mixed state is left unticked and marked
        // semi-selected on the next line instead.
        rightRamCacheEnableCheckBox.setSelected(enabledSame && isEnabled);
        rightRamCacheEnableCheckBox.putClientProperty("SEMI_SELECTED", !enabledSame);
        if(enabledSame && !isEnabled){
            rightRamCacheSizeField.setEnabled(false);
        }
        // Passes the first Sds's value even when the Sds disagree, with false as the second
        // argument, the same flag the listener sends before setup ends.
        controller.setRamEnabled(isEnabled, false);
        if(sizeSimilar){
            // Sizes are stored in KB and shown in MB by integer division; for example, 1048576 KB
            // shows as 1024.
            rightRamCacheSizeField.setText(String.valueOf(rmCacheSize / 1024));
        }
        else{
            rightRamCacheSizeField.putClientProperty("SEMI_SELECTED", true);
            // One-shot listener: the first edit of a mixed size shows the overwrite notice, and
            // then the listener removes itself.
            rightRamCacheSizeField.getDocument().addDocumentListener(new TextChangeAdapter() {
                @Override
                public void updateText(DocumentEvent e) {
                    overwriteLabel.setVisible(true);
                    rightRamCacheSizeField.getDocument().removeDocumentListener(this);
                }
            });
        }
        if(!enabledSame){
            // Same one-shot pattern for a mixed checkbox: the first click shows the overwrite
            // notice and detaches the listener.
            rightRamCacheEnableCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    overwriteLabel.setVisible(true);
                    rightRamCacheEnableCheckBox.removeActionListener(this);
                }
            });
        }
        // Deferred with invokeLater so that events already queued on the event thread during setup
        // still see panelInited as false.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                panelInited = true;                
            }
        });      
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        rightRamCacheEnableCheckBox.setEnabled(enabled);
        rightRamCacheSizeField.setEnabled(enabled);
    }
}
