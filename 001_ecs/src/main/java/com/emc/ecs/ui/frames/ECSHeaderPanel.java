/*
 * Builds the fixed-height header bar. It has a title area with a navigation toggle and a title
 * label, a toolbar with one button per activity action, and a right-hand logo area with the user
 * label and a dropdown toggle. The dropdown opens a separate popup of preferences, about and,
 * without auto-login, logout links. The controller supplies every action and gets the panel once
 * it is built, and label text arrives later through set bindings routed to the shared
 * ComponentBox.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.ui.components.ComponentBox;
import com.emc.ecs.ui.components.ECSPanelProperty;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.ToggleIconButton;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.ui.module.UIModule;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.UIUtil;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ECSHeaderPanel extends JPanel  {
    private final I18Ner i18n;
    private final ECSHeaderController controller;
    private final ComponentBox<ECSPanelProperty> componentBox;
    private JPanel menuPanel;
    private ToggleIconButton dropdownButton;
    private ToggleIconButton menuButton;
    private DropdownMenuLink aboutButton;
    private DropdownMenuLink logoutButton;
    private DropdownMenuLink preferenceButton;

    @Inject
    public ECSHeaderPanel(I18Ner i18n, ECSHeaderController controller) {
        // No insets and a fixed 68-pixel height; the columns are title, toolbar and a pushed logo
        // column at the right edge, in one bottom-aligned row that starts 18 pixels down.
        super(new MigLayout("insets 0, h 68!",
                "0[]0[]push[]0",
                "18[b]0"));
        this.i18n = i18n;
        this.controller = controller;
        // The ComponentBox uses this panel's own MigLayout, so it is created after super sets the
        // layout and before createPanels asks it for labels.
        this.componentBox = new ComponentBox(i18n.getColor("ecs-fg-color"), i18n, (MigLayout)this.getLayout());
        setBackground(i18n.getColor("ecs-bg-color"));
        createPanels();
        // Handed to the controller only after createPanels, so the menu, dropdown and toolbar
        // buttons already exist when the controller gets the panel.
        controller.setPanel(this);
    }

    private void createPanels() {
        add (createTitle(), "gapx 0, gapy 0");
        add (createToolBar(), "gapx 0, gapy 0");
        add (createLogo(), "gapx 0, wrap, growx, gapy 0, id dropdownButton");
        // The popup is built here but never added to the header; showMenu displays it anchored to
        // the dropdown button.
        createMenuPopup();
    }

    private JComponent createTitle() {
        JPanel titlePanel = new JPanel(new MigLayout("insets 0"));
        menuButton = new ToggleIconButton(i18n, controller.getNavAction());
        titlePanel.add(menuButton, "id menuButton");

        // Starts empty; it is created under ECSPanelProperty.Title so setTitle can fill it later.
        JLabel label = componentBox.createLabel("", null, false, ECSPanelProperty.Title, ECSPanelProperty.None, i18n.getColor("dashboard-main-title-fg"), i18n.getFont("dashboard-main-title-font"));
        label.setName("dashboard-main-title");
        titlePanel.add(label);
        titlePanel.setOpaque(false);
        return titlePanel;
    }


    public void setTitle(String title) {set(new IBound.TextBinding(ECSPanelProperty.Title, title));}

    public void removeDialogs() {
    }

    /**
     * Every main panel goes to the controller; an ActivityCentersPanel also receives the
     * controller itself.
     */
    public void setMainPanel(ECSMainPanel ecsMainPanel) {
        controller.setMainPanel(ecsMainPanel);
        if (ecsMainPanel instanceof ActivityCentersPanel) {
            ((ActivityCentersPanel)ecsMainPanel).setHeaderController(controller);
        }
    }

    public void showMenu(boolean visible) {
        if (visible) {
            UIUtil.showPopupFor(menuPanel, dropdownButton);
        } else {
            UIUtil.dismissPopup(menuPanel);
        }
    }

    /**
     * Flat, borderless, unfocusable link-style button that shows the hover color and a hand cursor
     * while the mouse is over it.
     */
    private class DropdownMenuLink extends JButton {
        public DropdownMenuLink(AbstractAction action) {
            super(action);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setForeground(i18n.getColor("ecs-fg-color"));
            setHorizontalAlignment(SwingConstants.LEFT);
            setFocusable(false);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    super.mouseEntered(e);
                    DropdownMenuLink.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    DropdownMenuLink.this.setForeground(i18n.getColor("ecs-link-hover"));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    super.mouseExited(e);
                    onClearHover();
                }
            });
        }

        private void onClearHover() {
            DropdownMenuLink.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            DropdownMenuLink.this.setForeground(i18n.getColor("ecs-fg-color"));
        }

        /**
         * Lets the popup's click listener restore the normal look without waiting for a mouse-exit
         * event.
         */
        public void clearHover() {onClearHover();}
    }


    private JComponent createMenuPopup() {
        // With auto-login the logout link is left out, so the popup holds two rows and is 35
        // pixels tall instead of 65 for three.
        boolean autoLogin = UIModule.isAutoLogin();
        menuPanel = new JPanel(new MigLayout("insets 0"));
        menuPanel.setOpaque(false);
        menuPanel.setBorder(new RoundedBorder(i18n.getColor("preferences-menu-border-color"), 2, 4, 0, i18n.getColor("preferences-menu-bg-color")));
        menuPanel.setPreferredSize(new Dimension(110, autoLogin ? 35 : 65));
        // Whenever UIUtil reports the popup removed, the dropdown toggle's button mode is reset to
        // 0, keeping the toggle in step with the popup.
        menuPanel.addPropertyChangeListener("UiUtil_RemovedFloater", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                ((ToggleAction)dropdownButton.getAction()).setButtonMode(0);
            }
        });

        logoutButton = new DropdownMenuLink(controller.getLogoutAction());
        // Shared by all three links: a click also clicks the dropdown button so its action runs as
        // if pressed, then clears every link's hover look. The fields are read at click time, so
        // preferenceButton and aboutButton can be assigned after this.
        final ActionListener hideDialogOnClickListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dropdownButton.doClick();
                aboutButton.clearHover();
                preferenceButton.clearHover();
                logoutButton.clearHover();
            }
        };

        preferenceButton = new DropdownMenuLink(controller.getShowPreferencesAction());
        aboutButton = new DropdownMenuLink(controller.getShowAboutAction());
        logoutButton.addActionListener(hideDialogOnClickListener);
        aboutButton.addActionListener(hideDialogOnClickListener);
        preferenceButton.addActionListener(hideDialogOnClickListener);
        menuPanel.add(preferenceButton, "wrap");
        if (!autoLogin) {
            menuPanel.add(logoutButton, "wrap");
        }
        menuPanel.add(aboutButton, "wrap, gapbottom 2");
        componentBox.registerPanel(ECSPanelProperty.MenuPanel, menuPanel);
        return menuPanel;
    }

    private JComponent createLogo() {
        // Two columns pushed right and two rows pushed down: the logo spans both columns in the
        // first row, and the user label and a 21-pixel dropdown button share the second.
        JPanel logoPanel = new JPanel(new MigLayout("", "push[]0![]0!", "push[]0![]0!"));
        ImageIcon icon = i18n.getIcon("logo-icon");
        JLabel label = new JLabel(icon);
        label.setOpaque(false);
        logoPanel.add(label, "wrap, span 2, right");
        JLabel userLabel = componentBox.createLabel("", null, false, ECSPanelProperty.UserLabel, ECSPanelProperty.None, i18n.getColor("ecs-fg-color"), i18n.getFont("dashboard-label-font"));
        userLabel.setName("dashboard-user-label");
        userLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        logoPanel.add(userLabel, "right, growx, wmin 76");

        dropdownButton = new ToggleIconButton(i18n, controller.getDropdownAction());
        logoPanel.add(dropdownButton, "right, shrink, gapx 0, w 21!");
        logoPanel.setOpaque(false);
        return logoPanel;
    }

    /**
     * Both set overloads pass their bindings straight to the ComponentBox; setTitle is a
     * one-binding case of the text form.
     */
    public void set(IBound.TextBinding... textBindings) {
        componentBox.set(textBindings);
    }

    public void set(IBound.VisibleBinding... visibleBindings) {
        componentBox.set(visibleBindings);
    }


    /**
     * Each activity action gets a colored button labeled with the localized enum stored under the
     * ActivityCenter simple-name key. The first button carries "split N" so all N share one cell,
     * e.g. "split 3" for three actions, each with a 10-pixel gap; an empty list gives an empty
     * toolbar.
     */
    public JPanel createToolBar() {
        List<ToggleAction> actions = controller.getActivityActions();
        JPanel toolbar = new JPanel();
        toolbar.setBackground(getBackground());
        toolbar.setLayout(new MigLayout("insets 0", "0![left]10![grow, right]4!", "0[bottom, grow, fill]0"));
        boolean first = true;
        for (ToggleAction action : actions) {
            JButton button = new JButton();
            GuiConfigurator.configColored(i18n, button, action, i18n.x((Enum) action.getValue(ActivityCentersPanel.ActivityCenter.class.getSimpleName())));
            if (first) {
                toolbar.add(button, "split " + actions.size() + ", gap 10, l");
            } else {
                toolbar.add(button,   "gap 10 , l");
            }
            button.setFont(i18n.getFont("ecs-bold-font"));
            first = false;
        }
        return toolbar;
    }

    /**
     * Reconfigures the existing navigation toggle with a new action; menuButton exists only once
     * createTitle has run in the constructor.
     */
    protected void setMenuAction(ToggleAction action) {
        GuiConfigurator.configIconButton(i18n, menuButton, action);
    }

}
