/*
 * Turns warning causes into localized text through I18Ner.x. A single cause gives its own message.
 * Several causes give either a generic multiple-warnings message or an HTML block with one cause
 * per line, depending on showAll.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.util.i18n.I18Ner;

import java.util.Set;

public class WarningUtil {
    private final I18Ner i18n;

    public WarningUtil(I18Ner i18n) {
        this.i18n = i18n;
    }

    public enum WarningCause {
        DuplicateIp,
        DuplicateName,
        PercentNotInBounds,
        SizeLargerThanMaxSize,
        DuplicateDev,
        Duplicate,
        IllegalChars,
        RebalanceDisabled,
        RebalanceDisabledMulti,
        RebuildDisabled,
        RebuildDisabledMulti,
        EmptySDSName,
        Empty,
        EmptyValue,
        IpNotSupported,
        EmptyDevice,
        TimeoutEmpty,
        NotAllIpRolesDefined,
        NoDeviceDefined,
        MissingSpOnStoragePool,
        SdsIllegalChars,
        SizeLessThanMinimum,
        PortNotInBounds,
        RamCacheEmpty,
        SdsOnVmware,
        None,
        ShutdownPdWarning,
        NotEnoughFreeSpaceAfterRemoving,
        InvalidValue
    }

    public String warningString(WarningCause warningCause) {
        return i18n.x(warningCause);
    }

    public String warningString(Set<WarningCause> warningCauses, boolean showAll) {
        // The set must not be empty: with zero causes the single-cause branch calls
        // iterator().next(), which throws NoSuchElementException. WarningLabel.refreshUi checks
        // for an empty set before calling.
        if (warningCauses.size() > 1)
            if (!showAll) return i18n.x("multiple-warnings");
            else {
                // The html wrapper makes Swing render the text, for example in a tooltip, so each
                // br tag becomes a line break.
                StringBuilder sb = new StringBuilder("<html>");
                int i = 0;
                for (WarningCause warningCause : warningCauses) {
                    sb.append(i18n.x(warningCause));
                    // Adds a separator only between entries, so three causes give A<br>B<br>C. The
                    // order follows the set's iteration order.
                    if (++i != warningCauses.size()) sb.append("<br>");
                }
                sb.append("</html>");
                return sb.toString();
            }
        else {
            // get just one warning
            WarningCause cause = warningCauses.iterator().next();
            return i18n.x(cause);
        }
    }
}
