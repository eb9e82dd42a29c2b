/*
 * Dims and undims a set of Swing components together by writing an "isDimmed" client property on
 * each one. Components join the group through add, which attaches a listener looked up by the
 * component's exact runtime class, so only plain JLabel and JButton instances get one. dim then
 * sets the property, and those listeners turn it into a color and icon swap on a label or an
 * Action value on a button. createDimmable only records a keyed Dimmable, which must still be
 * passed to add to take part in dim.
 */
package com.emc.ecs.ui.components.dimming;

import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DimGroup<T> {

    private final ArrayList<Dimmable> dimmables = Lists.newArrayList();

    /**
     * Keyed by exact class, not by subtype: a JLabel subclass finds no entry, and Swing ignores
     * the null listener then passed to addPropertyChangeListener.
     */
    private final Map<Class<? extends JComponent>, PropertyChangeListener> typeToPropertyChangeListenerMap = Maps.newHashMap();

    /**
     * Lets setSpecificDimmableIsAlwaysDimmed find Dimmables by key; an entry here is not in
     * dimmables until add is called with it.
     */
    private final Map<T, Dimmable> keyToDimmable = Maps.newHashMap();

    private final I18Ner i;

    public DimGroup(I18Ner i) {
        this.i = i;

        typeToPropertyChangeListenerMap.put(JLabel.class, new LabelPropertyChangeListener());
        typeToPropertyChangeListenerMap.put(JButton.class, new ButtonPropertyChangeListener());
    }

    public static class Dimmable {

        private final JComponent dimmableObject;

        private boolean alwaysDimmed;

        public boolean isAlwaysDimmed() {
            return alwaysDimmed;
        }

        public void setAlwaysDimmed(boolean alwaysDimmed) {
            this.alwaysDimmed = alwaysDimmed;
        }

        public JComponent getDimmableObject() {
            return dimmableObject;
        }

        public Dimmable(JComponent dimmableObject, boolean alwaysDimmed) {
            this.dimmableObject = dimmableObject;
            this.alwaysDimmed = alwaysDimmed;
        }
    }

    /**
     * The key must have gone through createDimmable first, otherwise get returns null and this
     * throws NullPointerException; the flag is only stored, and dim does not read it.
     */
    public void setSpecificDimmableIsAlwaysDimmed(T key, boolean isDimmed) {
        keyToDimmable.get(key).setAlwaysDimmed(isDimmed);
    }

    /**
     * Creates a dimmable with the given key
     *
     * @param dimmable
     * 		- the controlled object
     * @param key
     * 		- the key of the object
     *
     * @return the new new Dimmable
     */
    public Dimmable createDimmable(JComponent dimmable, T key) {
        Dimmable newDimmable = new Dimmable(dimmable, false);
        keyToDimmable.put(key, newDimmable);
        return newDimmable;
    }

    public void add(Dimmable dimmable) {
        dimmables.add(dimmable);
        dimmable
                .getDimmableObject()
                .addPropertyChangeListener(typeToPropertyChangeListenerMap.get(dimmable.getDimmableObject().getClass()));
    }

    /**
     * Each child is cast to JComponent, so a plain AWT child throws ClassCastException after
     * earlier children were already added; children added here get no key.
     */
    public void add(JPanel panel) {
        for (Component component : panel.getComponents()) {
            JComponent dimmable = (JComponent) component;
            dimmables.add(new Dimmable(dimmable, false));
            dimmable.addPropertyChangeListener(typeToPropertyChangeListenerMap.get(dimmable.getClass()));
        }
    }

    /**
     * Dims or undims all the objects in the group
     * (Sets a property to all the objects in the group)
     *
     * @param isDimmed
     * 		- the new isDimmed state of the group
     */
    public void dim(boolean isDimmed) {
        for (Dimmable dimmable : dimmables) {
            // Swing fires a property change only when the value differs from the previous one, so
            // dimming an already dimmed label does not run its listener again and does not
            // overwrite its saved origColor with the dimmed color.
            dimmable.getDimmableObject().putClientProperty("isDimmed", isDimmed);
        }
    }

    private class ButtonPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("isDimmed".equals(evt.getPropertyName())) {
                // The unboxing cast needs a Boolean; a button without an Action throws
                // NullPointerException on the next line.
                boolean isDimmed = (Boolean) evt.getNewValue();
                ((JButton) evt.getSource()).getAction().putValue("isDimmed", isDimmed);
            }
        }
    }

    private class LabelPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            JLabel label = (JLabel) evt.getSource();
            if ("isDimmed".equals(evt.getPropertyName())) { // check if the dimmed state changed
                boolean isDimmed = (Boolean) evt.getNewValue();
                if (isDimmed) { // if dimmed, store the current color as origColor and set the dimmed color
                    label.putClientProperty("origColor", label.getForeground());
                    label.setForeground(i.getColor("dashboard-dimmed"));
                } else if (label.getClientProperty("origColor") != null) {
                    label
                            .setForeground((Color) ((JComponent) evt.getSource()).getClientProperty("origColor"));
                }
                if (label.getIcon() != null) {
                    // The cast needs an ImageIcon; the new icon is looked up by the current icon's
                    // description plus "-dimmed" when dimming, or by the bare description when
                    // undimming.
                    ImageIcon icon = (ImageIcon) label.getIcon();
                    String iconDescription = icon.getDescription();
                    label.setIcon(
                            i.getIcon(iconDescription + (isDimmed ? "-dimmed" : "")));
                }
            }
        }
    }
}
