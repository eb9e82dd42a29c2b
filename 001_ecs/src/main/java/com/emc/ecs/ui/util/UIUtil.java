/*
 * Gathers Swing helpers: sizing buttons to their icons, a digit-only document filter, and popups
 * placed on the root pane's popup layer. Every popup shown is recorded in a static set so
 * dismissPopups can remove all of them at once. dismissPopup announces each removal through a
 * property change named by REMOVED_FLOATING_COMPONENT.
 */
package com.emc.ecs.ui.util;

import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class UIUtil {
    /**
     * Holds the components currently shown as popups; a component leaves the set when dismissPopup
     * finds its root pane.
     */
    private final static Set<JComponent> floatingComponents = Sets.newHashSet();

    public static final String REMOVED_FLOATING_COMPONENT = "UiUtil_RemovedFloater";

    public static void snapSizeToIcon(final AbstractButton button, Icon icon) {

        snapSizeToIconInternal(button, icon);

        // The button must have an Action. Whenever that action's SmallIcon changes, the maximum
        // size is snapped again to the new icon, which must be an ImageIcon.
        button.getAction().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("SmallIcon".equals(evt.getPropertyName())) {
                    ImageIcon icon = (ImageIcon) evt.getNewValue();
                    snapSizeToIconInternal(button, icon);
                }
            }
        });
    }

    protected static void snapSizeToIconInternal(final AbstractButton button, Icon icon) {
        Dimension maximumSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
        button.setMaximumSize(maximumSize);
    }

    public static DocumentFilter createDigitOnlyFilter() {
        return new DigitOnlyDocFilter();
    }

    public static class DigitOnlyDocFilter extends DocumentFilter
    {
        /**
         * Matches a possessive run of non-digits and removes it in full, so "a1-2" becomes "12"
         * for both typed and pasted text.
         */
        private Pattern pattern = Pattern.compile("\\D++");
        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int off, String str, AttributeSet attr) throws BadLocationException {

            fb.insertString(off, removeNonDigits(str), attr);
        }
        @Override
        public void replace(DocumentFilter.FilterBypass fb, int off, int len, String str, AttributeSet attr) throws BadLocationException {

            fb.replace(off, len, removeNonDigits(str), attr);
        }
        private String removeNonDigits(String str)
        {
            return pattern.matcher(str).replaceAll("");
        }
    }

    public static void showPopupFor(JComponent component, JComponent relativeTo) {
        showPopupFor(component, relativeTo, false, 0, 0);
    }

    public static void showPopupFor(JComponent component, JComponent relativeTo, boolean useY2, int xOffset, int yOffset) {
        JRootPane root = SwingUtilities.getRootPane(relativeTo);
        // With no root pane, nothing is shown or recorded.
        if (root != null) {
            JLayeredPane layeredPane = root.getLayeredPane();
            Dimension size = component.getPreferredSize();
            Point location = relativeTo.getLocationOnScreen();
            // Converts the anchor's screen position into root-pane coordinates before the bounds
            // are built.
            SwingUtilities.convertPointFromScreen(location, root);

            Rectangle r = new Rectangle();
            // The popup sits below the anchor, or above it when useY2 is true. For example, an
            // anchor at y 200 that is 30 high, with a popup 100 high, gives y 230 below or 100
            // above, before offsets are added.
            r.setRect(xOffset + location.getX(),
                      yOffset + (useY2 ? location.getY() - size.getHeight() : location.getY() + relativeTo.getHeight()),
                      size.getWidth(),
                      size.getHeight());

            component.setBounds(r);

            // Index 0 places the component in front of the others on the popup layer.
            layeredPane.add(component, JLayeredPane.POPUP_LAYER, 0);
            floatingComponents.add(component);
        }
    }

    public static void showPopupFor(JComponent component, JComponent otherComponent, Point location) {
        JRootPane root = SwingUtilities.getRootPane(otherComponent);
        JLayeredPane layeredPane = root.getLayeredPane();
        // Treats location as screen coordinates and subtracts the top-level window's position to
        // place the popup at its preferred size.
        component.setBounds((int) location.getX() - otherComponent.getTopLevelAncestor().getLocation().x, (int) location.getY() - otherComponent.getTopLevelAncestor().getLocation().y, component.getPreferredSize().width, component.getPreferredSize().height);
        layeredPane.add(component, JLayeredPane.POPUP_LAYER, 0);
        floatingComponents.add(component);
    }

    public static void dismissPopup(JComponent component) {
        JRootPane root = SwingUtilities.getRootPane(component);
        if (root != null) {
            JLayeredPane layeredPane = root.getLayeredPane();
            layeredPane.remove(component);
            layeredPane.repaint();
            floatingComponents.remove(component);
            // Fired after removal with old value false and new value true, so listeners on the
            // component can react to being dismissed.
            component.firePropertyChange(REMOVED_FLOATING_COMPONENT, false, true);
        }
    }

    public static void dismissPopups() {
        // start with a defensive copy of the set to avoid concurrency violations
        Set<JComponent> clonedSet = new HashSet<JComponent>(floatingComponents);

        // individual dismissal of each component
        for (JComponent floatingComponent : clonedSet) {
            UIUtil.dismissPopup(floatingComponent);
        }
    }
}
