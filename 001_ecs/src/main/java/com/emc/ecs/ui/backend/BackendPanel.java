/*
 * Builds a Swing screen around a JTable whose table, column and selection models, row actions and
 * presets all come from a BackendController. A toolbar sits above the table, a hidden filter panel
 * on the left and a docked property sheet on the right. The constructor attaches a listener to the
 * controller's column model so that each column added afterwards gets header and cell renderers
 * and a minimal width through initColumn. It also re-fires the controller's property changes as
 * this panel's own, which is how the "filter" header listener gets its values. Scrolling or
 * resizing reports the visible row range back to the controller. Toolbar toggle buttons open
 * floating menus through UIUtil, and HoverListener turns left and right releases on table cells
 * into click events or a delayed right-click menu.
 */
package com.emc.ecs.ui.backend;

import com.emc.ecs.ui.components.ButtonState;
import com.emc.ecs.ui.components.ECSArrowButton;
import com.emc.ecs.ui.components.ECSComboBox;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.borders.ColoredBorder;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.components.renderers.DefaultHeaderRenderer;
import com.emc.ecs.ui.components.renderers.Renderers;
import com.emc.ecs.ui.events.BackendTableEvent;
import com.emc.ecs.ui.filter.FilterPanel;
import com.emc.ecs.ui.frames.ECSMainPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.propsheet.PropSheetPanel;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.MouseUtils;
import com.emc.ecs.ui.util.UIUtil;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendPanel extends JPanel implements ECSMainPanel {

    private static final Logger log = LoggerFactory.getLogger(BackendPanel.class);
    /**
     * Property name fired on a popup menu when an enabled button in it is released; HoverListener
     * listens for it to close the right-click menu.
     */
    private static final String MENU_BUTTON_CLICKED = "clicked";
    /**
     * Action value key and property name that decide whether the button for an action is shown;
     * see createMenu and ShowButtonChangeListener.
     */
    protected static final String SHOW_BUTTON = "SHOW_BUTTON";
    private final BackendController controller;
    /**
     * Kept in step with column positions by columnModelListener, which removes or moves the entry
     * at the column's index, but only while the list is non-empty.
     */
    private final ArrayList<ActionEmittingMouseListener> listeners;
    private final I18Ner i18n;
    private final Renderers renderers;
    private final TableColumnModelListener columnModelListener;
    private final PropSheetPanel propertySheetPanel;
    private final JPanel filterPanelContainer;
    private final JViewport viewport;
    private ECSWindowManager.ITitleCustomizer titleCustomizer;
    private FilterPanel filterPanel;
    private final JTable backendTable;
    /**
     * Popup of the controller's other row actions, built once in the constructor and opened both
     * by the All toolbar toggle and by a right click on a row.
     */
    private final JComponent rightClickMenuPanel;
    private ToggleAction navAction;
    private ToggleAction allAction;
    private ECSComboBox<Preset> presetCombo;
    /**
     * Last first and last visible row indices sent to the controller; they start at -1, so the
     * first non-empty view is always sent.
     */
    private int prevLast= -1;
    private int prevFirst = -1;

    @Inject
    public BackendPanel(I18Ner i18n, final BackendController controller, Renderers renderers, final PropSheetPanel propertySheetPanel) {
        // Columns are a zero-gap first column for the filter panel and a centred second column
        // that grows. Rows are a toolbar row after a fixed 10 px top gap, then a content row that
        // grows and fills.
        super(new MigLayout("", "0![]0[c, fill, grow]0!", "10![]0[top, grow, fill]0!"));
        this.i18n = i18n;
        this.controller = controller;
        this.renderers = renderers;
        listeners = Lists.newArrayList();
        this.propertySheetPanel = propertySheetPanel;
        rightClickMenuPanel = createRightClickMenu();
        navAction = controller.getNavAction();

        // Filter panel
        int filterPanelWidth = Integer.valueOf(i18n.x("filter-panel-width")) + 10;
        // Both sizes are integers read as text from resources, plus 10 px; a non-numeric value
        // makes Integer.valueOf throw, and the constructor fails.
        int filterPanelHeight = Integer.valueOf(i18n.x("filter-panel-height")) + 10;
        filterPanelContainer = new JPanel(new MigLayout("ins 0, w " + filterPanelWidth + "!, h " + filterPanelHeight + "!"));
        filterPanelContainer.setOpaque(false);
        filterPanelContainer.setVisible(false);
        filterPanelContainer.setMaximumSize(new Dimension(filterPanelWidth, filterPanelHeight));
        // Spans all rows of the first column; hidemode 2 shrinks it and its gaps to zero while
        // invisible, so the table gets that width until setFilterVisible(true).
        add(filterPanelContainer, "hidemode 2, spany, top");
        
        // TOOLBAR
        JPanel toolbar = createToolBar();
        add(toolbar, "wrap");

        // Backend Table
        Function<TableColumn, Void> initator = new Function<TableColumn, Void>() {

            @Override
            public Void apply(TableColumn input) {
                initColumn(input);
                return null;
            }
        };
        // Added columns get initColumn at their new index; removed or moved columns drop or move
        // the listeners entry at the same index, so the list stays aligned with the columns.
        columnModelListener = new TableColumnModelListener() {

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                int index = e.getFromIndex();
                if (!listeners.isEmpty()) {
                    listeners.remove(index);
                    log.debug("REMOVED LISTENER " + index);
                }
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                int index = e.getFromIndex();
                int toIndex = e.getToIndex();
                if (!listeners.isEmpty()) {
                    // Remove, then insert: for a move from 1 to 3 among four entries, the entry at
                    // 1 is taken out and reinserted at index 3, the position the event reports.
                    listeners.add(toIndex, listeners.remove(index));
                    log.debug("MOVED LISTENER" + index + " to " + toIndex);
                }
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
            }

            @Override
            public void columnAdded(TableColumnModelEvent e) {
                TableColumnModel cm = (TableColumnModel) e.getSource();
                initColumn(cm.getColumn(e.getToIndex()));
            }
        };

        controller.setColumnInitiator(initator);
        final TableColumnModel columnModel = controller.getColumnModel();
        // Attached before the JTable exists, so columns added to this model later are initialised
        // as well.
        columnModel.addColumnModelListener(columnModelListener);

        TableModel tableModel = controller.getModel();
        // Because a column model is passed in, JTable does not auto-create columns from the table
        // model; only the controller's column model decides what is shown.
        backendTable = new JTable(tableModel, columnModel, controller.getSelectionModel());
        // Replaces the default header with one of fixed height that cannot be reordered by
        // dragging.
        initHeader(backendTable);

        // Moves columnModelListener to whichever column model setColumnModel installs. Columns
        // added to the new model still get initColumn, and the old model stops notifying this
        // panel.
        backendTable.addPropertyChangeListener("columnModel", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                TableColumnModel old = (TableColumnModel) evt.getOldValue();
                old.removeColumnModelListener(columnModelListener);
                TableColumnModel newOne = (TableColumnModel) evt.getNewValue();
                newOne.addColumnModelListener(columnModelListener);
            }
        });

        JScrollPane scrollPane = new JScrollPane(backendTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        GuiConfigurator.configScrollPane(scrollPane, i18n.getColor("add-sds-dialog-field-bg"));
        // Filling the viewport height lets the table background cover the space below the last
        // row. AUTO_RESIZE_OFF keeps each column at the width initColumn set and scrolls
        // horizontally instead of squeezing the columns.
        backendTable.setFillsViewportHeight(true);
        backendTable.setShowGrid(false);
        backendTable.setRowMargin(0);
        backendTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // split 2 makes this cell also hold the property sheet panel that is added at the end of
        // the constructor.
        add(scrollPane, "span, split 2");
        // One listener serves both clicks and motion, because a release acts on the row and column
        // recorded by the last motion event.
        HoverListener listener = new HoverListener(controller, this);
        backendTable.addMouseListener(listener);
        backendTable.addMouseMotionListener(listener);

        viewport = scrollPane.getViewport();
        // Viewport changes come from scrolling and resizing, and each one re-reports the visible
        // row range.
        viewport.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                refreshVisible();
            }
        });

        this.setBackground(i18n.getColor("backend-bg-color"));
        this.setForeground(i18n.getColor("backend-fg-color"));
        toolbar.setBackground(i18n.getColor("backend-bg-color"));
        backendTable.setBackground(i18n.getColor("backend-bg-color"));
        backendTable.setForeground(i18n.getColor("backend-fg-color"));
        backendTable.setSelectionBackground(i18n.getColor("ecs-selection-color"));
        backendTable.setSelectionForeground(i18n.getColor("backend-fg-color"));
        controller.setPanel(this);
        // Re-fires each controller property change from this panel, so listeners on the panel,
        // such as the filter listener added in initColumn, receive controller updates.
        controller.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
            }
        });

        // Runs after the relay above is installed, so any property changes fired while data loads
        // already reach the panel's listeners.
        controller.initData();
        propertySheetPanel.setVisible(false);
        propertySheetPanel.setDocked(true);
        // Fixed width taken from PropSheetPanel.dimension; hidemode 2 collapses the sheet while it
        // is hidden, so at first the table fills the shared cell.
        add(propertySheetPanel, "hidemode 2, width " + PropSheetPanel.dimension.width + "!");
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
    }

    /**
     * Callable from any thread: off the event dispatch thread the work is queued with invokeLater,
     * since the viewport and table must be read on that thread.
     */
    public void refreshVisible()
    {
         if(SwingUtilities.isEventDispatchThread())
             refreshVisibleInner();
         else
             SwingUtilities.invokeLater(new Runnable() {
                 @Override
                 public void run() {
                     refreshVisibleInner();
                 }
             });
    }

    /**
     * Example with 20 px rows, view y 45 and height 100: first is the row at y 45, which is row 2,
     * and last is the row at y 144, which is row 7. With only 5 rows, y 144 lies below them,
     * rowAtPoint gives -1, and last becomes row 4.
     */
    public void refreshVisibleInner()
    {
       Rectangle viewRect = viewport.getViewRect();
       int first = backendTable.rowAtPoint(new Point(0, viewRect.y));
       if(first == -1)
       {
           // Nothing is reported and prevFirst and prevLast are kept, so the next non-empty view
           // is compared with the last range actually sent.
           return; // empty set
       }

       int last  = backendTable.rowAtPoint(new Point(0, viewRect.y+viewRect.height-1));
       if(last == -1) // may occur if all remaining rows are offscreen
           last = backendTable.getRowCount()-1;

       // try to prevent chatter for marginal scrolls
       if(first != prevFirst || last != prevLast)
       {
           // Only a changed range reaches the controller; a scroll that stays within the same rows
           // keeps both indices and sends nothing.
           controller.setVisibleRows(first, last);
           prevFirst = first;
           prevLast = last;
       }
    }

    /**
     * The column constraints follow the order of the add calls below: preset buttons on the left,
     * a push, the All button, the combo at a fixed 152 px, then the property sheet buttons. The
     * single row is fixed at 30 px high.
     */
    public JPanel createToolBar() {
        JPanel toolbar = new JPanel();
        toolbar.setLayout(new MigLayout(
                "insets 0",
                "0[l, fill]push[r]10![r, 152!, fill]10![r]0[r]0",
                "0[c, fill, 30!]0"
        ));
        addToolBarPresetActions(toolbar);
        addToolBarActions(toolbar);
        addTooBarHierarchyCombo(toolbar);
        addToolBarPropertySheetActions(toolbar);

        return toolbar;
    }

    /**
     * Each property sheet action becomes an icon button, right-aligned in the toolbar.
     */
    private void addToolBarPropertySheetActions(JPanel toolbar) {
        List<ToggleAction> propertySheetActions = controller.getPropertySheetActions();
        for (ToggleAction action : propertySheetActions) {
            JButton button = new JButton(action);
            GuiConfigurator.configIconButton(i18n, button, action);
            toolbar.add(button, "r");
        }
    }

    private void addTooBarHierarchyCombo(JPanel toolbar) {
        ECSComboBox<HierarchyOrder> combo = new ECSComboBox<>(i18n);
        configure(combo);
        for (HierarchyOrder order : HierarchyOrder.values()) {
            combo.addItemGeneric(order);
        }
        // One shared label paints every entry; its text is looked up from resources under the key
        // "<HierarchyOrder class name>.<constant>".
        combo.setRenderer(new BackendComboCellRenderer(i18n, HierarchyOrder.class) {
            
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                HierarchyOrder order = (HierarchyOrder) value;
                String text =  i18n.x(String.format("%s.%s", order.getClass().getName(), order));
                return getComponent(text, isSelected);
            }
        });

        // Selected before setAction installs the action, so setting the initial selection does not
        // run a hierarchy action.
        combo.setSelectedItem(controller.getHierarchyOrder());
        // On each combo action, runs the first controller action whose value under the key
        // "HierarchyOrder" equals the selected order, then returns focus to the panel. If nothing
        // matches, no action runs.
        combo.setAction(new AbstractAction() {
            final List<Action> actionsList = controller.getHierarchyOrderActions();
            @Override
            public void actionPerformed(ActionEvent e) {
                for (Action action : actionsList) {
                    if (combo.getSelectedItem().equals(action.getValue(HierarchyOrder.class.getSimpleName()))) {
                        action.actionPerformed(e);
                        break;
                    }
                }
                BackendPanel.this.requestFocus();
            }

        });
        toolbar.add(combo, "r");
    }

    /**
     * Builds the left toolbar group: actions of preset kind Fast get their own buttons, followed
     * by one toggle that opens a menu listing all preset actions grouped by kind.
     */
    private void addToolBarPresetActions(JPanel toolbar) {
        java.util.List<ToggleAction> actions = Lists.newArrayList();
        Multimap<Enum, ToggleAction> presetsActions = controller.getPresetsActions();
        for (Map.Entry<Enum, ToggleAction> entry : presetsActions.entries()) {
            if (BackendController.PresetKind.Fast.equals(entry.getKey())) {
                actions.add(entry.getValue());
            }
        }
        JComponent presetMenu = createMenu(i18n, presetsActions);

        // The icon key prefix is "<Preset class name>-icon".
        String prefix = String.format("%s-icon", Preset.class.getName());
    	ToggleAction presetAction = createAndBindToggleActionForPopup(i18n, prefix, presetMenu);
        actions.add(presetAction);

        JPanel actionPanel = createToolBarOfActions(actions);
        toolbar.add(actionPanel);

    }

    /**
     * Does nothing until setTitleCustomizer has supplied a customizer.
     */
    private void updateTitle() {
        if (titleCustomizer != null) {
            titleCustomizer.setTitle(getPresetTitle(controller.getPreset()));
        }
    }

    /**
     * Base class for the combo renderers. One opaque label is reused for every cell, and its icon
     * comes from the key "<class name>-icon" of the class passed in. Subclasses supply the text
     * and call getComponent.
     */
    private abstract static class BackendComboCellRenderer extends JLabel implements ListCellRenderer{

        protected final Color bg;
        protected final ColoredBorder border;
        protected final Color selected;

        private BackendComboCellRenderer(I18Ner i18n, Class e) {
            bg = i18n.getColor("backend-combo-bg-color");
            border = new ColoredBorder(3, 4, 3, 4, bg);
            setBorder(border);
            this.setOpaque(true);
            setFont(i18n.getFont("ecs-normal-font"));
            setForeground(i18n.getColor("ecs-combobox-fg-color"));
            setBackground(bg);
            this.setIcon(i18n.getIcon(String.format("%s-icon", e.getName())));
            selected = i18n.getColor("backend-combo-selected-color");
            setIconTextGap(8);
        }
        
        /**
         * The background and the padding border, which has the same colour, switch together, so a
         * selected entry shows one even highlight with no edge left in the old colour.
         */
        protected Component getComponent(String text, boolean isSelected) {
            setText(text);
            if (!isSelected) {
                this.setBackground(bg);
                this.border.setColor(bg);
            } else{
                this.setBackground(selected);
                border.setColor(selected);
            }
            return this;
        }

    }

    /**
     * Replaces the look-and-feel arrow with an ECSArrowButton in the combo background colour, and
     * keeps the combo at least 27 px high.
     */
    private void configure(JComboBox combo) {
        final Color bg = i18n.getColor("backend-combo-bg-color");
        combo.setUI(new BasicComboBoxUI() {
            @Override
            protected JButton createArrowButton() {
                return new ECSArrowButton(SwingConstants.SOUTH, bg, bg, bg, bg, i18n);
            }
        });
        combo.setBorder(BorderFactory.createLineBorder(i18n.getColor("backend-combo-border-color")));
        combo.setBackground(bg);
        combo.setMinimumSize(new Dimension(0, 27));
    }
    
    public void setAddActionEnabled(boolean isEnabled) {
    }
    
    /**
     * allAction is created in addToolBarActions during construction, so this can be called once
     * the constructor has returned.
     */
    public void setAllActionEnabled(boolean isEnabled) {
        allAction.setEnabled(isEnabled);
    }

    /**
     * Shows or hides a button when its action fires SHOW_BUTTON. Only Boolean.TRUE shows it; any
     * other value, null included, hides it. The container is then relaid out so that hidemode can
     * collapse the gap.
     */
    private static class ShowButtonChangeListener implements PropertyChangeListener {

        private final JButton button;
        private final JComponent comp;

        public ShowButtonChangeListener(JButton button, JComponent actionPanel) {
            this.button = button;
            this.comp = actionPanel;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (SHOW_BUTTON.equals(evt.getPropertyName())) {
                button.setVisible(Boolean.TRUE.equals(evt.getNewValue()));
                log.debug("visible item: " + button.getAction().getValue("actionPrefix") + "=" + button.isVisible());
                comp.revalidate();
                comp.repaint();
            }
        }
    }

    /**
     * A null preset gives an empty title; otherwise the title is the resource under "<Preset class
     * name>.<constant>".
     */
    private String getPresetTitle(Preset preset) {
        if (preset == null) {
            return "";
        }
        return i18n.x(String.format("%s.%s", preset.getClass().getName(), preset));
    }

    /**
     * Adds the All toggle, which opens the right-click menu of row actions from the toolbar; its
     * icon key prefix is "backend-RowAction-All-icon".
     */
    private void addToolBarActions(JPanel toolbar) {
        controller.getOtherRowActions();

        LinkedList<ToggleAction> actions = Lists.newLinkedList();

        String prefix = String.format("backend-%s-%s-icon", BackendController.RowAction.class.getSimpleName(), "All");
    	allAction = createAndBindToggleActionForPopup(i18n, prefix, rightClickMenuPanel);
        actions.push(allAction);

        JPanel actionPanel = createToolBarOfActions(actions);
        toolbar.add(actionPanel);
    }

	/**
	 * Returns a toggle action that opens popUpComponent beside the pressed button. The popup
	 * closes when the toggle is switched off, or once the pointer has entered the popup and then
	 * left it.
	 */
	public ToggleAction createAndBindToggleActionForPopup(I18Ner i18n, String prefix, JComponent popUpComponent) {
        ToggleAction showPopUpAction = new ToggleAction(i18n, prefix, prefix,
                true, false, true, 2, 0) {

            // Watches mouse moves across the application while the popup is open. The first move
            // over the popup arms the listener, and the first move off it after that resets the
            // button and dismisses the popup, so a popup the pointer never enters stays open.
            final AWTEventListener globalListener = new AWTEventListener() {

                public boolean armed = false;
                @Override
                public void eventDispatched(AWTEvent event) {
                    if (event instanceof MouseEvent) {
                        MouseEvent mouseEvent = (MouseEvent) event;
                        if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
                            boolean hovering = MouseUtils.mouseIsOverDisplayPanel(popUpComponent, 0);
                            if (!armed && hovering) {
                                armed = true;
                            }
                            else if (armed && !hovering) {
                                armed = false;
                                setButtonMode(0);
                                dismiss();
                            }
                        }
                    }
                }
            };

            @Override
            public void onActionPerformed(ActionEvent event) {
            	// Mode 1 means the toggle is on: the popup is shown anchored to the source button
            	// and the global listener starts receiving motion events. Any other mode goes to
            	// dismiss.
            	if (buttonMode == 1){
                    JComponent comp = (JComponent) event.getSource();
                    UIUtil.showPopupFor(popUpComponent, comp);
                    BackendPanel.this.getToolkit().addAWTEventListener(globalListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
                }
                else
                	dismiss();
            }

            // Acts only in mode 0; it removes the global listener before dismissing, so no events
            // arrive for a closed popup.
            private void dismiss(){
            	if (buttonMode == 0){
                    log.info("dismissing");
                    BackendPanel.this.getToolkit().removeAWTEventListener(globalListener);
                    UIUtil.dismissPopup(popUpComponent);
                }
            }
        };

        // turn off the button state if the popup subsequently goes away somehow.
        popUpComponent.addPropertyChangeListener("UiUtil_RemovedFloater", new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                showPopUpAction.setButtonMode(0);
            }
        });
		return showPopUpAction;
	}

    /**
     * Only icon actions get buttons. Each button shows its icon without text and is registered
     * with a ShowButtonChangeListener, and hidemode 2 lets hidden buttons collapse.
     */
    private JPanel createToolBarOfActions(java.util.List<ToggleAction> actions) {
        List<ToggleAction> iconActions = getToolBarActions(actions);
        JPanel actionPanel = new JPanel(new MigLayout("ins 0", "0[grow, r]0", "0[fill, grow]0"));
        actionPanel.setOpaque(false);

        for (ToggleAction action : iconActions) {
            JButton button = new JButton(action);
            GuiConfigurator.ButtonConfigurator.configButton(i18n, button, action).withIcon().noText();
            actionPanel.add(button, "gapx 0, hidemode 2");
            action.addPropertyChangeListener(new ShowButtonChangeListener(button, actionPanel));
        }
        return actionPanel;
    }

    /**
     * Copies the list and removes the non-icon actions, keeping the order of those that remain.
     */
    private java.util.List<ToggleAction> getToolBarActions(java.util.List<ToggleAction> actions) {
        List<ToggleAction> iconActions = Lists.newLinkedList(actions);
        for (ToggleAction action : actions) {
            if (!action.isIconAction()) {
                iconActions.remove(action);
            }
        }
        return iconActions;
    }

    protected JComponent createAddMenu() {
        return createMenu(i18n, controller.getAddActions());
    }

    protected JComponent createRightClickMenu() {
        Multimap<Enum, ToggleAction> actions = controller.getOtherRowActions();
        return createMenu(i18n, actions);
    }

    /**
     * The enum class comes from the first key, so an empty multimap throws NoSuchElementException.
     * Buttons are grouped in that enum's declaration order rather than multimap order, and keys of
     * any other enum class are not shown.
     */
    protected static JComponent createMenu(I18Ner i18n, Multimap<Enum, ToggleAction> actions) {
        JComponent menu = new JPanel(new MigLayout("insets 0 0 0 0", "3[l, fill, grow]3", "3[30::, fill, grow, shrink]0"));
        menu.setOpaque(false);
        final RoundedBorder border = new RoundedBorder(i18n.getColor("backend-add-menu-border-color"), 2, 8, 0, i18n.getColor("backend-add-menu-bg"));
        menu.setBorder(border);

        Class enumClass = actions.keySet().iterator().next().getClass();
        EnumSet<? extends Enum> enums = EnumSet.allOf(enumClass);
        for (Enum kind : enums) {
            for (final ToggleAction action : actions.get(kind)) {
                JButton button = new JButton() {
                    // The insets leave only a 4 px right pad, replacing whatever the look and feel
                    // would add.
                    static final int RIGHT_BUTTON_PAD = 4;
                    final Insets INSETS = new Insets(0, 0, 0, RIGHT_BUTTON_PAD);
                    @Override
                    public Insets getInsets() {
                        return INSETS;
                    }
                };
                // The button is hidden only when the action explicitly holds Boolean.FALSE; a
                // missing value leaves it visible.
                button.setVisible(!Boolean.FALSE.equals(action.getValue(SHOW_BUTTON)));
                button.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent e) {
                        super.mouseReleased(e);
                        if (action.isEnabled()) {
                            // Fires on every enabled release, since false and true always differ;
                            // HoverListener listens for this on the right-click menu and closes
                            // it.
                            menu.firePropertyChange(MENU_BUTTON_CLICKED, false, true);
                        }
                    }
                });

                GuiConfigurator.ButtonConfigurator.configButton(i18n, button, action).withIcon().withColors();
                // hidemode 3 removes a hidden button from the layout grid entirely, so it leaves
                // no empty row.
                menu.add(button, "hidemode 3, wrap");
                action.addPropertyChangeListener(new ShowButtonChangeListener(button, menu));
            }
        }

        return menu;
    }

    protected void initHeader(JTable table) {
        // The header height is the row height read from resources and applied through
        // getPreferredSize.
        final int rowHeight = Integer.valueOf(i18n.x("backend-row-height-px"));
        JTableHeader header = new JTableHeader(table.getColumnModel()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                d.height = rowHeight;
                return d;
            }
        };
        table.setTableHeader(header);
        // Reordering is off, so columnMoved fires only for moves made in code, never for header
        // drags.
        header.setReorderingAllowed(false);
        header.setBackground(i18n.getColor("backend-bg-color"));
    }

    private void initColumn(TableColumn column) {
        // Every column in the model must be a BackendTableColumn; any other TableColumn makes this
        // cast throw.
        BackendController.BackendTableColumn backendTableColumn = (BackendController.BackendTableColumn) column;
        Column col = backendTableColumn.getColumn();
        final TableCellRenderer renderer = renderers.forHeader(col);
        column.setHeaderRenderer(renderer);
        // Only the Name header tracks the panel's "filter" property. It stores the new value in
        // its renderer and repaints the header to show it.
        if (col == Column.Name) {
            this.addPropertyChangeListener("filter", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    ((DefaultHeaderRenderer) renderer).put("filter", evt.getNewValue());
                    backendTable.getTableHeader().repaint();
                }
            });
        }
        column.setCellRenderer(renderers.forColumn(col));
        // Min and preferred width both take the minimal width for the column, so with auto-resize
        // off each column starts at that width and cannot shrink below it.
        int width = Renderers.getMinimalWidthFor(i18n, col);

        column.setMinWidth(width);
        column.setPreferredWidth(width);
    }

    @Override
    public void shutdown() {
        // Stops the controller's bus from delivering events to the controller once the panel shuts
        // down.
        controller.bus.unsubscribe(controller);
    }

    @Override
    public JComponent getFooterInjection() {
        // An empty transparent panel, so nothing is added to the footer.
        JPanel jPanel = new JPanel();
        jPanel.setOpaque(false);
        return jPanel;
    }

    @Override
    public void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer) {
        this.titleCustomizer = titleCustomizer;
        updateTitle();
    }

    /**
     * Swapping the model fires the columnModel property, so the constructor's listener moves
     * columnModelListener across; the title is then refreshed.
     */
    public void setColumnModel(TableColumnModel columnModel) {
        backendTable.setColumnModel(columnModel);
        updateTitle();
    }

    @Override
    public void customize(NavActionCustomizer customizer) {
        customizer.set(navAction);
    }
    public PropSheetPanel getPropertySheetPanel(){
        return propertySheetPanel;
    }

    /**
     * hidemode 2 collapses the container and its gaps while hidden. Before initFilterPanel runs,
     * showing it only reveals an empty area of fixed size.
     */
    public void setFilterVisible(boolean visible) {
        filterPanelContainer.setVisible(visible);
    }

    /**
     * Creates the filter panel once; later calls reuse it.
     */
    protected void createFilterPanel() {
        if (filterPanel == null) {
            filterPanel = new FilterPanel(i18n, controller.getFilterController());
            filterPanelContainer.add(filterPanel, "growy, pushy");
        }
    }

    /**
     * Creates the filter panel if needed before calling setTreeControllers, so repeated calls work
     * on the same panel.
     */
    public void initFilterPanel() {
        createFilterPanel();
        filterPanel.setTreeControllers();
    }

    public ToggleAction getAllAction() {
        return allAction;
    }

    /**
     * Tracks press and hover over a table header and stores the resulting ButtonState on the
     * action under the key "ButtonState"; a click fires the action. handle casts the event source,
     * so this listener must be installed on a JTableHeader.
     */
    protected static class ActionEmittingMouseListener implements MouseListener {

        private final Action action;
        /**
         * Mouse inside the component.
         */
        private boolean in;
        /**
         * Mouse button held down.
         */
        private boolean pressed;

        protected ActionEmittingMouseListener(Action action) {
            this.action = action;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // The event carries the most recent event time and the mouse modifiers, with no
            // command string.
            action.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, null, EventQueue
                    .getMostRecentEventTime(), e.getModifiers()));
        }

        @Override
        public void mousePressed(MouseEvent e) {
            pressed = true;
            handle(e);
        }

        protected void handle(MouseEvent e) {
            action.putValue(ButtonState.class.getSimpleName(), getIcon());
            ((JTableHeader) e.getSource()).repaint();
        }

        /**
         * Pressed takes priority over hover, and hover over idle, so dragging out with the button
         * held down still reports Pressed.
         */
        protected ButtonState getIcon() {
            if (pressed) {
                return ButtonState.Pressed;
            }
            if (in) {
                return ButtonState.Rollover;
            }
            return ButtonState.Idle;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            pressed = false;
            handle(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            in = true;
            handle(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            in = false;
            handle(e);
        }
    }

    /**
     * Records the table cell under the pointer on each move, enter and exit, and acts on a release
     * using that recorded cell.
     */
    protected static class HoverListener implements MouseListener, MouseMotionListener {

        /**
         * Both start at 0 until the first handled event; rowAtPoint and columnAtPoint give -1
         * outside the cells.
         */
        private int row;
        private int col;
        private BackendController controller;
        private BackendPanel panel;

        public HoverListener(BackendController controller, BackendPanel panel) {
            this.controller = controller;
            this.panel = panel;
            // A release on an enabled button inside the right-click menu closes that menu.
            panel.rightClickMenuPanel.addPropertyChangeListener(MENU_BUTTON_CLICKED, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    UIUtil.dismissPopup(panel.rightClickMenuPanel);
                }
            });
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Any release first closes an open right-click menu; then only left and right releases
            // on a valid cell act, and other buttons do nothing.
            UIUtil.dismissPopup(panel.rightClickMenuPanel);
            if (0 <= col && 0 <= row) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    handleClick();
                }
                else if (e.getButton() == MouseEvent.BUTTON3) {
                    handleRightClick(e);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            handle(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            handle(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        private void handleRightClick(MouseEvent e) {
            // The controller learns the row before it decides whether a menu is wanted.
            controller.rightClicked(row);
            if (controller.showRightClickMenu()) {
                final Point location = e.getLocationOnScreen();
                // The menu is revalidated now and shown 100 ms later by a single-shot Swing timer,
                // giving layout a chance to size it before its height is read.
                panel.rightClickMenuPanel.revalidate();
                javax.swing.Timer showTimer = new javax.swing.Timer(100, new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        int menuHeight = panel.rightClickMenuPanel.getHeight();
                        Rectangle window = panel.getTopLevelAncestor().getBounds();
                        // A height under 2 means the menu is not laid out yet, so 250 is assumed.
                        // The menu is drawn inside the window, so y is capped at 7 px above the window
                        // bottom minus the menu height. Example: for a window ending at y=767, height 120
                        // caps y at 640, so a click at y=700 opens the menu at 640.
                        location.y = Math.min(window.y + window.height - 7 - (menuHeight < 2 ? 0xFA : menuHeight), location.y);
                        UIUtil.showPopupFor(panel.rightClickMenuPanel, panel, location);
                        // Closes the menu once MouseUtils reports the pointer not over it, with 25
                        // as the extra argument. It then removes itself from both the panel and
                        // the root pane, so no listener is left behind.
                        MouseMotionListener mouseMotionListener = new MouseAdapter() {
                            @Override
                            public void mouseMoved(MouseEvent e) {
                                super.mouseMoved(e);
                                if (!MouseUtils.mouseIsOverDisplayPanel(panel.rightClickMenuPanel, 25)) {
                                    UIUtil.dismissPopup(panel.rightClickMenuPanel);
                                    panel.removeMouseMotionListener(this);
                                    panel.getRootPane().removeMouseMotionListener(this);
                                }
                            }
                        };
                        // Registered on both the panel and its root pane, so moves over either one
                        // are seen.
                        panel.addMouseMotionListener(mouseMotionListener);
                        panel.getRootPane().addMouseMotionListener(mouseMotionListener);
                    }
                });
                showTimer.setRepeats(false);
                showTimer.start();
            }
        }

        protected void handleClick() {
            UIUtil.dismissPopup(panel.rightClickMenuPanel);
            // Reports the recorded cell to the controller as a Click event.
            controller.handle(new BackendTableEvent(BackendTableEvent.Kind.Click, row, col));
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            handle(e);
        }

        protected void handle(MouseEvent e) {
            Point point = e.getPoint();
            JTable table = (JTable) e.getSource();
            int r = table.rowAtPoint(point);
            int c = table.columnAtPoint(point);
            setRC(r, c);
        }

        /**
         * Stores the new cell and returns whether the row or the column changed.
         */
        private boolean setRC(int r, int c) {
            boolean changed = false;
            if (row != r) {
                row = r;
                changed = true;
            }
            if (col != c) {
                col = c;
                changed = true;
            }
            return changed;
        }
    }

}
