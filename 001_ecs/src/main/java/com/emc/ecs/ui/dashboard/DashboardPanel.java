/*
 * Builds the main dashboard screen: a MigLayout grid of eleven section panels, a capacity donut
 * with a legend popup, a workload table and a navigation overlay, all assembled by the inner
 * SectionBuilder and TableBuilder. Each label and panel is registered in a shared ComponentBox
 * under a DashboardPanelProperty key, and the binding setters pass the controller's values through
 * that box. A resize asks the controller for its size class before and after handing it the new
 * pixel size. When that class changes, an event on the private internalBus makes listeners reset
 * fonts, icons and the donut, and layoutComponents reapplies size-specific constraints read from
 * i18n keys.
 */
package com.emc.ecs.ui.dashboard;

import static com.emc.ecs.ui.dashboard.MiniDashboardPanel.DashboardPanelProperty.*;

import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.TitleBinding;
import com.emc.ecs.ui.components.CapacityLegendPopup;
import com.emc.ecs.ui.components.ComponentBox;
import com.emc.ecs.ui.components.PanelMouseListener;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.ToggleIconButton;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.components.donut.DetailedDonut;
import com.emc.ecs.ui.dashboard.DashboardController.DialogSize;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel.DashboardPanelProperty;
import com.emc.ecs.ui.frames.ECSMainPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.navigation.NavigationPanel;
import com.emc.ecs.ui.util.TextResetListener;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swing view for the dashboard; the controller is injected, keeps a reference to this panel, and
 * supplies the toggle actions, titles and size class.
 */
public class DashboardPanel extends JPanel implements IBound, ECSMainPanel {
    private static final Logger log = LoggerFactory.getLogger(DashboardPanel.class);
    private final I18Ner i18n;
    /**
     * Registry of every label, button, panel, dim group and the donut, keyed by
     * DashboardPanelProperty; the binding setters at the end of the class write into it.
     */
    private final ComponentBox<MiniDashboardPanel.DashboardPanelProperty> componentBox;
    private final DashboardController controller;
    private final ToggleAction switchAction;
    private final ToggleAction secondSwitchAction;
    private final ToggleAction dimAction;
    /**
     * Private event channel whose only property in this class is the DialogSize key; resize fires
     * it from the old size to the new one.
     */
    private final PropertyChangeSupport internalBus;
    private final JComponent navigationPopup;
    private JButton capacityLegendButton;
    private CapacityLegendPopup capacityLegend;
    /**
     * Maps a Panels name string to the container built for that section, so listeners can find a
     * section later, as the capacity resize listener does.
     */
    private final HashMap<String, JPanel> panelsToSizes;
    /**
     * Maps a font key prefix to the labels that use it; on a size change each label gets the font
     * named prefix plus "-" plus the new size. LinkedHashSet keeps insertion order and stores each
     * label only once.
     */
    private final HashMap<String, Set<JLabel>> labelsToSetSize;
    private DetailedDonut donut;
    private ECSWindowManager.ITitleCustomizer titleCustomizer;
    private JPanel capacity;
    private JPanel workload;
    private JPanel rebalance;
    private JPanel rebuild;
    private JPanel clients;
    private JPanel volumes;
    private JPanel domains;
    private JPanel pools;
    private JPanel devices;
    private JPanel servers;
    private JPanel mgmt;
    /**
     * These match the two slots getDialogSizes fills: slot 0 holds the size class before the
     * current pixel size is pushed to the controller, slot 1 holds it after.
     */
    public static final int ORIGINAL = 0;
    public static final int CURRENT = 1;

