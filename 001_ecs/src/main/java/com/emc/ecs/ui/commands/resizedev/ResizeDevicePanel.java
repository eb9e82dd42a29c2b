/*
 * Builds the resize form: a capacity field with an MB or GB unit selector, a warning icon, and the
 * maximum capacity shown in the same unit. initForm fills the field and the maximum from the KB
 * values the controller computed, keeping them in MB; each edit of the field is converted to MB
 * and passed to ResizeDeviceController.setCapacityInMB, which calls back the two warning toggles.
 * Switching the unit rewrites the displayed numbers from the stored MB values while a client
 * property pauses the field's listener, so reformatting does not feed a converted value back to
 * the controller. initForm uses components that addForm creates, so addForm must run first.
 */
package com.emc.ecs.ui.commands.resizedev;

import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.Util;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.components.ECSComboBox;
import com.emc.ecs.ui.components.StateIcon;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

/** Graphical panel used for the resize device dialog */
public class ResizeDevicePanel extends MultiCommandPanel<Device>
{
    private ResizeDeviceController controller;
    /**
     * Divisor from KB to MB, kept as a float so initForm keeps the fraction of the maximum.
     */
    private final float KB_IN_MB = 1024f;
    /**
     * Client property key on the capacity field; while it is true the field's document listener
     * ignores edits.
     */
    private static final String PAUSE_BINDING = "PAUSE_BINDING";

    private StateIcon capacityStateIcon;

    private JLabel rightCapacityMaxLabel;
    private JTextField rightLimitCapacityField;
    private ECSComboBox<ScaleSize> scaleComboBox;
    private JLabel scaleLabel;
    /**
     * Current capacity in MB: set by initForm and recomputed on every unpaused edit; the unit
     * switch only divides it for display and never changes it.
     */
    private long capacityLimitMb;
    /**
     * Maximum capacity in MB, kept as a float so the label can show decimals.
     */
    private float capacityMaxMb;
    private JLabel leftCapacityMaxLabel;

