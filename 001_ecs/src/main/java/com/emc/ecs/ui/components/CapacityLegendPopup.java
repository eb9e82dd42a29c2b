/*
 * Builds a legend panel of capacity categories, one per row, each a localized title with its icon.
 * The seven status rows are always present, and with withSnapshot a separator, a volumes row and a
 * snapshots row follow. createLegendButton builds a separate icon button for the given action and
 * registers it in a ComponentBox under the CapacityLegendButton key, so bindings can reach it.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class CapacityLegendPopup extends JPanel {
    private I18Ner i;

    public CapacityLegendPopup(I18Ner i, boolean withSnapshot) {
        super(new MigLayout("insets 13"));
        this.i = i;
        setBackground(i.getColor("ecs-panel-bg-color"));
        setBorder(new RoundedBorder(i.getColor("dashboard-legend-border-color"), 3, 5, 0));
        setOpaque(true);

        add(new JLabel(i.x("capacity-good-title"), i.getIcon("capacity-good-icon"), JLabel.LEADING), "wrap");
        add(new JLabel(i.x("capacity-degraded-title"), i.getIcon("capacity-degraded-icon"), JLabel.LEADING), "wrap");
        add(new JLabel(i.x("capacity-unavailable-title"), i.getIcon("capacity-unavailable-icon"), JLabel.LEADING), "wrap");
        add(new JLabel(i.x("capacity-unused-title"), i.getIcon("capacity-unused-icon"), JLabel.LEADING), "wrap");
        add(new JLabel(i.x("capacity-spare-title"), i.getIcon("capacity-spare-icon"), JLabel.LEADING), "wrap");
        add(new JLabel(i.x("capacity-decreased-title"), i.getIcon("capacity-decreased-icon"), JLabel.LEADING), "wrap");
        add(new JLabel(i.x("capacity-unreachable-title"), i.getIcon("capacity-unreachable-icon"), JLabel.LEADING), "wrap");

        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setBackground(i.getColor("legend-separator-color"));

        // The separator is added only in this case, so without snapshots it is created but never
        // placed in the panel.
        if (withSnapshot) {
            add(separator, "growx, wrap, h 1");
            add(new JLabel(i.x("volumesCapacity"), i.getIcon("capacity-volumes-icon"), JLabel.LEADING), "wrap");
            add(new JLabel(i.x("capacity-snapshots"), i.getIcon("capacity-snapshots-icon"), JLabel.LEADING), "wrap");
        }

        // Runs after all children are added, so the shared foreground and font reach every row,
        // the separator included. Each child is cast to JComponent.
        for(int in = 0; in < getComponentCount(); in++){
            JComponent component = (JComponent) getComponent(in);
            component.setForeground(i.getColor("beigel-color-foreground"));
            component.setFont(i.getFont("dashboard-body-3rd-font"));
        }
    }

    public JButton createLegendButton(ToggleAction action, ComponentBox componentBox) {
        JButton legendButton = new JButton();
        GuiConfigurator.configIconButton(i, legendButton, action);
        // Registering under CapacityLegendButton lets visibility and tooltip bindings sent to the
        // box find this button by its key.
        componentBox.registerButton(MiniDashboardPanel.DashboardPanelProperty.Capacity, MiniDashboardPanel.DashboardPanelProperty.CapacityLegendButton, legendButton);
        return legendButton;
    }
}