    @Inject
    public DashboardPanel(I18Ner i18n, DashboardController controller) {
        // These starting constraints give three centred columns and three rows; layoutComponents
        // later replaces the layout constraints with a fixed height for the current size.
        super(new MigLayout("insets 0", "push[]0[]0[fill]push", "10![]0[]0[fill]0!"));
        this.i18n = i18n;
        // This must be created before initLabelsToSetSize runs on the next lines, because that
        // method registers a listener on it.
        internalBus = new PropertyChangeSupport(this);
        // The box is handed this panel's own MigLayout, so the layout must already be set, which
        // the super call does.
        componentBox = new ComponentBox<MiniDashboardPanel.DashboardPanelProperty>(i18n.getColor("ecs-fg-color"), i18n, (MigLayout) getLayout());
        this.controller = controller;
        labelsToSetSize = initLabelsToSetSize();
        panelsToSizes = new HashMap<String, JPanel>();
        switchAction = controller.getAvgSwitchAction();
        secondSwitchAction = controller.getIopsSwitchAction();
        dimAction = controller.getDimAction();
        // The popup is built before createPanels because layoutComponents adds it to this panel.
        navigationPopup = createNavigationPopup();
        // Every resize goes through resize(), which does work only when the size class actually
        // changes.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                resize();
            }
        });
        createPanels();
        // The panel is handed to the controller only after all sections and their registered
        // labels exist.
        controller.setPanel(this);
        setBackground(i18n.getColor("ecs-bg-color"));
    }

    /**
     * Reads the gap between sections for the current size class from the i18n key "dashboard-gap-"
     * plus the size; Integer.valueOf throws NumberFormatException if the text is not a plain
     * integer.
     */
    private int getGap() {
        return Integer.valueOf(i18n.x("dashboard-gap-" + calcRequiredSize()));
    }

    /**
     * Section identifiers; their name() strings are the keys of panelsToSizes and, lower-cased,
     * part of the width and height i18n keys.
     */
    enum Panels {
        CAPACITY, WORKLOAD, REBALANCE, REBUILD, CLIENTS, VOLUMES, DOMAINS, POOLS, DEVICES, SERVERS,
        MGMT;
    }

    /**
     * Creates one empty set per font key prefix and registers the size listener that refreshes
     * their fonts. The listener reads the labelsToSetSize field rather than the local map, which
     * works because it only runs after the constructor has assigned that field.
     */
    private HashMap<String, Set<JLabel>> initLabelsToSetSize() {
        HashMap<String, Set<JLabel>> map = new HashMap<String, Set<JLabel>>();
        map.put("dashboard-title-font", new LinkedHashSet<JLabel>());
        map.put("dashboard-legend-font", new LinkedHashSet<JLabel>());
        map.put("dashboard-body-font", new LinkedHashSet<JLabel>());
        map.put("dashboard-body-2nd-font", new LinkedHashSet<JLabel>());
        map.put("dashboard-body-3rd-font", new LinkedHashSet<JLabel>());
        map.put("dashboard-label-font", new LinkedHashSet<JLabel>());

        internalBus.addPropertyChangeListener(DashboardController.DialogSize.asKey(), new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                DashboardController.DialogSize size = (DashboardController.DialogSize) evt.getNewValue();
                for (String labelType : labelsToSetSize.keySet()) {
                    // For example, the prefix "dashboard-body-font" and a new size value X produce
                    // the font key "dashboard-body-font-X".
                    Font font = i18n.getFont(String.format("%s-%s", labelType, size));
                    for (JLabel label : labelsToSetSize.get(labelType)) {
                        label.setFont(font);
                    }
                }
            }
        });

        return map;
    }

    /**
     * Builds the sections in a fixed order, capacity first, then adds them all to the grid; each
     * create method also stores its container in panelsToSizes.
     */
    private void createPanels() {
        capacity = isExists(Panels.CAPACITY) ? getPanel(Panels.CAPACITY) : createCapacity();
        workload = isExists(Panels.WORKLOAD) ? getPanel(Panels.WORKLOAD) : createWorkload();
        rebalance = isExists(Panels.REBALANCE) ? getPanel(Panels.REBALANCE) : createRebalance();
        rebuild = isExists(Panels.REBUILD) ? getPanel(Panels.REBUILD) : createRebuild();
        clients = isExists(Panels.CLIENTS) ? getPanel(Panels.CLIENTS) : createClients();
        volumes = isExists(Panels.VOLUMES) ? getPanel(Panels.VOLUMES) : createVolumes();
        domains = isExists(Panels.DOMAINS) ? getPanel(Panels.DOMAINS) : createDomains();
        pools = isExists(Panels.POOLS) ? getPanel(Panels.POOLS) : createPools();
        devices = isExists(Panels.DEVICES) ? getPanel(Panels.DEVICES) : createDevices();
        servers = isExists(Panels.SERVERS) ? getPanel(Panels.SERVERS) : createServers();
        mgmt = isExists(Panels.MGMT) ? getPanel(Panels.MGMT) : createMgmt();

        layoutComponents();
    }

    private boolean isExists(Panels panel) {
        return panelsToSizes.containsKey(panel);
    }

    /**
     * Looks up by the enum's string form, the same key the create methods store under.
     */
    private JPanel getPanel(Panels panel) {
        return panelsToSizes.get(panel.toString());
    }

    /**
     * Places every section with constraints that depend on the current size class. It is called
     * once at construction and again whenever resize sees the size class change.
     */
    private void layoutComponents() {
        String mainPanelHeight = getMainPanelHeight();
        ((MigLayout) getLayout()).setLayoutConstraints("insets 0, h " + mainPanelHeight + "!");
        //top section (capacity, workload, rebalance, rebuild)
        int gap = getGap();
        // Capacity and workload each span one column and two rows, so rebalance and rebuild stack
        // in the third column beside them; the id capContainer anchors the legend popup and the
        // navigation overlay.
        removeAndAdd(capacity, String.format("gapafter %d!, gapbottom %d!, w %s, grow, shrink, span 1 2, id capContainer", gap, gap, getPanelWidth(Panels.CAPACITY)));
        removeAndAdd(workload, String.format("gapafter %d!, gapbottom %d!, w %s, grow, shrink, span 1 2", gap, gap, getPanelWidth(Panels.WORKLOAD)));
        // The wrap after rebalance ends the first row, so rebuild lands in the third column of the
        // second row, beside the spanned cells.
        removeAndAdd(rebalance, String.format("wrap, gapbottom %d!, w %s, h %s", gap, getPanelWidth(Panels.REBALANCE), getPanelHeight(Panels.REBALANCE)));
        removeAndAdd(rebuild, String.format("wrap, gapbottom %d!, w %s, h %s", gap, getPanelWidth(Panels.REBUILD), getPanelHeight(Panels.REBUILD)));

        //bottom row (clients, volumes, domains, pools, devices, servers, mgmt)
        removeAndAdd(clients, String.format("gapafter %d!, w %s, h %s, span, split 7, hidemode 2, id clientContainer", gap, getPanelWidth(Panels.CLIENTS), getPanelHeight(Panels.MGMT)));
        removeAndAdd(volumes, String.format("gapafter %d!, w %s, h %s, hidemode 2", gap, getPanelWidth(Panels.VOLUMES), getPanelHeight(Panels.MGMT)));
        removeAndAdd(domains, String.format("gapafter %d!, w %s, h %s, hidemode 2", gap, getPanelWidth(Panels.DOMAINS), getPanelHeight(Panels.MGMT)));
        removeAndAdd(pools, String.format("gapafter %d!, w %s, h %s, hidemode 2", gap, getPanelWidth(Panels.POOLS), getPanelHeight(Panels.MGMT)));
        removeAndAdd(devices, String.format("gapafter %d!, w %s, h %s, hidemode 2", gap, getPanelWidth(Panels.DEVICES), getPanelHeight(Panels.MGMT)));
        removeAndAdd(servers, String.format("gapafter %d!, w %s, h %s, hidemode 2", gap, getPanelWidth(Panels.SERVERS), getPanelHeight(Panels.MGMT)));
        // Mgmt is last in the split and grows horizontally to absorb the remaining width.
        removeAndAdd(mgmt, String.format("growx, hidemode 2, h %s", getPanelHeight(Panels.MGMT)));
        // Absolute position from the capacity container's top-left corner to the clients
        // container's bottom-right corner, so the overlay covers the section grid; index 0 puts it
        // in front of the sections.
        add(navigationPopup, String.format("pos capContainer.x capContainer.y clientContainer.x2 clientContainer.y2"), 0);
    }

    private String getMainPanelHeight() {
        return i18n.x(String.format("ecs-main-panel-height-%s", calcRequiredSize()));
    }

    /**
     * Removing first lets a panel that is already a child be added again with new constraints; on
     * the first call the remove does nothing because the panel has no parent yet.
     */
    private void removeAndAdd(JPanel panel, String constraints) {
        remove(panel);
        add(panel, constraints);
    }

    private String getPanelWidth(Panels panelName) {
        // Builds keys such as "dashboard-capacity-panel-width-" plus the size from the lower-cased
        // section name.
        return i18n.x("dashboard-" + panelName.toString().toLowerCase() + "-panel-width-" + calcRequiredSize());
    }

    private String getPanelHeight(Panels panelName) {
        return i18n.x("dashboard-" + panelName.toString().toLowerCase() + "-panel-height-" + calcRequiredSize());
    }

    /**
     * Builds the navigation overlay hidden. When the navigation panel reports
     * "NavigationController_Navigated", it runs the controller's nav action with a null event.
     * When that action's selected state changes, it schedules a revalidate and repaint on the
     * event thread so the overlay's visibility shows up.
     */
    private JComponent createNavigationPopup() {
        NavigationPanel navigationPanel = new NavigationPanel(i18n, controller.createNavigationController());
        navigationPanel.setVisible(false);
        navigationPanel.addPropertyChangeListener("NavigationController_Navigated", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                controller.getNavAction().actionPerformed(null);
            }
        });
        // Places the overlay at z-order index 0, the front, ahead of the sections added later.
        setComponentZOrder(navigationPanel, 0);
        componentBox.registerPanel(NavPanel, navigationPanel);

        controller.getNavAction().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // "SwingSelectedKey" is the value of Action.SELECTED_KEY, so only changes to the
                // action's selected state trigger a relayout.
                if ("SwingSelectedKey".equals(evt.getPropertyName())) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            revalidate();
                            repaint();
                        }
                    });
                }
            }
        });
        return navigationPanel;
    }

    /**
     * Builds the capacity section: a donut that is resized on size-class changes, the legend
     * button, and the legend popup, which is positioned at the section's bottom-right and closed
     * by any mouse release on the window or on a section.
     */
    private JPanel createCapacity() {
        donut = new DetailedDonut(i18n, this);
        internalBus.addPropertyChangeListener(DashboardController.DialogSize.asKey(),
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        donut.updateSize((DashboardController.DialogSize) evt.getNewValue());
                        // The container is read from panelsToSizes at event time; it is there
                        // because this method stores it before any resize can fire.
                        JPanel capacityPanel = panelsToSizes.get(Panels.CAPACITY.toString());
                        capacityPanel.doLayout();
                    }
                });
        donut.setBackground(i18n.getColor("ecs-panel-bg-color"));
        componentBox.setDonut(donut);
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Capacity);
        capacityLegend = new CapacityLegendPopup(i18n, true);
        capacityLegendButton = capacityLegend.createLegendButton(controller.getDonutLegendAction(), componentBox);

        // The window ancestor exists only once the panel is shown in a window, so this waits for a
        // hierarchy change, attaches a release listener that closes an open legend by clicking its
        // toggle button, and then removes itself so the window listener is added only once.
        this.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                if (SwingUtilities.getWindowAncestor(DashboardPanel.this) == null) return;
                SwingUtilities.getWindowAncestor(DashboardPanel.this).addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent e) {
                        super.mouseReleased(e);
                        if (capacityLegend.isVisible())
                            capacityLegendButton.doClick();
                    }
                });
                removeHierarchyListener(this);
            }
        });
        // Custom constraints in the form layout;;columns;;rows. title(false) still resolves the
        // CapacityWarning and CapacityError keys but adds no alert icons.
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Capacity,
                "fill, insets 0 0 0 0;;10![]0::push[r]10!;;10![pref!, fill]0[grow, fill]0::push[pref!,fill, b]10!")
                .title(false);
        JPanel container = builder.getContainer();
        addCapacityPanelComponents(container);
        final int gap2 = 10;
        // The popup's bottom-right corner is placed 10 pixels inside the capacity container's
        // bottom-right corner; the capContainer id is resolved at layout time, so it may be
        // referenced before layoutComponents assigns it.
        add(capacityLegend, "pos (capContainer.x2 - " + gap2 + ") n n (capContainer.y2 - " + gap2 + ")");
        componentBox.registerPanel(MiniDashboardPanel.DashboardPanelProperty.CapacityLegend, capacityLegend);
        capacityLegend.setVisible(false);
        panelsToSizes.put(Panels.CAPACITY.toString(), container);
        return container;
    }

    private void addCapacityPanelComponents(JPanel container) {
        String size = "-" + calcRequiredSize();
        // The donut spans both columns and is sized from the i18n keys
        // "dashboard-capacity-beigel-height-" and "...-width-" plus the size class.
        container.add(donut, "span 2, c, push, h " + i18n.x("dashboard-capacity-beigel-height" + size) + ", w " + i18n.x("dashboard-capacity-beigel-width" + size) + ", wrap");
        container.add(capacityLegendButton, "skip, r, b, id legendButton");
    }

    /**
     * Builds the workload section: a title with alerts, a bandwidth body with a scale label and a
     * right icon, two legends each toggled by a switch action, and a read/write/total table
     * anchored to the section's bottom.
     */
    private JPanel createWorkload() {
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Workload);
        // Row heights are derived from the rebalance panel height with its "!" removed. For
        // example, "120!" gives 120 - 20 - 4 = 96, so the rows become 32, 32, 16 and 16 pixels. A
        // height that is not an integer once "!" is removed throws NumberFormatException.
        int measure = Integer.valueOf(getPanelHeight(Panels.REBALANCE).replace("!", "")) - 20 - 4;
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Workload,
                "fill, insets 0 0 0 0;;10![]0::push[r]10!;;10![top, (" + measure + "/3)!]0![c, (" + measure + "/3)!]0![b, (" + measure + "/6)!]0![b, (" + measure + "/6)!]0::push[grow 2000, b]10!");
        builder.title();
        builder.body("0.0", "MB/s", i18n.getIcon(String.format("avg-%s-icon", calcRequiredSize())),
                WorkloadRightIcon);
        // Hides the scale label from the listener's first callback and shows it again from the
        // second, so the scale appears and disappears together with the value.
        componentBox.getLabel(Workload).addPropertyChangeListener(new TextResetListener(new Callable() {
            @Override
            public Object call() throws Exception {
                componentBox.getLabel(WorkloadScale).setVisible(false);
                return null;
            }
        }, new Callable() {
            @Override
            public Object call() throws Exception {
                componentBox.getLabel(WorkloadScale).setVisible(true);
                return null;
            }
        }));
        componentBox.getLabel(WorkloadScale).setIconTextGap(5);
        builder.legend("0.0 MB/S", i18n.getIcon(String.format("norm-%s-icon-label", calcRequiredSize())), switchAction);
        componentBox.getLabel(WorkloadLegend).addPropertyChangeListener(new TextResetListener(new Callable() {
            @Override
            public Object call() throws Exception {
                componentBox.getLabel(WorkloadLegend).setVisible(false);
                componentBox.getButton(WorkloadLegendButton0).setVisible(false);
                return null;
            }
        }, new Callable() {
            @Override
            public Object call() throws Exception {
                // The first legend and its toggle button are shown again only while the controller
                // reports the advanced view; the second legend has no such check.
                if (controller.isAdvancedShown()) {
                    componentBox.getLabel(WorkloadLegend).setVisible(true);
                    componentBox.getButton(WorkloadLegendButton0).setVisible(true);
                }
                return null;
            }
        }));
        builder.legend("0 IOPS", secondSwitchAction);
        componentBox.getLabel(WorkloadLegend2).addPropertyChangeListener(new TextResetListener(new Callable() {
            @Override
            public Object call() throws Exception {
                componentBox.getLabel(WorkloadLegend2).setVisible(false);
                componentBox.getButton(WorkloadLegend2Button0).setVisible(false);
                return null;
            }
        }, new Callable() {
            @Override
            public Object call() throws Exception {
                componentBox.getLabel(WorkloadLegend2).setVisible(true);
                componentBox.getButton(WorkloadLegend2Button0).setVisible(true);
                return null;
            }
        }));
        JPanel container = builder.getContainer();
        TableBuilder table = new TableBuilder(i18n);
        // The header row skips the first column, which holds the row headers, so the three column
        // titles sit above the three value columns.
        table.h(WorkloadBandwidth, "skip, w 20%").h(WorkloadIOPS, "w 20%").h(WorkloadIOSize, "wrap, w 20%");
        table.h(WorkloadRead, "w 10%").c(ReadWorkloadBandwidth).c(ReadWorkloadIOPS).c(ReadWorkloadIOSize, "wrap");
        table.h(WorkloadWrite, "w 10%").c(WriteWorkloadBandwidth).c(WriteWorkloadIOPS).c(WriteWorkloadIOSize, "wrap");
        table.h(WorkloadTotal, "w 10%").c(TotalWorkloadBandwidth).c(TotalWorkloadIOPS).c(TotalWorkloadIOSize, "wrap");
        // With measure 96 the table's bottom gap is 96/6 + 10 = 26.
        container.add(table.getContainer(), "south, l, c, growy, gapbottom" + (measure / 6 + 10));
        panelsToSizes.put(Panels.WORKLOAD.toString(), container);
        return container;
    }

    /**
     * Rebalance and rebuild use the default three-row section layout; both colour their value and
     * scale labels, rebalance with the "good" colour and rebuild with the "degraded" colour.
     */
    private JPanel createRebalance() {
        DashboardPanelProperty key = DashboardPanelProperty.Rebalance;
        componentBox.createDimGroup(key);
        SectionBuilder builder = new SectionBuilder(i18n, key);
        builder.title().body("0.0", "MB/s");
        builder.legend("0.0 B left");
        componentBox.getLabel(Rebalance).setForeground(i18n.getColor("beigel-color-good"));
        componentBox.getLabel(RebalanceScale).setForeground(i18n.getColor("beigel-color-good"));
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.REBALANCE.toString(), container);
        return container;
    }

    private JPanel createRebuild() {
        DashboardPanelProperty key = DashboardPanelProperty.Rebuild;
        componentBox.createDimGroup(key);
        SectionBuilder builder = new SectionBuilder(i18n, key);
        builder.title().body("0.0", "MB/s");
        // Must come after body(), because the in/out flow panel is positioned relative to the
        // component with id body.
        builder.inOutFlow();
        builder.legend("0.0 B left");
        componentBox.getLabel(Rebuild).setForeground(i18n.getColor("beigel-color-degraded"));
        componentBox.getLabel(RebuildScale).setForeground(i18n.getColor("beigel-color-degraded"));
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.REBUILD.toString(), container);
        return container;
    }

    private JPanel createVolumes() {
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Volumes);
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Volumes);
        builder.title().body("0", i18n.x("mapped"));
        // The second callback chooses the scale font by value length. Text longer than five
        // characters, for example "123456", gets the third body font; "12345" keeps the second.
        // The scale label is also in the "dashboard-body-2nd-font" set, so the next size change
        // sets the second font again until the text changes.
        componentBox.getLabel(Volumes).addPropertyChangeListener(new TextResetListener(new Callable() {
            @Override
            public Object call() throws Exception {
                componentBox.getLabel(VolumesScale).setVisible(false);
                return null;
            }
        }, new Callable() {
            @Override
            public Object call() throws Exception {
                boolean isTooLong = componentBox.getLabel(Volumes).getText().length() > 5;
                componentBox.getLabel(VolumesScale).setFont(isTooLong ? i18n.getFont("dashboard-body-3rd-font-" + calcRequiredSize()) : i18n.getFont("dashboard-body-2nd-font-" + calcRequiredSize()));
                componentBox.getLabel(VolumesScale).setText(i18n.x("mapped"));
                componentBox.getLabel(VolumesScale).setVisible(true);
                return null;
            }
        }));
        builder.legend(i18n.x("volumes-capacity", 0, 0d, ScaledValue.ScaleBinary.KB));
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.VOLUMES.toString(), container);
        return container;
    }

    private JPanel createServers() {
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Servers);
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Servers);
        builder.title().body("0");
        builder.legend(i18n.x("devices-number", 0));
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.SERVERS.toString(), container);
        return container;
    }

    private JPanel createDomains() {
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Domains);
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Domains);
        builder.title().body("0");
        builder.legend(i18n.x("pools-number", 0));
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.DOMAINS.toString(), container);
        return container;
    }

    private JPanel createDevices() {
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Devices);
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Devices);
        builder.title().body("");
        builder.legend("");
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.DEVICES.toString(), container);
        return container;
    }

    private JPanel createPools() {
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Pools);
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Pools);
        builder.title().body("");
        builder.legend("");
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.POOLS.toString(), container);
        return container;
    }

    private JPanel createMgmt() {
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Mgmt);
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Mgmt);
        builder.title().body();
        builder.legend("Disconnected");
        // The mgmt body label is hidden from the legend listener's first callback and shown from
        // its second, so the body follows the legend text.
        componentBox.getLabel(MgmtLegend).addPropertyChangeListener(new TextResetListener(new Callable() {
            @Override
            public Object call() throws Exception {
                componentBox.getLabel(Mgmt).setVisible(false);
                return null;
            }
        }, new Callable() {
            @Override
            public Object call() throws Exception {
                componentBox.getLabel(Mgmt).setVisible(true);
                return null;
            }
        }));
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.MGMT.toString(), container);
        return container;
    }

    private JPanel createClients() {
        componentBox.createDimGroup(MiniDashboardPanel.DashboardPanelProperty.Clients);
        SectionBuilder builder = new SectionBuilder(i18n, MiniDashboardPanel.DashboardPanelProperty.Clients);
        builder.title().body("0");
        builder.legend(i18n.x("defined-clients-number", 0));
        JPanel container = builder.getContainer();
        panelsToSizes.put(Panels.CLIENTS.toString(), container);
        return container;
    }

    /**
     * Builds one section container step by step. Legends are numbered in the order they are added,
     * and every key is derived from the prefix property plus a suffix such as "Title", "Scale" or
     * "Legend2". Each derived name must exist as a DashboardPanelProperty constant, or valueOf
     * throws IllegalArgumentException.
     */
    private class SectionBuilder {
        private final I18Ner i;
        private JPanel container;
        private MigLayout layout;
        private DashboardPanelProperty prefix;
        /**
         * Starts at 1 so the first legend key has no number suffix and the second ends in "2".
         */
        private int legendCounter = 1;

        public SectionBuilder(I18Ner i, DashboardPanelProperty key) {
            this(i, key, null);
        }

        public SectionBuilder(I18Ner i, DashboardPanelProperty key, String constraints) {
            this.i = i;
            prefix = key;
            componentBox.getDimGroup(key);
            if (constraints == null) {
                layout = new MigLayout("fill, insets 0 0 0 0", "10![]push[r]10!",
                        "10![top, grow, fill, sg]0![c, grow, sg]0![b, grow, sg]10!");
            } else {
                // The string is split into layout, column and row constraints; fewer than two ";;"
                // separators throws ArrayIndexOutOfBoundsException.
                String layoutConstraint = constraints.split(";;")[0];
                String colConstraint = constraints.split(";;")[1];
                String rowConstraint = constraints.split(";;")[2];
                layout = new MigLayout("" + layoutConstraint, colConstraint, rowConstraint);
            }
            container = new JPanel(layout);
            // A release anywhere on a section closes an open capacity legend. capacityLegend is
            // read only when the event fires, and createPanels always builds capacity before any
            // other section.
            container.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    super.mouseReleased(e);
                    if (capacityLegend.isVisible()) capacityLegendButton.doClick();
                }
            });
            container.setBackground(i.getColor("ecs-panel-bg-color"));
            // Mouse handling for the section itself is passed to the controller together with the
            // section key.
            container.addMouseListener(new PanelMouseListener<DashboardPanelProperty>(controller, key));
            roundBorder();
            componentBox.registerPanel(key, container);
        }

        /**
         * Replaces the layout constraints set in the constructor, despite the name referring to
         * columns.
         */
        public SectionBuilder col(String c) {
            layout.setLayoutConstraints(c);
            return this;
        }

        public SectionBuilder roundBorder() {
            RoundedBorder border = new RoundedBorder(i.getColor("dashboard-border-color"), 2, 5, 0);
            container.setBorder(border);
            return this;
        }

        public SectionBuilder title(boolean withAlerts) {
            if (prefix == null)
                throw new RuntimeException("Missing prefix");
            return this.title(prefix, withAlerts);
        }

        public SectionBuilder title() {
            return this.title(true);
        }

        /**
         * Needs the constants key+"Title", key+"Warning" and key+"Error" even when withAlerts is
         * false. The title starts with the "-s" font and gets the size-specific font from the
         * first size change on. Without alerts the title wraps itself; with alerts the alert panel
         * takes the second column and ends the row.
         */
        public SectionBuilder title(DashboardPanelProperty key, boolean withAlerts) {
            DashboardPanelProperty name = DashboardPanelProperty.valueOf(key + "Title");
            DashboardPanelProperty warning = DashboardPanelProperty.valueOf(key + "Warning");
            DashboardPanelProperty error = DashboardPanelProperty.valueOf(key + "Error");
            JLabel label = componentBox.createLabel(i.x(name), null, true, name, key);
            label.setFont(i.getFont("dashboard-title-font-s"));
            label.setForeground(i.getColor("dashboard-title-color"));
            label.setVerticalAlignment(JLabel.TOP);
            labelsToSetSize.get("dashboard-title-font").add(label);
            container.add(label, !withAlerts ? "wrap" : "");
            if (withAlerts) {
                JPanel errorsPanel = new JPanel(new MigLayout("insets 0, w 30, h 54!", "0[]0", "0[]0[]0"));
                MouseListener moveToAlertsMouseAdapter = new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent e) {
                        super.mouseReleased(e);
                        // Setting the property to true and then straight back to false means each
                        // click produces a false-to-true change, which a listener can react to.
                        // Leaving it true would suppress the change event on the next click.
                        DashboardPanel.this.putClientProperty("NAVIGATE_TO_ALERTS", true);
                        DashboardPanel.this.putClientProperty("NAVIGATE_TO_ALERTS", false);
                    }
                };
                DialogSize requiredSize = calcRequiredSize();
                JLabel warningLabel = componentBox.createLabel(null, i.getIcon(String.format("alert-%s_medium-top", requiredSize)), false, warning, key);
                warningLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                warningLabel.addMouseListener(moveToAlertsMouseAdapter);

                JLabel errorLabel = componentBox.createLabel(null, i.getIcon(String.format("alert-%s_high-top", requiredSize)), false, error, key);
                errorLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                errorLabel.addMouseListener(moveToAlertsMouseAdapter);

                // Both alert icons start hidden; hidemode 1 makes a hidden icon take no space
                // while its gaps remain.
                warningLabel.setVisible(false);
                errorLabel.setVisible(false);

                errorsPanel.add(warningLabel, "wrap, hidemode 1");
                errorsPanel.add(errorLabel, "hidemode 1");
                errorsPanel.setOpaque(false);
                container.add(errorsPanel, "wrap");
            }
            return this;
        }

        public SectionBuilder body() {
            return this.body(prefix, null, null, null, null);
        }

        public SectionBuilder body(String initial) {
            return this.body(prefix, initial, null, null, null);
        }

        public SectionBuilder body(String initial, String scale) {
            return this.body(prefix, initial, scale, null, null);
        }

        public SectionBuilder body(String initial, String scale, Icon rightIcon, DashboardPanelProperty rightIconKey) {
            return this.body(prefix, initial, scale, rightIcon, rightIconKey);
        }

        /**
         * Creates the main value label with the icon named from the key's string form and the size
         * class, and registers a size listener that swaps in the icon for the new size. Mgmt
         * instead takes its icon from the controller, and dimming for the key is then reapplied.
         */
        public SectionBuilder body(final DashboardPanelProperty key, String initial, String scale, Icon rightIcon, DashboardPanelProperty rightIconKey) {
            JLabel label = componentBox.createLabel(initial, i.getIcon(String.format("%s-%s-icon", key, calcRequiredSize())), true, key, key);
            internalBus.addPropertyChangeListener(DashboardController.DialogSize.asKey(), new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (key == Mgmt)
                        label.setIcon(controller.getMgmtIcon());
                    else
                        label.setIcon(i.getIcon(String.format("%s-%s-icon", key, calcRequiredSize())));
                    controller.resetDimming((key));
                }
            });
            JComponent comp = wrap(key, label, scale, rightIcon, rightIconKey);
            comp.setOpaque(false);
            // The id body is looked up inside this container only; inOutFlow positions its panel
            // from it.
            container.add(comp, "span 2, wrap, id body, growx");
            return this;
        }

        /**
         * Without a scale the bare label is returned. With one, the label, a scale label keyed
         * panelKey+"Scale" and an optional right icon are grouped in a transparent row. The right
         * icon is added only when both the icon and its key are non-null.
         */
        private JComponent wrap(DashboardPanelProperty panelKey, JLabel label, String scale, Icon rightIcon, DashboardPanelProperty rightIconKey) {
            label.setFont(i.getFont("dashboard-body-font"));
            label.setForeground(i.getColor("ecs-fg-color"));
            label.setAlignmentX(10.0F);
            labelsToSetSize.get("dashboard-body-font").add(label);
            if (scale != null) {
                DashboardPanelProperty key = DashboardPanelProperty.valueOf(panelKey + "Scale");
                JLabel scaleLabel = componentBox.createLabel(scale, null, true, key, prefix);
                scaleLabel.setFont(i.getFont("dashboard-body-2nd-font"));
                scaleLabel.setForeground(i.getColor("ecs-fg-color"));
                labelsToSetSize.get("dashboard-body-2nd-font").add(scaleLabel);

                JPanel panel = new JPanel(new MigLayout("ins 0", "2[]2[]2[]0"));
                panel.add(label, "gapbefore 2");
                panel.add(scaleLabel, "gapbefore 2");
                if (rightIcon != null && rightIconKey != null) {
                    JLabel rightIconLabel = componentBox.createLabel(null, rightIcon, true, rightIconKey, prefix);
                    rightIconLabel.setVerticalAlignment(SwingConstants.BOTTOM);
                    panel.add(rightIconLabel, "gapbottom 4, b");
                }
                panel.setOpaque(false);
                return panel;
            }
            return label;
        }

        public SectionBuilder legend(Object initial, ToggleAction... actions) {
            legend(initial, null, actions);
            return this;
        }

        public SectionBuilder legend(Object initial, Icon rightIcon, ToggleAction... actions) {
            // Keys are numbered by call order. For the workload section, the first call produces
            // WorkloadLegend and the second WorkloadLegend2, with buttons named
            // WorkloadLegendButton0 and WorkloadLegend2Button0.
            DashboardPanelProperty key = DashboardPanelProperty.valueOf(prefix + "Legend" + (legendCounter == 1 ? "" : legendCounter));
            legendCounter++;
            if (actions != null && actions.length > 0) {
                ToggleAction action = actions[0];
                JComponent button = createButton(action, key.name() + "Button0");
                // The first button spans the row and splits it into one cell per action plus one
                // for the label, so buttons and legend text sit on one line; for example, one
                // action gives "split 2".
                container.add(button, "hidemode 1, gapbefore 4px, span, split " + (actions.length + 1));
                for (int i = 1; i < actions.length; i++) {
                    container.add(createButton(actions[i], key.name() + "Button" + i), "hidemode 1, gapbefore 4px");
                }
            }
            // initial.toString() requires a non-null initial value.
            JLabel label = componentBox.createLabel(initial.toString(), null, true, key, prefix);
            label.setFont(i.getFont("dashboard-legend-font"));
            label.setForeground(i.getColor("dashboard-legend-color"));
            label.setAlignmentX(10.0F);
            label.setIcon(rightIcon);
            label.setHorizontalTextPosition(SwingConstants.LEFT);
            labelsToSetSize.get("dashboard-legend-font").add(label);
            container.add(label, "hidemode 1, span 2");
            return this;
        }

        /**
         * Adds the rebuild in/out traffic row, with two arrow icons and two value boxes. Both
         * value listeners toggle the whole row: the first callback hides it and the second shows
         * it only while the advanced view is on. The boxes start visible only in the advanced
         * view, and the arrows start hidden.
         */
        public SectionBuilder inOutFlow() {
            final JPanel inOutPanel = new JPanel(new MigLayout("insets 0", "37[][]10[][]", "0[top]0"));
            JPanel inPanel = new JPanel(new MigLayout("insets 1"));
            inPanel.setBackground(i.getColor("inout-flow-bg-color"));
            componentBox.registerPanel(DashboardPanelProperty.RebuildInPanel, inPanel);
            inPanel.setVisible(false);
            JLabel arrow = componentBox.createLabel("", i.getIcon("arrow-right"), false, MiniDashboardPanel.DashboardPanelProperty.RebuildInArrow, prefix);
            arrow.setVisible(false);
            arrow.setToolTipText(i.x("traffic-in"));
            JLabel in = componentBox.createLabel("131.1 MB/s", null, true, DashboardPanelProperty.RebuildIn, prefix);
            in.addPropertyChangeListener(new TextResetListener(new Callable() {
                @Override
                public Object call() throws Exception {
                    inOutPanel.setVisible(false);
                    return null;
                }
            }, new Callable() {
                @Override
                public Object call() throws Exception {
                    inOutPanel.setVisible(controller.isAdvancedShown());
                    return null;
                }
            }));
            in.setFont(i.getFont("dashboard-body-3rd-font"));
            in.setForeground(i.getColor("ecs-fg-color"));
            labelsToSetSize.get("dashboard-body-3rd-font").add(in);
            inPanel.add(in);
            inPanel.setToolTipText(i.x("traffic-in"));
            inOutPanel.add(arrow);
            inOutPanel.add(inPanel);
            JPanel outPanel = new JPanel(new MigLayout("insets 1"));
            outPanel.setBackground(i.getColor("inout-flow-bg-color"));
            outPanel.setVisible(false);
            componentBox.registerPanel(DashboardPanelProperty.RebuildOutPanel, outPanel);
            // The arrow variable is reused for the outgoing arrow once the incoming arrow has been
            // added to the row.
            arrow = componentBox.createLabel("", i.getIcon("arrow-left"), false, RebuildOutArrow, prefix);
            arrow.setVisible(false);
            arrow.setToolTipText(i.x("traffic-out"));
            JLabel out = componentBox.createLabel("131.1 MB/s", null, true, DashboardPanelProperty.RebuildOut, prefix);
            out.addPropertyChangeListener(new TextResetListener(new Callable() {
                @Override
                public Object call() throws Exception {
                    inOutPanel.setVisible(false);
                    return null;
                }
            }, new Callable() {
                @Override
                public Object call() throws Exception {
                    inOutPanel.setVisible(controller.isAdvancedShown());
                    return null;
                }
            }));
            out.setFont(i.getFont("dashboard-body-3rd-font"));
            out.setForeground(i.getColor("ecs-fg-color"));
            labelsToSetSize.get("dashboard-body-3rd-font").add(out);
            outPanel.add(out);
            outPanel.setToolTipText(i.x("traffic-out"));
            inOutPanel.add(arrow);
            inOutPanel.add(outPanel, "gapright push, wrap");
            inOutPanel.setOpaque(false);
            outPanel.setVisible(controller.isAdvancedShown());
            inPanel.setVisible(controller.isAdvancedShown());
            // Absolute position 10 pixels right of the body component's left edge, just below its
            // bottom edge, so the row overlaps the area under the value.
            container.add(inOutPanel, "pos (body.x+10) (body.y2)");

            return this;
        }

        /**
         * Registers the button under the section prefix with the key named by name, which must be
         * a DashboardPanelProperty constant.
         */
        private JComponent createButton(ToggleAction action, String name) {
            ToggleIconButton button = new ToggleIconButton(i, action);
            if (name != null)
                componentBox.registerButton(prefix, DashboardPanelProperty.valueOf(name), button);
            return button;
        }

        public JPanel getContainer() {
            return container;
        }
    }

    /**
     * Builds the workload grid: a right-aligned header column followed by three columns in the
     * same size group, so the value columns keep equal widths. h adds transparent header cells and
     * c adds shaded, right-aligned value cells; cells follow MigLayout flow, so callers end rows
     * with "wrap".
     */
    private class TableBuilder {
        private final I18Ner i;
        private final JPanel table;
        private int cellCounter = 0;

        public TableBuilder(I18Ner i) {
            this.i = i;
            table = new JPanel(new MigLayout("insets 0", "15![r]4[fill, sg]8[fill, sg]8[fill, sg]10!",
                    "0![c, grow]0[c, grow, fill]5[c, grow, fill]5[c, grow, fill]0!"));
            table.setOpaque(false);
        }

        public JPanel getContainer() {
            return table;
        }


        public TableBuilder h(DashboardPanelProperty key) {
            return h(key, null);
        }

        public TableBuilder h(DashboardPanelProperty key, String constraint) {
            create(key, constraint, true);
            return this;
        }

        public TableBuilder c(DashboardPanelProperty key) {
            TableBuilder c = c(key, null);
            cellCounter++;
            return c;
        }

        public TableBuilder c(DashboardPanelProperty key, String constraint) {
            final JLabel label = create(key, constraint, false);
            label.setForeground(i.getColor("ecs-fg-color"));
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            return this;
        }


        /**
         * Wraps each label in its own panel, transparent for headers and shaded for values, and
         * adds that panel to the table with the given constraint, or with none when the constraint
         * is null.
         */
        private JLabel create(DashboardPanelProperty key, String constraint, boolean header) {
            JPanel panel;
            if (header) {
                panel = new JPanel(new MigLayout("insets 0", "0![l, fill, grow]0!", "0[grow, fill, c]0"));
                panel.setOpaque(false);
            } else {
                panel = new JPanel(new MigLayout("insets 0", "4![r, fill, grow]6!", "0[grow, fill, c]0"));
                panel.setBackground(i.getColor("workload-table-bg-color"));
            }
            JLabel label = createLabel(key, header);
            panel.add(label);
            add(panel, constraint);
            return label;
        }

        private void add(JComponent component, String constraint) {
            if (constraint == null) table.add(component);
            else table.add(component, constraint);
        }

        private JLabel createLabel(DashboardPanelProperty key, boolean header) {
            // Headers take their text from i18n; value cells start empty and are filled by
            // bindings. Every table label is registered under the Workload group and in the third
            // body font set, so it is resized with the rest.
            JLabel label = componentBox.createLabel(header ? i.x(key) : "", null, true, key, Workload);
            label.setForeground(header ? i.getColor("ecs-fg-2nd-color") : i.getColor("ecs-fg-color"));
            label.setFont(i.getFont("dashboard-body-3rd-font"));
            labelsToSetSize.get("dashboard-body-3rd-font").add(label);
            return label;
        }

        /**
         * Adds a full-width horizontal rule as its own row.
         */
        public void separator() {
            JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
            separator.setBackground(i.getColor("ecs-fg-2nd-color"));
            table.add(separator, "gaptop 2, span, grow, gapbottom 2, wrap");
        }
    }

    @Override
    public void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer) {
        this.titleCustomizer = titleCustomizer;
        this.set(new TitleBinding(controller.getTitle()));
    }

    @Override
    public void customize(NavActionCustomizer customizer) {
        customizer.set(controller.getNavAction());
    }

    @Override
    public void set(TitleBinding titleBinding) {
        if (titleCustomizer != null) {
            titleCustomizer.setTitle(controller.getTitle());
        }
    }

    @Override
    public void set(TextBinding... textBindings) {
        componentBox.set(textBindings);
    }

    @Override
    public void set(IconBinding... iconBindings) {
        componentBox.set(iconBindings);
    }

    @Override
    public void set(TooltipBinding... tooltipBindings) {
        componentBox.set(tooltipBindings);
    }

    @Override
    public void set(DonutBinding... donutBindings) {
        componentBox.set(donutBindings);
    }

    @Override
    public void set(VisibleBinding... visibleBindings) {
        componentBox.set(visibleBindings);
    }

    @Override
    public void set(NotApplicableBinding... notApplicableBindings) {
        componentBox.set(notApplicableBindings);
    }

    @Override
    public void shutdown() {
        controller.bus.unsubscribe(controller);
    }

    @Override
    public JComponent getFooterInjection() {
        // Each call returns a new toggle button bound to the shared dim action.
        return new ToggleIconButton(i18n, dimAction);
    }

    private DialogSize calcRequiredSize() {
        return controller.getRequiredSize();
    }

    /**
     * Compares the size class before and after the new size is pushed to the controller. Only when
     * it changes does this notify the font, icon and donut listeners, rebuild the constraints and
     * repaint, so ordinary resizes within one class cost nothing extra. The listeners run before
     * layoutComponents, so the new fonts and icons are in place when the constraints are
     * reapplied.
     */
    public void resize() {
        DialogSize[] sizes = getDialogSizes();
        if (log.isInfoEnabled()) {
            log.info(String.format("Size: %s -> %s", sizes[0], sizes[1]));
        }
        if (sizes[0] != sizes[1]) {
            internalBus.firePropertyChange(DialogSize.asKey(), sizes[0], sizes[1]);
            layoutComponents();
            revalidate();
            repaint();
            SwingUtilities.getWindowAncestor(this).repaint();
        }
    }

    /**
     * Has a side effect: the first read returns the size class for the previously stored size, and
     * setPreferredSize then hands the controller this panel's current size, which is what the
     * second read reflects.
     */
    public DialogSize[] getDialogSizes() {
        DialogSize[] sizes = new DialogSize[2];
        sizes[0] = calcRequiredSize();
        controller.setPreferredSize(getSize());
        sizes[1] = calcRequiredSize();
        return sizes;
    }
}
