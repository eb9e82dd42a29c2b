/*
 * Holds a panel's Swing components keyed by enum constants and applies data bindings to them. The
 * create and register methods fill the key maps and dim groups. Each IBound set overload then
 * hands its kind of binding to its own accumulating runnable, whose run method gets a list of
 * bindings and applies each one by looking up its key in the maps.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.ui.TitleBinding;
import com.emc.ecs.ui.components.dimming.DimGroup;
import com.emc.ecs.ui.components.donut.Donut;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.ui.util.SwingAccumulativeRunnable;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComponentBox<T extends Enum> implements IBound {
    private final Map<T,JLabel> labels;
    private final Map<T,String> tooltips;
    private final Map<T,JButton> buttons;
    private final Map<T,JDialog> dialogs;
    private final Map<T,JPanel> panels;
    private final Map<T,DimGroup> dimGroups;
    /**
     * Records, for each label key, the dim group the label joined in createLabel, so a DimObject
     * binding can find the group without knowing the panel.
     */
    private final Map<T,DimGroup> componentKeyToDimGroupMap;
    private HorizontalAlertsBar<T> alertsBar;
    /**
     * Group for labels created with dimWithPanel false. It is not stored in dimGroups, so no
     * DimPanel binding reaches it.
     */
    private final DimGroup<T> neverDimGroup;
    private final MigLayout layout;
    private Color backgroundColor;
    /**
     * Only the donut runnable reads this, so setDonut has to come before any DonutBinding is
     * applied.
     */
    private Donut donut;

    private final I18Ner i;

    public ComponentBox(Color backgroundColor, I18Ner i, MigLayout layout) {
        this.backgroundColor = backgroundColor;
        this.i = i;
        labels = Maps.newHashMap();
        tooltips = Maps.newHashMap();
        buttons = Maps.newHashMap();
        panels = Maps.newHashMap();
        dialogs = Maps.newHashMap();
        dimGroups = Maps.newHashMap();
        componentKeyToDimGroupMap = Maps.newHashMap();
        this.layout = layout;
        this.neverDimGroup = new DimGroup(i);
    }

    public MigLayout getLayout() {
        return layout;
    }

    public void setDonut(Donut donut) {
        this.donut = donut;
    }

    public HorizontalAlertsBar createAlertsBar() {
        // Only the most recently created bar is kept and returned by getAlertsBar.
        HorizontalAlertsBar all = new HorizontalAlertsBar(i, this);
        alertsBar = all;
        return all;
    }

    public JLabel createLabel(String text, Icon icon, boolean dimWithPanel, T key, T panelKey) {
        return createLabel(text, icon, dimWithPanel, key, panelKey, null, null);
    }

    public JLabel createLabel(String text, Icon icon, boolean dimWithPanel, T key, T panelKey, Color color) {
        return createLabel(text, icon, dimWithPanel, key, panelKey, color, null);
    }

    public JLabel createLabel(String text, Icon icon, boolean dimWithPanel, T key, T panelKey, Color color, Font font) {
        JLabel label = new JLabel(text, icon, JLabel.LEFT);
        if(color != null){
            label.setForeground(color);
        }
        if(font!=null){
            label.setFont(font);
        }

        // The enum constant's name becomes the component name, as it does for registered panels
        // and dialogs.
        label.setName(key.name());
        labels.put(key, label);
        // With dimWithPanel, the group has to exist already from createDimGroup(panelKey).
        // Otherwise the lookup returns null and the add call below throws.
        DimGroup<T> dimGroup = dimWithPanel ? dimGroups.get(panelKey) : neverDimGroup;
        dimGroup.add(dimGroup.createDimmable(label, key));
        // The group chosen here, whether the panel's group or neverDimGroup, is what a DimObject
        // binding for this key will act on.
        componentKeyToDimGroupMap.put(key, dimGroup);
        return label;
    }

    public JLabel getLabel(T key) {
        return labels.get(key);
    }

    public HorizontalAlertsBar<T> getAlertsBar() {
        return alertsBar;
    }

    public JButton getButton(T key) {
        return buttons.get(key);
    }

    public void registerPanel(T panelKey, JPanel componentPanel) {
        componentPanel.setName(panelKey.name());
        panels.put(panelKey, componentPanel);
    }

    public void registerDialog(T panelKey, JDialog dialog) {
        dialog.setName(panelKey.name());
        dialogs.put(panelKey, dialog);
    }

    public void registerButton(T panelKey, T buttonKey, JButton button) {
        // Only buttonKey is stored; panelKey is not used.
        buttons.put(buttonKey, button);
    }

    public DimGroup<T> createDimGroup(T key) {
        DimGroup dimGroup = new DimGroup(i);
        // A second call with the same key replaces the stored group, but labels already added stay
        // in the old one.
        dimGroups.put(key, dimGroup);
        return dimGroup;
    }

    public DimGroup<T> getDimGroup(T key) {
        return dimGroups.get(key);
    }

    private final SwingAccumulativeRunnable<TextBinding> labeler = new SwingAccumulativeRunnable<TextBinding>() {
        @Override
        protected void run(List<TextBinding> textBindings) {
            TextBinding currentTextBinding = null;
            // One try covers the whole batch. The first key with no label throws when used, the
            // rest of the batch is skipped, and that key is printed.
            try {
                for (TextBinding textBinding : textBindings) {
                    currentTextBinding = textBinding;
                    labels.get(textBinding.key).setText(textBinding.text);
                }
            }
            catch (Exception e) {
                System.err.println("Labeler couldn't find label: " + currentTextBinding.key);
            }
        }
    };

    private final SwingAccumulativeRunnable<NotApplicableBinding> notApplicabler = new SwingAccumulativeRunnable<NotApplicableBinding>() {

        @Override
        protected void run(List<NotApplicableBinding> naBindings) {
            NotApplicableBinding currentNABinding = null;

            for (NotApplicableBinding naBinding : naBindings) {
                JLabel label = labels.get(naBinding.key);
                if (label != null) {
                    // When a key becomes applicable again, the text is cleared only if it still
                    // shows the naString text, so a value set in the meantime is kept.
                    if(naBinding.isNotApplicable) {
                        label.setText(naBinding.naString);
                    } else {
                        if(naBinding.naString.equals(label.getText())) {
                            label.setText("");
                        }
                    }
                }
            }
        }
    };

    private final SwingAccumulativeRunnable<IconBinding> iconer = new SwingAccumulativeRunnable<IconBinding>() {
        @Override
        protected void run(List<IconBinding> iconBindings) {
            for (IconBinding iconBinding : iconBindings) {
                labels.get(iconBinding.key).setIcon(iconBinding.icon);
            }
        }
    };

    private final SwingAccumulativeRunnable<DonutBinding> donuter = new SwingAccumulativeRunnable<DonutBinding>() {
        @Override
        protected void run(List<DonutBinding> donutBindings) {
            for (DonutBinding donutBinding : donutBindings) {
                // Every binding in the batch is passed, in order, to the single donut set by
                // setDonut.
                donut.set(donutBinding.totalValue, donutBinding.goodValue, donutBinding.degradedValue, donutBinding.unavailableValue, donutBinding.spareValue, donutBinding.unreachable, donutBinding.decreased, donutBinding.snapshot);
            }

        }

    };

    private final SwingAccumulativeRunnable<VisibleBinding> visibler = new SwingAccumulativeRunnable<VisibleBinding>() {
        @Override
        protected void run(List<VisibleBinding> visibleBindings) {
            for (final VisibleBinding visibleBinding : visibleBindings) {
                if (visibleBinding.invisibilityType.equals(VisibleBinding.InvisibilityType.MatchForegroundToBackground)) {
                    // Here visible sets the text color to the box's backgroundColor, and not
                    // visible sets it to the label's own background color.
                    labels.get(visibleBinding.key).setForeground(visibleBinding.visible ? backgroundColor : labels.get(visibleBinding.key).getBackground());
                } else if (visibleBinding.invisibilityType.equals(VisibleBinding.InvisibilityType.SetInvisible)) {
                    // SetInvisible acts on every label, button and dialog registered under the
                    // key. The "visible" client property is kept in step only for labels and
                    // buttons.
                    if (labels.get(visibleBinding.key) != null) {
                        labels.get(visibleBinding.key).setVisible(visibleBinding.visible);
                        labels.get(visibleBinding.key).putClientProperty("visible", visibleBinding.visible);
                    }
                    if (buttons.get(visibleBinding.key) != null) {
                        buttons.get(visibleBinding.key).setVisible(visibleBinding.visible);
                        buttons.get(visibleBinding.key).putClientProperty("visible", visibleBinding.visible);
                    }
                    if (dialogs.get(visibleBinding.key) != null) {
                        dialogs.get(visibleBinding.key).setVisible(visibleBinding.visible);
                    }
                } else if (visibleBinding.invisibilityType.equals(VisibleBinding.InvisibilityType.SetPanelInvisible)) {
                    // SetPanelInvisible looks only at panels registered through registerPanel.
                    if (panels.get(visibleBinding.key) != null) {
                        panels.get(visibleBinding.key).setVisible(visibleBinding.visible);
                        panels.get(visibleBinding.key).putClientProperty("visible", visibleBinding.visible);
                    }
                } else if (visibleBinding.invisibilityType.equals(VisibleBinding.InvisibilityType.DimPanel)) {
                    // DimPanel dims the whole group made by createDimGroup for the key when
                    // visible is false, and undims it when visible is true.
                    DimGroup dimGroup = dimGroups.get(visibleBinding.key);
                    dimGroup.dim(!visibleBinding.visible);
                } else if (visibleBinding.invisibilityType.equals(VisibleBinding.InvisibilityType.DimObject)) {
                    // DimObject marks only this key's dimmable as always dimmed, in the group
                    // recorded for it by createLabel.
                    componentKeyToDimGroupMap.get(visibleBinding.key).setSpecificDimmableIsAlwaysDimmed(visibleBinding.key, !visibleBinding.visible);
                }
            }
        }
    };

    private final SwingAccumulativeRunnable<TooltipBinding> tooltipper = new SwingAccumulativeRunnable<TooltipBinding>() {
        @Override
        protected void run(List<TooltipBinding> tooltipBindings) {
            for (TooltipBinding tooltipBinding : tooltipBindings) {
                // A key may name a label, a button or both, and each one found gets the same
                // tooltip text.
                if (labels.get(tooltipBinding.key) != null) { // label tooltips
                    labels.get(tooltipBinding.key).setToolTipText(tooltipBinding.text);
                }
                if (buttons.get(tooltipBinding.key) != null) { // button tooltips
                    buttons.get(tooltipBinding.key).setToolTipText(tooltipBinding.text);
                }
            }
        }
    };

    @Override
    public void set(TextBinding... textBindings) {
        // Each set overload only passes its bindings to the matching runnable; the components
        // change inside that runnable's run method.
        labeler.add(textBindings);
    }

    @Override
    public void set(IconBinding... iconBindings) {
        iconer.add(iconBindings);
    }

    @Override
    public void set(NotApplicableBinding... naBindings) {
        notApplicabler.add(naBindings);
    }

    @Override
    public void set(TooltipBinding... tooltipBindings) {
        tooltipper.add(tooltipBindings);
    }

    @Override
    public void set(TitleBinding titleBinding) {

    }

    @Override
    public void set(DonutBinding... donutBindings) {
        donuter.add(donutBindings);
    }

    @Override
    public void set(VisibleBinding... visibleBindings) {
        visibler.add(visibleBindings);
    }
}
