/*
 * Shows up to four alert counters as icon labels whose artwork depends on how many digits the
 * count has. Icons are loaded once per IconSize into a static cache shared by all instances. set
 * replaces the counts, and update redraws each label and hides any label past the end of the
 * array. addAlert and removeAlert change one count in the array last passed to set, then redraw.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AlertsBar extends JPanel {
    private final I18Ner i18n;
    private final IconSize iconSize;
    /**
     * NONE is the row of "alert-none" in cols. The digit constants pick the icon column, so each
     * color has three variants, with keys ending -1 to -3.
     */
    private static final short NONE = 4;
    private static final short ONE_DIGIT = 0;
    private static final short TWO_DIGITS = 1;
    private static final short MORE_DIGITS = 2;

    public enum IconSize {
        /**
         * The prefix goes in front of every icon key, and index selects the first dimension of the
         * icon cache.
         */
        Regular(0, ""),
        Big(1, "big_");

        private final int index;
        private final String prefix;

        IconSize(int index, String prefix) {
            this.index = index;
            this.prefix = prefix;
        }
    }

    private static final String[] cols = {
            "alert-red", "alert-orange", "alert-yellow", "alert-blue", "alert-none"
    };
    /**
     * Indexed as [size][color][digit width]. It is static, so each size is loaded once for all
     * bars.
     */
    private static final Icon[][][] icons = new Icon[IconSize.values().length][cols.length][3];

    private final String moreDigitText;
    private final JLabel[] labels;
    private short[] alerts;

    public AlertsBar(I18Ner i18n) {
        this(i18n, IconSize.Regular);
    }
    public AlertsBar(I18Ner i18n, IconSize iconSize) {
        this.i18n = i18n;
        this.iconSize = iconSize;

        // A filled [0][0] entry is taken to mean the whole size is already loaded. Big keys look
        // like "big_alert-red-1".
        if (icons[iconSize.index][0][0] == null) {
            for (int i = 0; i < cols.length; i++) {
                for (int j = 0; j < 3; j++) {
                    icons[iconSize.index][i][j] = i18n.getIcon(String.format("%s%s-%s", iconSize.prefix, cols[i], j + 1));
                }
            }
        }

        setLayout(new MigLayout("insets 0, hidemode 2", "0![]0![]0![]0![]0!", "0[c, fill, grow]0"));

        setOpaque(false);

        labels = new JLabel[4];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = createLabel();
            // Labels start with the none icon and no text until set is called.
            labels[i].setIcon(icons[iconSize.index][NONE][0]);
            add(labels[i], getComponentConstraints());
        }

        moreDigitText = i18n.x("alert-more-digits");
    }

    protected String getComponentConstraints() {
        return "r, w pref!";
    }

    protected JLabel createLabel() {
        JLabel label = new JLabel();
        label.setFont(i18n.getFont("alert-font"));
        label.setOpaque(false);
        label.setIconTextGap(0);
        label.setHorizontalTextPosition(JLabel.CENTER);
        return label;
    }

    public void setShouldDraw(boolean shouldDraw) {
        if (labels != null) {
            for (JLabel label : labels) {
                label.setVisible(shouldDraw);
            }
        }
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (labels != null) {
            for (JLabel label : labels) {
                label.setBackground(bg);
            }
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (labels != null) {
            for (JLabel label : labels) {
                label.setForeground(fg);
            }
        }
    }

    public void set(short[] alerts) {
        this.alerts = alerts;
        update();
    }

    private void update() {
        // i carries over into the second loop, so labels past alerts.length are hidden, or all
        // four when alerts is null.
        int i = 0;
        if (alerts != null) {
            for (; i < alerts.length; i++) {
                // Worked cases: 0 or a negative count shows the none icon with empty text. 7 uses
                // width 0 and text "7", and 42 uses width 1 and text "42". 150 uses width 2 and
                // the localized alert-more-digits text instead of the number.
                if (alerts[i] <= 0) {
                    setIcon(NONE, ONE_DIGIT, i);
                    setText("", i);
                } else if (alerts[i] < 10) {
                    // The label's position is also its color row, so label 0 is red, 1 orange, 2
                    // yellow and 3 blue.
                    setIcon(i, ONE_DIGIT, i);
                    setText(alerts[i], i);
                } else if (alerts[i] < 100) {
                    setIcon(i, TWO_DIGITS, i);
                    setText(alerts[i], i);
                } else {
                    setIcon(i, MORE_DIGITS, i);
                    setText(moreDigitText, i);
                }
                labels[i].setVisible(true);
            }
        }
        for (; i < labels.length; i++) {
            labels[i].setVisible(false);
        }
    }

    private void setIcon(int index, int digits, int i) {
        labels[i].setIcon(icons[iconSize.index][index][digits]);
    }

    private void setText(short value, int i) {
        labels[i].setText(String.format("%d", value));
    }

    private void setText(String value, int i) {
        labels[i].setText(value);
    }

    public void addAlert(int index) {
        // Out-of-range indexes are ignored. The count is changed in the array that was passed to
        // set, then set redraws.
        if (index < alerts.length && index >= 0) {
            alerts[index]++;
            set(alerts);
        }
    }

    public void removeAlert(int index) {
        if (index < alerts.length && index >= 0) {
            // A count may go below zero, and update then shows it the same as zero.
            alerts[index]--;
            set(alerts);
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (labels != null) {
            for (JLabel label : labels) {
                label.setFont(font);
            }
        }
    }
}
