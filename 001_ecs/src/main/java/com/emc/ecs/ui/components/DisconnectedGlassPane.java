/*
 * Builds a hidden, semi-transparent overlay that covers a window while the connection is lost or
 * the credentials are rejected. The constructor lays out one of two versions. The compact widget
 * version has an error icon, two stacked labels and a reconnecting indicator. The full version has
 * a fixed-size box holding an error label, the reconnecting indicator and, unless auto-login is
 * on, a logout button. setGlassPaneType then swaps the label texts and shows or hides the
 * indicator for the chosen state. The pane starts hidden and appears only when something else
 * makes it visible.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.frames.LogoutAction;
import com.emc.ecs.ui.module.UIModule;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class DisconnectedGlassPane extends JPanel {

    /**
     * Selects the set of messages that setGlassPaneType applies; SystemMismatch falls into the
     * final branch, which shows the disconnected texts without the reconnecting indicator.
     */
    public enum GlassPaneType {
        Disconnected, SystemMismatch, Authentication
    }

    private final JLabel reconnectingLabel;
    private JLabel miniGlassLabel;
    private JLabel miniGlassLabel2;
    private JLabel glassLabel;
    private final I18Ner i18n;

    public DisconnectedGlassPane(boolean isWidget, I18Ner i18n, ECSWindowManager manager, JComponent panel,
            IEventBus bus, StructuralDataModel model) {
        // Row constraints depend on the mode: the full pane places its single box after a fixed
        // 250-pixel gap, while the widget stacks four rows with gaps of 90, 10, 0 and 15 pixels
        // before them.
        super(new MigLayout("insets 0, center", "0[center]0", !isWidget ? "250![]5![]"
                : "90![]10![]0![]15![]"));
        this.i18n = i18n;
        setBackground(setTransparent(i18n.getColor("glasspane-color")));
        setVisible(false);

        // The widget uses the "-mini" variant of the loading icon.
        reconnectingLabel = new JLabel(i18n.x("reconnecting-text"),
                i18n.getIcon("loading-animation" + (isWidget ? "-mini" : "")), SwingConstants.LEFT);

        reconnectingLabel.setForeground(Color.white);
        reconnectingLabel.setFont(i18n.getFont("reconnecting-font"));
        reconnectingLabel.setOpaque(false);
        // The logout button is only added in the full layout; the widget layout never places it.
        JButton logoutButton = new JButton(new LogoutAction(i18n, manager, model, false));
        logoutButton.setBorder(new RoundedBorder(Color.black, 1, 5, 0));
        logoutButton.setBackground(i18n.getColor("button-idle-bgColor"));
        logoutButton.setOpaque(true);
        logoutButton.setText(i18n.x("logout"));
        logoutButton.setForeground(Color.white);
        logoutButton.setMinimumSize(new Dimension(100, 25));

        // Each instance creates only one of the two label sets: miniGlassLabel and miniGlassLabel2
        // in widget mode, glassLabel otherwise, which is why setGlassPaneType checks each for
        // null.
        if (isWidget) {
            miniGlassLabel = new JLabel(i18n.x("mdm"));
            miniGlassLabel2 = new JLabel(i18n.x("disconnected-text"));
            miniGlassLabel.setFont(i18n.getFont("disconnected-font"));
            miniGlassLabel2.setFont(i18n.getFont("disconnected-font"));
            miniGlassLabel.setForeground(Color.red);
            miniGlassLabel2.setForeground(Color.red);
            JLabel xLabel = new JLabel(i18n.getIcon("error-mini"));
            add(xLabel, "wrap");
            add(miniGlassLabel, "wrap");
            add(miniGlassLabel2, "wrap");
            add(reconnectingLabel);
        }
        else {

            // The inner box is fixed at 312 by 180 pixels and centered, whatever the size of the
            // window.
            JPanel internalBox = new JPanel(new MigLayout("w 312!, h 180!, center", "", "30![]13![]20![]"));
            internalBox.setBorder(new RoundedBorder(i18n.getColor("dashboard-legend-border-color"), 2, 3, 0));
            internalBox.setBackground(i18n.getColor("ecs-panel-bg-color"));
            glassLabel = new JLabel(i18n.x("mdm-disconnected"), i18n.getIcon("error-mini"), SwingConstants.LEFT);
            glassLabel.setFont(i18n.getFont("disconnected-font"));
            glassLabel.setForeground(Color.red);
            internalBox.add(glassLabel, "wrap, center");
            internalBox.add(reconnectingLabel, "center, wrap");
            // When auto-login is enabled, no logout button is offered.
            if (!UIModule.isAutoLogin()) {
                internalBox.add(logoutButton, "center");
            }
            add(internalBox, "grow");
        }
        // While the pane is visible, this listener receives the mouse events that would otherwise
        // reach the components beneath; every handler is empty, so those events are simply
        // swallowed.
        addMouseListener(emptyMouseAdapter);
    }

    private Color setTransparent(Color c) {
        // Keeps the theme color but sets its alpha to 200 of 255, so the content underneath shows
        // through faintly.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 200);
    }

    /**
     * Shows the reconnecting indicator only for Disconnected; Authentication swaps in the
     * credentials messages, and every other type restores the disconnected texts.
     */
    public void setGlassPaneType(GlassPaneType glassPaneType) {
        if (glassPaneType == GlassPaneType.Disconnected) {
            reconnectingLabel.setVisible(true);
            if (glassLabel != null) {
                glassLabel.setText(i18n.x("mdm-disconnected"));
            }
            if (miniGlassLabel != null) {
                miniGlassLabel.setText(i18n.x("mdm"));
                miniGlassLabel2.setText(i18n.x("disconnected-text"));
            }
        }
        else if (glassPaneType == GlassPaneType.Authentication) {
            reconnectingLabel.setVisible(false);
            if (glassLabel != null) {
                glassLabel.setText(i18n.x("credentials_invalid"));
            }
            if (miniGlassLabel != null) {
                miniGlassLabel.setText(i18n.x("credentials"));
                miniGlassLabel2.setText(i18n.x("invalid"));
            }
        }
        else {
            reconnectingLabel.setVisible(false);
            if (miniGlassLabel != null) {
                miniGlassLabel.setText(i18n.x("mdm"));
                miniGlassLabel2.setText(i18n.x("disconnected-text"));
            }
            if (glassLabel != null) {
                glassLabel.setText(i18n.x("mdm-disconnected"));
            }
        }
    }

    /**
     * One instance is shared by all panes; the wheel and motion overrides exist only because it
     * extends MouseAdapter, since addMouseListener registers it for click, press, release, enter
     * and exit events.
     */
    public static MouseListener emptyMouseAdapter = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }
    };
}
