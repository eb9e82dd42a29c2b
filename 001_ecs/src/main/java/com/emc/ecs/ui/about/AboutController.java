/*
 * Fills the About dialog's read-only fields from the data model's system root and its license
 * info, plus a client version read from the jar manifest. The panel calls setPanel on itself at
 * the end of its constructor, so every label update happens in that single call. The special
 * license values for unlimited and expired are turned into localized words. The capacity time-left
 * field is styled as a problem when expired, and the enterprise-features text picks an
 * "about-enterprise-true" or "-false" key from whether feature time is left.
 */
package com.emc.ecs.ui.about;

import com.emc.ecs.api.model.gen.LicenseInfo;
import com.emc.ecs.api.model.gen.LicenseSpecialValues;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutController {
    private final com.emc.ecs.api.model.gen.System system;
    private final ECSWindowManager manager;
    private AboutPanel panel;
    private final I18Ner i18n;

    protected static final Logger log = LoggerFactory.getLogger(AboutController.class);

    @Inject
    public AboutController(I18Ner i18n, IDataModel model, ECSWindowManager manager) {
        this.system = model.getRoot();
        this.manager = manager;
        this.i18n = i18n;
    }

    public void setPanel(AboutPanel panel) {
        this.panel = panel;

        //Set version label
        panel.updateLabel("version", system.getSystemVersionName().split(": ", 2)[1]);
        // All license-derived labels below read from this one LicenseInfo snapshot.
        LicenseInfo license = system.getLicenseInfo();

        // The numeric install id is shown as fixed-width hex.
        panel.updateLabel("install-id", calcInstallId(license.getInstallId()));
        panel.updateLabel("sw-id", license.getSwid());

        panel.updateLabel("days-installed", license.getDaysInstalled().toString());

        // A negative maximum capacity means unlimited; otherwise the GB value is divided by 1024
        // with integer division, so 2560 GB shows as 2.
        if (license.getMaxCapacityInGb() >= 0){
            panel.updateLabel("max-capacity", new Long(license.getMaxCapacityInGb()/1024).toString());
        } else {
            panel.updateLabelUnlimited("max-capacity");
        }

        // The third argument marks the field as a problem only when expired; the fourth skips the
        // localized template when the text is already a full localized word (expired or
        // unlimited), so only a plain day count is filled into the template.
        panel.updateLabel("time-left", calcStringFromLicenseLimit(license.getCapacityTimeLeftInDays()),
                          license.getCapacityTimeLeftInDays() == LicenseSpecialValues.LICENSE_EXPIRED.number,
                          license.getCapacityTimeLeftInDays() == LicenseSpecialValues.LICENSE_EXPIRED.number ||
                          license.getCapacityTimeLeftInDays() == LicenseSpecialValues.LICENSE_UNLIMITED.number);

        //Test the enterprise features in order to display if disabled.
        panel.updateLabel("enterprise-features", i18n.x("about-enterprise-" + 
            (license.getObfuscationTimeLeftInDays() != null && 
             license.getObfuscationTimeLeftInDays() != 
             LicenseSpecialValues.LICENSE_EXPIRED.number)));

        // An empty string is shown when the version cannot be read.
        panel.updateLabel("client-version", getClientVersion());

        panel.updateLabel("non-production", i18n.x("about-non-production"));
        // The non-production notice text is always set, but the field is visible only for an
        // initial license.
        panel.getField("non-production").setVisible(license.getIsInitialLicense());
    }
    
    /**
     * Renders the id as lowercase hex left-padded with zeros to 16 digits, e.g. 255 becomes
     * 00000000000000ff; negative ids already have 16 digits.
     */
    private String calcInstallId(Long id) {
        StringBuilder sb = new StringBuilder(Long.toHexString(id));
        while (sb.length() < 16) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }
    
    /**
     * Maps the two special license values to localized words and prints any other day count as a
     * plain number.
     */
    private String calcStringFromLicenseLimit(Long limit) {
        if (limit == LicenseSpecialValues.LICENSE_UNLIMITED.number) {
            return i18n.x("about-time-unlimited");
        } else if (limit == LicenseSpecialValues.LICENSE_EXPIRED.number) {
            return i18n.x("about-time-expired");
        } else {
            return limit.toString();
        }
    }
    
    /**
     * Locates the jar holding this class through the class file's resource URL; a URL of the form
     * jar:...!/path is cut just after the '!' and the manifest path is appended. Returns an empty
     * string when the class is loaded from a directory or reading fails.
     */
    private String getClientVersion() {
        try {
            String className = AboutController.class.getSimpleName() + ".class";
            String classPath = AboutController.class.getResource(className).toString();
            if (!classPath.startsWith("jar")) {
                // Class not from JAR
                log.error("not is jar");
                return "";
            }
            String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
            Manifest manifest;
            try (InputStream in = new URL(manifestPath).openStream()) {
                manifest = new Manifest(in);
            }
            Attributes attr = manifest.getMainAttributes();
            String value = attr.getValue("Implementation-Version");
            return convertToMdmVersionFormat(value);
        } catch (IOException E) {
            E.printStackTrace();
            return "";
        }
    }
    
    /**
     * Requires at least three dot-separated parts with a hyphen in the second, e.g. 3.1-2.5 gives
     * R3_1.2.5; other shapes fail with an index error.
     */
    private String convertToMdmVersionFormat(String version){
        /*Convert the version format from java jar format to mdm format
        From: 2.0-1.0
        To: R2_0.1.0
        */
        String[] parts = version.split("\\.");
        String[] moreParts = parts[1].split("-");
        return "R" + parts[0] + "_" + moreParts[0] + "." + moreParts[1] + "." + parts[2];
    }
}
