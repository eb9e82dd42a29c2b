/*
 * Applies a themed look to Swing components, reading every color, font and icon by key from the
 * I18Ner the caller passes in. Buttons are bound to a ToggleAction, and listeners on that action
 * keep the button's background, foreground and border colors in step when the action later changes
 * its "bgColor", "fgColor" or "borderColor" values. Checkboxes, radio buttons and text fields
 * watch a SEMI_SELECTED client property to switch into and out of a mixed-state look. Further
 * helpers add MigLayout spacers and separators, build collapsible accordion sections and restyle
 * scroll bars, labels, text panes and text areas. The class keeps no mutable static state; all
 * effects live on the components and actions it is given.
 */
package com.emc.ecs.ui.util;

import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.components.ButtonState;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.SwingUtilities2;

public class GuiConfigurator {
    public static final Boolean SHOW_UPPER_SEPARATOR = true;

    /**
     * Used only by the accordion toggle, to report an exception thrown by its postExpandCall.
     */
    protected static final Logger log = LoggerFactory.getLogger(GuiConfigurator.class);

    /**
     * Client property name that checkboxes, radio buttons and text fields configured here listen
     * on; setting it with putClientProperty fires the change. TRUE gives the mixed look and FALSE
     * restores the normal look. For radio buttons and text fields, a HashSet of peers gives the
     * mixed look and also resets every peer on the next click or edit.
     */
    public static final String SEMI_SELECTED = "SEMI_SELECTED";

    //Icon button
    // Binds the action to the button and styles it as a borderless icon-only
    // button, sized to its icon, with a disabled icon taken from the action prefix.
    public static AbstractButton configIconButton(I18Ner i18n, AbstractButton button,
            ToggleAction action
    ) {
        // setAction copies the action's icon and text onto the button, so it must run before the
        // styling below and before snapSizeToIcon, which reads button.getIcon().
        button.setAction(action);
        action.setIsIconAction(true);
        button.setBorderPainted(false);
        ImageIcon icon = getDisabledIcon(i18n, action);
        button.setDisabledIcon(icon);
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.setBackground(i18n.getColor("ecs-panel-bg-color"));
        button.setForeground(i18n.getColor("ecs-fg-color"));
        UIUtil.snapSizeToIcon(button, button.getIcon());
        ButtonState.bindChangeListener(button);

        return button;
    }

    /**
     * Tries "<prefix>-disabled" and falls back to "<prefix>-0-disabled". For example, prefix
     * "save" tries "save-disabled" and then "save-0-disabled". If both lookups give null, null is
     * returned and passed on to setDisabledIcon.
     */
    private static ImageIcon getDisabledIcon(I18Ner i18n, ToggleAction action) {
        ImageIcon icon;
        icon = i18n.getIcon(action.getActionPrefix()+ "-disabled");
        if (icon == null) {
            icon = i18n.getIcon(action.getActionPrefix()+ "-0-disabled");
        }
        return icon;
    }

    /**
     * Fluent styler: the constructor applies the base look, and each chained call changes the
     * button at once and returns this. Order matters: snappedToIconSize needs withIcon to have run
     * first, and textOnly and noText overwrite each other, so the last one wins. Typical use is
     * configButton(i18n, b, a).withIcon().snappedToIconSize().
     */
    public static class ButtonConfigurator {
        private final I18Ner i18n;
        private final AbstractButton button;
        private final ToggleAction action;

        public ButtonConfigurator(I18Ner i18n, AbstractButton button, ToggleAction action) {
            this.i18n = i18n;
            this.button = button;
            this.action = action;
            // The base theme colors set here are replaced if withColors is chained later.
            button.setBackground(i18n.getColor("ecs-panel-bg-color"));
            button.setForeground(i18n.getColor("ecs-fg-color"));
            button.setHorizontalAlignment(SwingConstants.LEADING);
            button.setAction(action);
            // The custom UI changes only how disabled text is painted. Enabled painting is left to
            // BasicButtonUI.
            button.setUI(new ToggleActionBasicButtonUI(i18n, action));
            ImageIcon icon = getDisabledIcon(i18n, action);
            button.setDisabledIcon(icon);
            // The empty border drops the look-and-feel border; withRoundedBorder can replace it
            // later.
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setFocusPainted(false);
        }

