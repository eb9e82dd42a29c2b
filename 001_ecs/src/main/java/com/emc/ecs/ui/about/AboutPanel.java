package com.emc.ecs.ui.about;

import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class AboutPanel extends DialogPanel implements ECSPanel{
    /**
     * Fields by id; the update and lookup methods assume the id was registered by createLabel,
     * since an unknown id yields null from the map.
     */
    private final HashMap<String, JTextField> fields = new HashMap<String, JTextField>();
    /**
     * Fixed dialog size passed to the DialogPanel base.
     */
    public static final Dimension dimension = new Dimension(370, 350);

    @Inject
    public AboutPanel(I18Ner i18n, AboutController controller) {
        super(i18n, i18n.x("about-title"), dimension.width, dimension.height);
        JPanel mainPanel = new JPanel(new MigLayout("insets 0", "[]", "[][]30![]"));
        mainPanel.add(createLogo(), "wrap, w " + getMaxInnerWidth() + "!");
        mainPanel.setBackground(i18n.getColor("dialog-background"));
        JPanel licensePanel = new JPanel(new MigLayout("insets 0", "[]", "[][][][][][]"));
        licensePanel.setBackground(i18n.getColor("dialog-background"));
        createLabel("version", licensePanel);
        createLabel("client-version", licensePanel);
        createLabel("install-id", licensePanel);
        createLabel("sw-id", licensePanel);
        createLabel("max-capacity", licensePanel);
        createLabel("days-installed", licensePanel);
        createLabel("time-left", licensePanel);
        createLabel("enterprise-features", licensePanel);
        createLabel("non-production", licensePanel);
        //make sure messages for non production licence stands out
        fields.get("non-production").setForeground(i18n.getColor("about-non-production-color"));
        fields.get("non-production").setFont(i18n.getFont("ecs-bold-font"));
        
        mainPanel.add(licensePanel, "wrap, gapleft 22!");

        JLabel copyright = new JLabel(i18n.x("main-copyright"));
        copyright.setForeground(i18n.getColor("about-fg"));
        copyright.setOpaque(false);
        copyright.setHorizontalAlignment(SwingConstants.CENTER);
        mainPanel.add(copyright, "wrap, c, w " + getMaxInnerWidth() + "!");

        add(mainPanel);
        // Must stay last, because the controller immediately updates the fields registered above.
        controller.setPanel(this);
    }

    /**
     * A borderless, non-editable, transparent JTextField looks like a label but its text can still
     * be selected; the template is first filled with an empty value.
     */
    private void createLabel(String id, JPanel licensePanel) {
        JTextField label = new JTextField(i18n.x("about-" + id, ""));
        label.setForeground(i18n.getColor("about-fg"));
        label.setEditable(false);
        label.setBorder(null);
        label.setOpaque(false);
        fields.put(id, label);
        licensePanel.add(label, "wrap");
    }

    public void updateLabel(String id, String value) {
        fields.get(id).setText(i18n.x("about-" + id, value));
    }

    /**
     * When withoutPrefix is true the value is shown as is; otherwise problem selects the "-error"
     * variant of the template. In both cases the foreground switches to the error color whenever
     * problem is true.
     */
    public void updateLabel(String id, String value, boolean problem, boolean withoutPrefix) {
        if (withoutPrefix) {
            fields.get(id).setText(value);
        } else {
            fields.get(id).setText(i18n.x("about-" + id + (problem ? "-error" : ""), value));
        }
        fields.get(id).setForeground(i18n.getColor(problem ? "about-fg-error" : "about-fg"));
    }

    /**
     * Uses the dedicated "-unlimited" template, with no value to substitute.
     */
    public void updateLabelUnlimited(String id) {
        fields.get(id).setText(i18n.x("about-" + id + "-unlimited"));
    }

    private JComponent createLogo() {
        final ImageIcon icon = i18n.getIcon("logo-icon-new");
        final JLabel label = new JLabel(icon);
        label.setOpaque(false);
        return label;
    }
    
    /**
     * Nothing to release on exit or shutdown.
     */
    @Override
    public void exit() {}

    @Override
    public void shutdown() {}
    
    public JTextField getField(String s) {
        return fields.get(s);
    }
}