    /**
     * Constructs the panel.
     * Requires I18Ner for localized strings and a window manager.
     * These are passed directly to the superclass.
     *
     * @param i18n
     * @param manager
     */
    @Inject
    public ResizeDevicePanel(I18Ner i18n, ECSWindowManager manager, final ResizeDeviceController controller)
    {
        super(i18n, manager, "resize-dev-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);

        setSecondaryConverter(getDeviceToSdsFunction());
    }

    @Override
    protected void setSpecificController(CommandController controller)
    {
        this.controller = (ResizeDeviceController) controller;

    }

    @Override
    protected void addForm(JPanel panel)
    {
        leftCapacityMaxLabel = new JLabel(getString("max-capacity"));
        JLabel leftLimitCapacityLabel = new JLabel(getString("capacity-limit"));

        this.scaleComboBox = createScaleComboBox();
        this.scaleLabel = new JLabel(scaleComboBox.getSelectedItemGeneric().name());

        rightLimitCapacityField = new JTextField();
        rightCapacityMaxLabel = new JLabel();
        capacityStateIcon = new StateIcon(i18n, false);

        GuiConfigurator.configTextFields(i18n, 10, rightLimitCapacityField);
        GuiConfigurator.configLabels(i18n, leftCapacityMaxLabel, leftLimitCapacityLabel, rightCapacityMaxLabel, scaleLabel);

        bindCapacityField(rightLimitCapacityField);
        ((AbstractDocument) rightLimitCapacityField.getDocument()).setDocumentFilter(new DigitDocumentFilter(100));

        panel.add(leftLimitCapacityLabel, "gaptop 12, gapbefore 12, gapbottom 5");
        panel.add(rightLimitCapacityField);
        panel.add(scaleComboBox);
        panel.add(capacityStateIcon, "wrap, gaptop 2");
        panel.add(leftCapacityMaxLabel, "gapbefore 12, gapbottom 5");
        panel.add(rightCapacityMaxLabel);
        panel.add(scaleLabel, "wrap");
    }

    private ECSComboBox<ScaleSize> createScaleComboBox()
    {
        final ECSComboBox<ScaleSize> comboBox = new ECSComboBox<>(i18n);

        comboBox.addItemGeneric(ScaleSize.MB);
        comboBox.addItemGeneric(ScaleSize.GB);

        comboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ScaleSize scale = comboBox.getSelectedItemGeneric();

                // Pauses the document listener so the setText below does not recompute
                // capacityLimitMb from the reformatted text.
                rightLimitCapacityField.putClientProperty(PAUSE_BINDING, true);

                scaleLabel.setText(scale.name());
                // The maximum is shown with plain float formatting here, e.g. 92160.0 MB becomes
                // 90.0 GB, while initForm uses three decimals.
                rightCapacityMaxLabel.setText(String.valueOf(capacityMaxMb / scale.factor));
                if (rightLimitCapacityField.getText() != null && !rightLimitCapacityField.getText().isEmpty())
                {
                    // An empty field stays empty. capacityLimitMb is a long divided by an int, so
                    // GB shows whole numbers only: 92672 MB is shown as 90.
                    rightLimitCapacityField.setText(String.valueOf(capacityLimitMb / scale.factor));
                }

                rightLimitCapacityField.putClientProperty(PAUSE_BINDING, false);
            }
        });

        return comboBox;
    }

    enum ScaleSize
    {
        /**
         * factor is how many MB one unit holds; typed values are multiplied by it and stored MB
         * values divided by it.
         */
        GB(1024),
        MB(1);

        private final int factor;

        ScaleSize(int factor)
        {
            this.factor = factor;
        }
    }

    /**
     * Binds the capacity field so that each edit (unless binding is paused)
     * passes the entered capacity, converted to MB, to the controller.
     *
     * @param capacityField the field to bind
     */
    private void bindCapacityField(final JTextField capacityField)
    {
        capacityField.getDocument().addDocumentListener(new TextChangeAdapter()
        {
            @Override
            public void updateText(DocumentEvent e)
            {
                // Skips edits made while the unit switch is rewriting the text, and empty text,
                // such as the moment between the remove and insert events of setText.
                if (!Boolean.TRUE.equals(capacityField.getClientProperty(PAUSE_BINDING)) &&
                        (capacityField.getText() != null && !capacityField.getText().isEmpty()))
                {
                    // Multiplies by the unit factor and truncates toward zero, e.g. 1.5 in GB
                    // gives 1536 MB, while 0.5 in MB gives 0.
                    capacityLimitMb = (long) (Float.valueOf(capacityField.getText()) * scaleComboBox.getSelectedItemGeneric().factor);
                    controller.setCapacityInMB(capacityLimitMb);
                }
            }
        });
    }

    /**
     * Initializes the form with capacity values and makes overwrite label (right of capacity field)
     * visible for later update using document updates
     */
    protected void initForm(long limitInKB, long maxInKB)
    {
        JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);

        // The -1 marker passes through unchanged so the checks below can still find it; otherwise,
        // e.g., 94,371,840 KB becomes 92160.0 MB.
        capacityMaxMb = maxInKB != ResizeDeviceController.INVALID_VALUE ? maxInKB / KB_IN_MB : maxInKB;
        capacityLimitMb = limitInKB != ResizeDeviceController.INVALID_VALUE ? (long) Math.floor(limitInKB / KB_IN_MB) : limitInKB;

        // The field is filled only when all devices share one limit.
        if (!Util.equals((long) capacityLimitMb, ResizeDeviceController.INVALID_VALUE))
        {
            rightLimitCapacityField.setText(String.valueOf(capacityLimitMb / scaleComboBox.getSelectedItemGeneric().factor));
        } else
        {
            // With no shared limit the field stays empty, the small capacity warning shows from
            // the start, and the listener below reveals the overwrite label on the first edit and
            // then removes itself.
            toggleSmallCapacityWarning(true);
            rightLimitCapacityField.putClientProperty("SEMI_SELECTED", true);
            rightLimitCapacityField.getDocument().addDocumentListener(new TextChangeAdapter()
            {
                @Override
                public void updateText(DocumentEvent e)
                {
                    overwriteLabel.setVisible(true);
                    rightLimitCapacityField.getDocument().removeDocumentListener(this);
                }
            });
        }

        // When the devices have different maxima, the whole maximum row is hidden.
        if (!Util.equals((long) capacityMaxMb, ResizeDeviceController.INVALID_VALUE))
        {
            // Shows three decimals in the selected unit, e.g. 92160.000 when MB is selected.
            rightCapacityMaxLabel.setText(String.format("%.3f", capacityMaxMb / scaleComboBox.getSelectedItemGeneric().factor));
        } else
        {
            rightCapacityMaxLabel.setVisible(false);
            scaleLabel.setVisible(false);
            leftCapacityMaxLabel.setVisible(false);
        }
    }

    /**
     * Toggles the look of the form according to the the capacity warnings
     */
    public void toggleMaxCapacityWarning(boolean warn)
    {
        capacityStateIcon.toggleWarning(WarningUtil.WarningCause.SizeLargerThanMaxSize, warn);
    }

    public void toggleSmallCapacityWarning(boolean warn)
    {
        capacityStateIcon.toggleWarning(WarningUtil.WarningCause.SizeLessThanMinimum, warn);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only the capacity field is switched; the unit selector is not changed by this method.
        rightLimitCapacityField.setEnabled(enabled);
    }
}