        public static ButtonConfigurator configButton(I18Ner i18n, AbstractButton button, ToggleAction action) {
            return new ButtonConfigurator(i18n, button, action);
        }

        /**
         * Marks the action as an icon action, which is the flag snappedToIconSize checks. It then
         * strips border, focus and content fill so only the icon shows.
         */
        public ButtonConfigurator withIcon() {
            action.setIsIconAction(true);
            button.setBorderPainted(false);
            button.setFocusable(false);
            button.setContentAreaFilled(false);
            ButtonState.bindChangeListener(button);
            return this;
        }

        /**
         * Precondition: withIcon (or any other call to setIsIconAction(true)) must have run,
         * otherwise this throws rather than resizing a text button.
         */
        public ButtonConfigurator snappedToIconSize() {
            if (!action.isIconAction())
                throw new UnsupportedOperationException(String.format("%s isn't an icon action", action.getActionPrefix()));
            UIUtil.snapSizeToIcon(button, button.getIcon());
            return this;
        }
        /**
         * Colors come from the action's "bgColor" and "fgColor" values, which are color keys
         * resolved through i18n, not Color objects. The listener stays on the action so later key
         * changes recolor the button. setOpaque(true) makes the background actually paint.
         */
        public ButtonConfigurator withColors() {
            button.setBackground(i18n.getColor((String)action.getValue("bgColor")));
            button.setForeground(i18n.getColor((String)action.getValue("fgColor")));
            PropertyChangeListener buttonColorChangeListener = new PropertyChangeListener() {
                /**
                 * This method gets called when a bound property is changed (Background/Foreground of Button).
                 *
                 * @param evt A PropertyChangeEvent object describing the event source
                 *            and the property that has changed.
                 */
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The event's new value is a color key, so it is resolved through i18n again;
                    // events for other property names are ignored.
                    if ("bgColor".equals(evt.getPropertyName())) {
                        button.setBackground(i18n.getColor((String)evt.getNewValue()));
                    } else if ("fgColor".equals(evt.getPropertyName())) {
                        button.setForeground(i18n.getColor((String)evt.getNewValue()));
                    }
                }
            };

            action.addPropertyChangeListener(buttonColorChangeListener);
            button.setOpaque(true);
            return this;
        }
        /**
         * The border color key is read from the action's "borderColor" value. The listener
         * recolors the existing border in place instead of installing a new one.
         */
        public ButtonConfigurator withRoundedBorder(int verticalPad, int horizontalPad) {
            Color color = i18n.getColor((String) action.getValue("borderColor"));
            button.setBorder(new RoundedBorder(color, 1, 8, verticalPad, horizontalPad, true));
            PropertyChangeListener buttonColorChangeListener = new PropertyChangeListener() {
                /**
                 * This method gets called when a bound property is changed (Border color of Button).
                 *
                 * @param evt A PropertyChangeEvent object describing the event source
                 *            and the property that has changed.
                 */
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The cast assumes the button still carries the RoundedBorder installed above;
                    // any other border type here would throw ClassCastException.
                    if ("borderColor".equals(evt.getPropertyName())) {
                        ((RoundedBorder) button.getBorder()).setColor(
                                i18n.getColor((String) evt.getNewValue()));
                    }
                }
            };

