/*
 * Exclamation-icon label that is shown only while at least one warning cause is active. Causes are
 * kept in a set, so adding the same cause twice keeps one entry. Its tooltip lists every active
 * cause through WarningUtil.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Sets;

import java.util.HashSet;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class WarningLabel extends JLabel {
    private final HashSet<WarningUtil.WarningCause> warnings = Sets.newHashSet();
    private final WarningUtil warningUtil;
    private final I18Ner i18n;
    /**
     * Readable argument for clear().
     */
    public static final boolean AFFECT_UI = true;

    public WarningLabel(I18Ner i18n, WarningUtil warningUtil) {
        this(i18n, warningUtil, false);
    }

    public WarningLabel(I18Ner i18n, WarningUtil warningUtil, boolean redWarning) {
        super(i18n.getIcon(redWarning ? "red-exclamation-icon" : "exclamation-icon"), SwingConstants.CENTER);
        this.i18n = i18n;
        this.warningUtil = warningUtil;
        // Hidden until toggleWarning adds the first cause.
        setVisible(false);
    }

    public void toggleWarning(WarningUtil.WarningCause cause, boolean on) {
        if (on) warnings.add(cause);
        else warnings.remove(cause);
        refreshUi();
    }

    /**
     * With affectUi false, only the set is emptied; the icon and tooltip stay as they were until
     * refreshUi runs.
     */
    public void clear(boolean affectUi) {
        warnings.clear();
        if (affectUi) {
            setVisible(false);
            setToolTipText(null);
        }
    }

    public void refreshUi() {
        setVisible(!warnings.isEmpty());
        setToolTipText(warnings.isEmpty() ? null : warningUtil.warningString(warnings, true));
    }
}
