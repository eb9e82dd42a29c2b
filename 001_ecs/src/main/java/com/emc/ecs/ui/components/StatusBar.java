package com.emc.ecs.ui.components;

import com.google.inject.Inject;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel with one label whose text and icon are chosen by a state key registered through
 * addIconTextPair.
 */
public class StatusBar extends JPanel {

    private HashMap<String, IconTextPair> statesMap;
    private JLabel textWithIcon = new JLabel();
    private static final Logger log = LoggerFactory.getLogger(StatusBar.class);

    /**
     * @param textColor
     * 		the color of the text to show.
     */
    @Inject
    public StatusBar(Color textColor) {
        textWithIcon.setForeground(textColor);
        add(textWithIcon);
        statesMap = new HashMap<String, IconTextPair>();
    }

    /**
     * Changes the text and the icon according to the given state
     *
     * @param state
     * 		the state that controls changes the text/icon. State can be @nullable
     */
    public void changeText(String state) {
        // HashMap accepts a null key, so a null state finds a pair only if one was added under
        // null.
        IconTextPair pair = statesMap.get(state);
        if (pair == null) {
            // An unknown state clears the text but leaves the icon that was set last.
            textWithIcon.setText("");
            log
                    .warn("StatusBar was unable to display text for state {} as the " +
                            "state isn't found in the hashMap", state);
        } else {
            textWithIcon.setIcon(pair.getIcon());
            textWithIcon.setText(pair.getText());
        }
    }

    /**
     * Adds a state->text and icon mapping to the object
     *
     * @param state
     * 		the state that controls changes the text/icon
     * @param text
     * 		the text to display when the state is set.
     * @param icon
     * 		the icon to display when the state is set.
     *
     * @return this status bar (so it can, for example be added to a JPanel)
     */
    public StatusBar addIconTextPair(String state, String text, ImageIcon icon) {
        // Adding the same state again replaces its earlier pair. Returning this lets calls be
        // chained.
        statesMap.put(state, new IconTextPair(icon, text));
        return this;
    }

    private class IconTextPair {

        private ImageIcon icon;

        private String text;

        public IconTextPair(ImageIcon icon, String text) {
            this.icon = icon;
            this.text = text;
        }

        public ImageIcon getIcon() {
            return icon;
        }

        @SuppressWarnings("unused")
        public void setIcon(ImageIcon icon) {
            this.icon = icon;
        }

        public String getText() {
            return text;
        }

        @SuppressWarnings("unused")
        public void setText(String text) {
            this.text = text;
        }
    }

}