            action.addPropertyChangeListener(buttonColorChangeListener);
            return this;
        }

        /**
         * Clears the icon and sets SHOW_ONLY_TEXT to true; noText does the opposite, so whichever
         * runs last decides the button's content.
         */
        public ButtonConfigurator textOnly() {
            button.setIcon(null);
            action.putValue("SHOW_ONLY_TEXT", true);
            return this;
        }

        public ButtonConfigurator noText() {
            action.putValue("SHOW_ONLY_TEXT", false);
            button.setText("");
            return this;
        }
    }

    /**
     * MigLayout constraints: the spacer spans the whole row, ends it and pushes vertically to soak
     * up extra height. This keeps the rows above it at the top, and the panel must use MigLayout.
     */
    public static void addPushySpacer(JPanel panel) {
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        spacer.setMaximumSize(new Dimension(1, 1));
        panel.add(spacer, "span, wrap, pushy");
    }

    /**
     * pushx lets the spacer take spare horizontal space. hidemode 3 removes it from layout when
     * invisible, which is why it is returned so callers can toggle it.
     */
    public static JPanel addPushxSpacer(JPanel panel) {
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        spacer.setMaximumSize(new Dimension(1000, 1));
        panel.add(spacer, "pushx, hidemode 3");
        return spacer;
    }

    /**
     * Only a maximum width is set and no push constraint is given, so this spacer does not claim
     * spare width.
     */
    public static JPanel addPushxSpacer(JPanel panel, int width) {
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        spacer.setMaximumSize(new Dimension(width, 1));
        panel.add(spacer, "hidemode 3");
        return spacer;
    }

    /**
     * Default padding is 5 vertical and 28 horizontal, with a border shown.
     */
    public static AbstractButton configColored(I18Ner i18n,
            AbstractButton button,
            ToggleAction action,
            String text
    ) {
        return configColored(i18n, button, action, text, 5,28, true);
    }

    public static AbstractButton configColored(I18Ner i18n,
            AbstractButton button,
            ToggleAction action,
            String text,
            int verticalPad,
            int horizontalPad
    ) {
        return configColored(i18n, button, action, text, verticalPad, horizontalPad, true);
    }

    public static AbstractButton configColored(final I18Ner i18n,
            final AbstractButton button,
            ToggleAction action,
            String text,
            int verticalPad,
            int horizontalPad,
            boolean showBorder
    ) {
        // hideIcon is always true here, so buttons styled by configColored are always text-only.
        initButton(button, action, i18n, verticalPad, horizontalPad, showBorder, true);

        button.setUI(new ToggleActionBasicButtonUI(i18n, action));

        PropertyChangeListener buttonColorChangeListener = new PropertyChangeListener() {
            /**
             * This method gets called when a bound property is changed (Background/Foreground/Border color of Button).
             *
             * @param evt A PropertyChangeEvent object describing the event source
             *            and the property that has changed.
             */
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("bgColor".equals(evt.getPropertyName())) {
                    button.setBackground(i18n.getColor((String)evt.getNewValue()));
                } else if ("fgColor".equals(evt.getPropertyName())) {
                    button.setForeground(i18n.getColor((String)evt.getNewValue()));
                } else if ("borderColor".equals(evt.getPropertyName())) {
                    // When showBorder is false the button has an empty border, so the cast is
                    // skipped to avoid ClassCastException.
                    if (showBorder) {
                        ((RoundedBorder) button.getBorder()).setColor(
                                i18n.getColor((String)evt.getNewValue()));
                    }
                }
            }
        };

        action.addPropertyChangeListener(buttonColorChangeListener);
        ButtonState.bindChangeListener(button);
        // Text is set last because setAction in initButton copied the action's text onto the
        // button; this overrides it.
        button.setText(text);
        return button;
    }

    private static AbstractButton initButton(AbstractButton button,
            ToggleAction action,
            I18Ner i18n,
            int verticalPad,
            int horizontalPad,
            boolean showBorder,
            boolean hideIcon) {
        // setAction must come before initColoredButton: it restores the action's icon, and
        // initColoredButton then clears it when hideIcon is true.
        button.setAction(action);
        button.setFocusPainted(false);
        initColoredButton(i18n, button, action, verticalPad, horizontalPad, showBorder, hideIcon);
        return button;
    }

    private static AbstractButton initColoredButton(I18Ner i18n,
            AbstractButton button,
            ToggleAction action,
            int verticalPad,
            int horizontalPad,
            boolean showBorder,
            boolean hideIcon
    ) {
        if (hideIcon) {
            button.setIcon(null);
            action.putValue("SHOW_ONLY_TEXT", true);
        }
        // Either a RoundedBorder colored by the action's "borderColor" key with the given padding,
        // or an empty border. Later listeners that cast the border depend on which one was chosen.
        button.setBorder((showBorder)?new RoundedBorder(
                i18n.getColor((String)action.getValue("borderColor")),
                1, 8, verticalPad, horizontalPad, true)
                :BorderFactory.createEmptyBorder());
        button.setBackground(i18n.getColor((String)action.getValue("bgColor")));
        button.setForeground(i18n.getColor((String)action.getValue("fgColor")));
        return button;
    }

    /**
     * Button UI that paints disabled text in the button's own foreground color instead of the
     * look-and-feel's disabled style. Enabled buttons fall through to BasicButtonUI unchanged.
     */
    private static class ToggleActionBasicButtonUI extends BasicButtonUI {
        private final I18Ner i18n;
        private final ToggleAction action;

        public ToggleActionBasicButtonUI(I18Ner i18n, ToggleAction action) {
            this.i18n = i18n;
            this.action = action;
        }

        protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
            AbstractButton b = (AbstractButton) c;
            ButtonModel model = b.getModel();

            if (model.isEnabled()) {
                super.paintText(g, c, textRect, text);
                return;
            }

            // The baseline is textRect.y plus the font ascent, shifted one pixel up and one left.
            // Passing the mnemonic index lets that character be underlined.
            FontMetrics fm = SwingUtilities2.getFontMetrics(c, g);
            int mnemonicIndex = b.getDisplayedMnemonicIndex();

            g.setColor(b.getForeground());
            SwingUtilities2
                    .drawStringUnderlineCharAt(c, g, text, mnemonicIndex, textRect.x - 1, textRect.y
                            + fm.getAscent() - 1);
        }
    }

    /**
     * Varargs: with no checkboxes nothing happens. The unchecked and checked icons cover the
     * normal states, and the SEMI_SELECTED listener swaps the unselected icon for the mixed one.
     * Values other than TRUE or FALSE are ignored.
     */
    public static void configCheckbox(final I18Ner i18n, final JCheckBox... checkBoxes) {
        for (final JCheckBox checkBox : checkBoxes) {
            checkBox.setMargin(new Insets(0, 0, 0, 0));
            checkBox.setBackground(i18n.getColor("checkbox-bg"));
            checkBox.setForeground(i18n.getColor("checkbox-fg"));
            checkBox.setFont(i18n.getFont("checkbox-font"));
            checkBox.setIcon(i18n.getIcon("checkbox-unchecked"));
            checkBox.setSelectedIcon(i18n.getIcon("checkbox-checked"));
            checkBox.setFocusable(false);
            checkBox.addPropertyChangeListener(SEMI_SELECTED, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (Boolean.TRUE.equals(evt.getNewValue())) {
                        checkBox.setIcon(i18n.getIcon("checkbox-semi"));
                    } else if (Boolean.FALSE.equals(evt.getNewValue())) {
                        checkBox.setIcon(i18n.getIcon("checkbox-unchecked"));
                    }
                }
            });
            // Any click restores the unchecked icon, which clears a mixed look. The checked state
            // is unaffected because the selected icon is drawn while selected.
            checkBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBox.setIcon(i18n.getIcon("checkbox-unchecked"));
                }
            });
        }
    }

    /**
     * Same scheme as configCheckbox, plus a HashSet value carrying peer radio buttons. When that
     * value arrives, this button shows the mixed icon, and its next click resets the unselected
     * icon on every peer in the set.
     */
    public static JRadioButton configRadioButton(final JRadioButton radioButton, final I18Ner i18n) {
        radioButton.setBackground(i18n.getColor("radio-bg"));
        radioButton.setForeground(i18n.getColor("radio-fg"));
        radioButton.setFont(i18n.getFont("radio-font"));
        radioButton.setFocusable(false);
        radioButton.setSelectedIcon(i18n.getIcon("radio-selected"));
        radioButton.setIcon(i18n.getIcon("radio-unselected"));
        radioButton.addPropertyChangeListener(SEMI_SELECTED, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (Boolean.TRUE.equals(evt.getNewValue())) {
                    radioButton.setIcon(i18n.getIcon("radio-semi"));
                } else if (Boolean.FALSE.equals(evt.getNewValue())) {
                    radioButton.setIcon(i18n.getIcon("radio-unselected"));
                } else if (evt.getNewValue() instanceof HashSet) {
                    radioButton.setIcon(i18n.getIcon("radio-semi"));
                    // Unchecked cast: the set is expected to hold only JRadioButton instances.
                    final HashSet<JRadioButton> radioButtons = (HashSet<JRadioButton>) evt.getNewValue();
                    radioButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            for (JRadioButton button : radioButtons) {
                                button.setIcon(i18n.getIcon("radio-unselected"));
                            }
                        }
                    });
                }
            }
        });

        // A plain click restores the unselected icon, clearing the mixed look on this button.
        radioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                radioButton.setIcon(i18n.getIcon("radio-unselected"));
            }
        });

        return radioButton;
    }

    /**
     * Full-width horizontal rule: spans the row, grows with it, is exactly 1 px high, ends the row
     * and leaves a 10 px gap below.
     */
    public static void addSeparator(I18Ner i18n, JPanel panel) {
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setForeground(i18n.getColor("separator"));

        panel.add(separator, "span, gapx 0, growx, pushx, h 1!, wrap, gapbottom 10");
    }
    /**
     * Vertical rule, exactly 1 px wide, that fills the available height; it is returned so callers
     * can hide or move it.
     */
    public static JSeparator addVSeparator(I18Ner i18n, JPanel panel) {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setForeground(i18n.getColor("separator"));

        panel.add(separator, "growy, pushy, w 1!");
        return separator;
    }

    /**
     * Same as the full-width rule but fixed at exactly width pixels, for example "w 300!" for 300,
     * and without growx.
     */
    public static void addSeparator(I18Ner i18n, JPanel panel, int width) {
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setForeground(i18n.getColor("separator"));

        panel.add(separator, "span, gapx 0, h 1!, wrap, gapbottom 10, w "+width+"!");
    }

    /**
     * honorDisplayProperties makes the HTML text use the component's font and foreground.
     * Disabling the pane stops editing, and setting the disabled text color to the foreground
     * keeps it from looking greyed out.
     */
    public static void configTextPanes(I18Ner i18n, JTextPane... titleTextPanes) {
        for (JTextPane titleTextPane : titleTextPanes) {
            titleTextPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
            titleTextPane.setContentType("text/html");
            titleTextPane.setEnabled(false);
            titleTextPane.setOpaque(false);
            titleTextPane.setForeground(i18n.getColor("ecs-fg-color"));
            titleTextPane.setDisabledTextColor(i18n.getColor("ecs-fg-color"));
            titleTextPane.setFont(i18n.getFont("ecs-text-pane-font"));
        }
    }

    /**
     * A columns value of zero or less leaves the column count untouched; the two-argument overload
     * passes -1 for this. The 1x19 minimum keeps fields from collapsing in tight layouts.
     */
    public static void configTextFields(final I18Ner i18n, final int columns, final JTextField... textFields) {
        for (final JTextField textField : textFields) {
            textField.setBackground(i18n.getColor("text-field-bg"));
            textField.setForeground(i18n.getColor("text-field-fg"));
            textField.setMinimumSize(new Dimension(1, 19));
            textField.setBorder(BorderFactory.createEmptyBorder());
            if (columns > 0) {
                textField.setColumns(columns);
            }
            textField.addPropertyChangeListener(SEMI_SELECTED, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (Boolean.TRUE.equals(evt.getNewValue())) {
                        textField.setBackground(i18n.getColor("text-field-semi-bg"));
                        textField.setBorder(BorderFactory.createLineBorder(i18n.getColor("text-field-semi-border"), 1));
                        // The first edit after entering the mixed look restores only the
                        // background; the line border stays until SEMI_SELECTED is set to FALSE.
                        textField.getDocument().addDocumentListener((new TextChangeAdapter() {
                            @Override
                            public void updateText(DocumentEvent e) {
                                textField.setBackground(i18n.getColor("text-field-bg"));
                            }
                        }));
                    } else if (Boolean.FALSE.equals(evt.getNewValue())) {
                        textField.setBackground(i18n.getColor("text-field-bg"));
                        textField.setBorder(BorderFactory.createEmptyBorder());
                    } else if (evt.getNewValue() instanceof HashSet) {
                        textField.setBackground(i18n.getColor("text-field-semi-bg"));
                        textField.setBorder(BorderFactory.createLineBorder(i18n.getColor("text-field-semi-border"), 1));
                        // With a set of peers, any edit in this field resets background and border
                        // on every field in the set. This field is reset only if the set contains
                        // it.
                        final HashSet<JTextField> textFields = (HashSet<JTextField>) evt.getNewValue();
                        textField.getDocument().addDocumentListener((new TextChangeAdapter() {
                            @Override
                            public void updateText(DocumentEvent e) {
                                for (JTextField textField : textFields) {
                                    textField.setBackground(i18n.getColor("text-field-bg"));
                                    textField.setBorder(BorderFactory.createEmptyBorder());
                                }
                            }
                        }));
                    }
                }
            });
        }
    }

    public static void configTextFields(final I18Ner i18n, final JTextField... textFields) {
        configTextFields(i18n, -1, textFields);
    }

    /**
     * Wraps the title string in a label and delegates with collapsed state, icon on the left and
     * zero left gap.
     */
    public static JPanel configAccordionTitle(final I18Ner i18n,
            JPanel title,
            String titleText,
            final JPanel innerPanel,
            int height, String colorPrefix, final boolean showUpperSeparator,
            final Callable postExpandCall) {
        JLabel titleTextLabel = new JLabel(titleText);
        titleTextLabel.setForeground(i18n.getColor("ecs-fg-color"));
        return configAccordionTitle(i18n, title, titleTextLabel, innerPanel, height, colorPrefix, showUpperSeparator, postExpandCall, false, false, 0);
    }

    public static JPanel configAccordionTitle(final I18Ner i18n,
            JPanel title,
            String titleText,
            final JPanel innerPanel,
            int height, String colorPrefix, final boolean showUpperSeparator,
            final Callable postExpandCall,
            boolean expended,
            boolean iconOnRight,
            int gapOnLeft) {
        JLabel titleTextLabel = new JLabel(titleText);
        titleTextLabel.setForeground(i18n.getColor("ecs-fg-color"));
        return configAccordionTitle(i18n, title, titleTextLabel, innerPanel, height, colorPrefix, showUpperSeparator, postExpandCall, expended, iconOnRight, gapOnLeft);
    }

    /**
     * Builds a collapsible section. The header row holds the toggle button and title, followed by
     * an optional upper separator, the inner panel and a lower separator. Clicking the button
     * flips the inner panel's visibility, keeps the upper separator in step, then runs
     * postExpandCall. An exception from postExpandCall is logged and not rethrown.
     */
    public static JPanel configAccordionTitle(final I18Ner i18n,
            JPanel title,
            JComponent titleText,
            final JPanel innerPanel,
            int height, String colorPrefix, final boolean showUpperSeparator,
            final Callable postExpandCall,
            boolean expended,
            final boolean openIconOnRight, int gapOnLeft) {
        // No insets; two columns 10 px apart with the second growing. The first row is fixed at
        // height, and the rows below have zero gaps. For example, height 30 gives row constraints
        // "[30!]0![]0![][]".
        title.setLayout(new MigLayout("insets 0", "[]10[grow]", "[" + height + "!]0![]0![][]"));
        // Keeps the header at least height pixels tall while keeping its current width.
        title.setSize(title.getWidth(), height);
        title.setMinimumSize(new Dimension(title.getWidth(), height));
        final JSeparator upperSeparator = createSeparator(i18n.getColor(colorPrefix + "-separator"));

        ToggleAction action = new ToggleAction(i18n, "", colorPrefix + "-accordion-button",
                true, false, false, 2, expended ? 1 : 0) {
            @Override
            public void onActionPerformed(java.awt.event.ActionEvent event) {
                innerPanel.setVisible(!innerPanel.isVisible());
                if (showUpperSeparator) {
                    upperSeparator.setVisible(innerPanel.isVisible());
                }
                if (postExpandCall != null) {
                    try {
                        postExpandCall.call();
                    } catch (Exception e) {
                        log.error("error in performing action on accordion button", e);
                    }
                }
            }
        };

        innerPanel.setBackground(i18n.getColor(colorPrefix + "-bg"));
        // The colorPrefix colors override the foreground the string overloads set on the label.
        titleText.setForeground(i18n.getColor(colorPrefix + "-text-color"));
        titleText.setFont(i18n.getFont("ecs-normal-font"));
        title.setBackground(i18n.getColor(colorPrefix + "-bg"));

        JButton button = new JButton(action);
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        configIconButton(i18n, button, action);

        // A gapOnLeft of 0 means 10 for the inner panel's horizontal gap, while the header still
        // uses gapOnLeft as given. For example, 0 gives "gapbefore 0" on the header and "gapx 10"
        // on the inner panel.
        int gapx = gapOnLeft == 0 ? 10 : gapOnLeft;
        if (openIconOnRight) {
            title.add(titleText, "gapbefore "+gapOnLeft);
            title.add(button, "wrap, r");
        } else {
            title.add(button, "gapbefore "+gapOnLeft);
            title.add(titleText, "wrap");
        }

        // The upper separator starts hidden, and hidemode 2 gives it no size while hidden; the
        // toggle shows it only while the inner panel is visible.
        if (showUpperSeparator) {
            title.add(upperSeparator, "wrap, span, growx, h 1, hidemode 2");
            upperSeparator.setVisible(false);
        }

        title.add(innerPanel, "span, growx, wrap, hidemode 2, gapx " + gapx);
        JSeparator lowerSeparator = createSeparator(i18n.getColor(colorPrefix + "-separator"));
        title.add(lowerSeparator, "wrap, span, growx, h 1");
        // The section starts collapsed unless expended is true.
        if (!expended) {
            innerPanel.setVisible(false);
        }
        return title;
    }

    public static JSeparator createSeparator(Color color) {
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setForeground(color);
        return separator;
    }


    /**
     * Scroll bar UI without arrow buttons. It fills the track with bgColor and paints track and
     * thumb as rounded bars in the inherited trackColor and thumbColor.
     */
    private static class CustomScrollBarUI extends BasicScrollBarUI {
        private final Color bgColor;

        public CustomScrollBarUI(Color bgColor) {
            this.bgColor = bgColor;
        }

        protected JButton createDecreaseButton(int orientation) {
            return createButton();
        }

        protected JButton createIncreaseButton(int orientation) {
            return createButton();
        }

        private JButton createButton() {
            JButton jbutton = new JButton();

            // Preferred, minimum and maximum are all zero so the layout gives the arrow buttons no
            // space.
            jbutton.setPreferredSize(new Dimension(0, 0));
            jbutton.setMinimumSize(new Dimension(0, 0));
            jbutton.setMaximumSize(new Dimension(0, 0));

            return jbutton;
        }


        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
            // Moving the origin to the thumb's corner lets doPaint draw from (0,0).
            g.translate(thumbBounds.x, thumbBounds.y);
            g.setColor(thumbColor);
            doPaint(g, thumbBounds);
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
            g.translate(trackBounds.x, trackBounds.y);
            g.setColor(bgColor);
            g.fillRect(0, 0, (int) trackBounds.getWidth(), (int) trackBounds.getHeight());
            g.setColor(trackColor);
            doPaint(g, trackBounds);
        }

        /**
         * Draws a pill: 4 px ovals at both ends joined by a rectangle that overlaps them by 2 px.
         * For example, a horizontal bar 100 wide and 8 high gets ovals at x 0–4 and 96–100 and a
         * rectangle from x 2 that is 97 wide. Any other orientation draws nothing.
         */
        private void doPaint(Graphics g, Rectangle bounds) {
            switch (scrollbar.getOrientation()) {
                case JScrollBar.HORIZONTAL:
                    g.fillOval(0, 0, 4, (int) bounds.getHeight());
                    g.fillRect(2, 0, (int) bounds.getWidth()-3, (int) bounds.getHeight());
                    g.fillOval((int) bounds.getWidth()-4, 0, 4, (int) bounds.getHeight());
                    break;

                case JScrollBar.VERTICAL:
                    g.fillOval(0, 0, (int) bounds.getWidth()-1, 4);
                    g.fillRect(0, 2, (int) bounds.getWidth(), (int) bounds.getHeight()-3);
                    g.fillOval(0, (int) bounds.getHeight()-4, (int) bounds.getWidth()-1, 4);
                    break;
            }
        }
    }

    /**
     * Drops the border, paints the lower-right corner in bgColor and gives each scroll bar its own
     * UI instance. A BasicScrollBarUI holds the scroll bar it is installed on, so one instance
     * cannot serve both bars.
     */
    public static JScrollPane configScrollPane(JScrollPane scrollPane, Color bgColor) {
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        JPanel corner = new JPanel();
        corner.setBackground(bgColor);
        scrollPane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, corner);
        scrollPane.getVerticalScrollBar().setUI(new CustomScrollBarUI(bgColor));
        scrollPane.getHorizontalScrollBar().setUI(new CustomScrollBarUI(bgColor));
        return scrollPane;
    }

    public static JLabel configTextInTable(JLabel jLabel, I18Ner i18n) {
        return configTextInTable(jLabel, i18n, true);
    }

    /**
     * With setColor false the label keeps whatever foreground the caller already set; border and
     * font are always applied.
     */
    public static JLabel configTextInTable(JLabel jLabel, I18Ner i18n, boolean setColor) {
        if (setColor) {
            jLabel.setForeground(i18n.getColor("label-in-table-fg"));
        }
        jLabel.setBorder(BorderFactory.createEmptyBorder());
        jLabel.setFont(i18n.getFont("ecs-normal-font-12"));
        return jLabel;
    }

    public static void configLabels(I18Ner i18n, JLabel... labels) {
        for (JLabel label : labels) {
            label.setForeground(i18n.getColor("ecs-fg-color"));
            label.setFont(i18n.getFont("ecs-normal-font"));
        }
    }

    /**
     * Read-only, transparent text areas that wrap at word boundaries. Columns and rows set their
     * preferred size.
     */
    public static void configTextAreas(I18Ner i18n, int columns, int rows, JTextArea... textAreas) {
        for (JTextArea textArea : textAreas) {
            textArea.setEditable(false);
            textArea.setColumns(columns);
            textArea.setRows(rows);
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setForeground(i18n.getColor("ecs-fg-color"));
            textArea.setOpaque(false);
            textArea.setFont(i18n.getFont("ecs-normal-font"));
        }
    }
}
