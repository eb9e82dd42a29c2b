/*
 * Builds the storage-pool property-sheet setup and hands it to a PropSheetController through
 * configure. The static initializers build four lookups: fast-changing properties, a map from
 * property name to the GUI commands that render it, a field-name-to-getter map taken from
 * StoragePool, and a set of model classes. Each command's actualCommand returns a Runnable that
 * writes a new value into the Swing components the panel keeps by name, often changing text,
 * colour and visibility together. The Runnables read the static i18n and model only when they run,
 * so configure must have set them before any command executes.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.IoPriorityPolicyParams;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.util.i18n.I18Ner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures SP property sheet controller
 */
public class SpControllerConfigurator {

    /**
     * Shared summary properties plus the three counters that get FastChangingCommand entries
     * below; set on the controller in configure.
     */
    private static final Set<Property> fastChangingProps = createFastChangingList();
    /**
     * Property key to its list of GUI commands, built once when the class loads. The Runnables
     * inside only capture panel, value and oldValues, so nothing here needs i18n or model at build
     * time.
     */
    private static final HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps = createNonSimplePropsList();
    /**
     * Getter lookup derived from StoragePool, built once and passed to the controller unchanged.
     */
    private static final HashMap<String, Method> fieldToGetter = createFieldToGetterMapping();
    /**
     * Holds the Device and Volume classes; passed to the controller through setInterSets.
     */
    private static final Set<Class> intersets = createIntersetsList();
    /**
     * Static, so every sheet configured through this class shares one localizer, and a later
     * configure call replaces it for all of them. Assigned only in configure; a command run before
     * that throws NullPointerException.
     */
    private static I18Ner i18n;
    /**
     * Read only by the protectionDomainId command to turn a domain id into a name; assigned in
     * configure.
     */
    private static IDataModel model;
    protected final static Logger log = LoggerFactory.getLogger(SpControllerConfigurator.class);

    /**
     * Starts from the summary set returned by CommonControllerConfigurator and adds to that
     * returned set, so the summary entries and these three counters end up in one set.
     */
    private static Set<Property> createFastChangingList() {
        Set<Property> propList = CommonControllerConfigurator
                .createSummaryFastChangingList();
        
        // Each property added here has a matching FastChangingCommand in createNonSimplePropsList,
        // which records the value in oldValues and keeps the field's AGED flag.
        propList.add(Property.FIXED_READ_ERROR_COUNT);
        propList.add(Property.DI_SCAN_COMPARE_ERROR_COUNT);
        propList.add(Property.DI_SCANNED_IN_MB);
        return propList;
    }

    /**
     * Registers one command per storage-pool property, then adds the throttling, cache and shared
     * summary, health, workload, bagel and job commands. The builder's getCommandsListMap gives a
     * list of commands per key, so a key put more than once here, such as rebuildEnabled, is
     * registered with more than one command.
     */
    private static HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> createNonSimplePropsList() {
        CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList = new CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>>();
        //storage pool
        propList.put("protectionDomainId",
                new GuiChangingCommand<Object, PropSheetPanel>() {

                    // The id arrives as a Long; the domain is looked up in the model and its name
                    // written to both the detail field and the summary field. An id the model
                    // cannot resolve makes getName throw inside the Runnable.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // Runs the lookup once for each field, so both fields show the domain name
                        // the model holds at run time.
                        return new Runnable() {
                            @Override
                            public void run() {
                                ((JTextField)panel.components.get("protectionDomainId"))
                                        .setText(model
                                                .getObject(
                                                        ProtectionDomain.class,
                                                        (Long) value).getName());
                                ((JTextField)panel.components.get("summaryProtectionDomainId"))
                                .setText(model
                                        .getObject(
                                                ProtectionDomain.class,
                                                (Long) value).getName());
                            }
                        };
                    }
                });
        // Shows the raw number with a percent sign, so a value of 10 is shown as "10%"; toString
        // means a null value throws.
        propList.put("sparePercentage",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                ((JTextField)panel.components
                                        .get("sp-spare")).setText(value
                                        .toString() + "%");
                            }
                        };
                    }
                });
        // Drives two displays from one Boolean. The "rebuild-enabled" warning field and its label
        // appear only when rebuild is off, while the rebuild/rebalance field always shows the
        // enabled or disabled text.
        propList.put("rebuildEnabled",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // A null value fails the Boolean casts below.
                        return new Runnable() {
                            @Override
                            public void run() {
                                ((JTextField)panel.components
                                        .get("rebuild-enabled"))
                                        .setText(i18n
                                                .x("sheet-rebuild-disabled"));
                                // Uses the colour looked up for "false" every time, since this
                                // field is only visible when rebuild is disabled.
                                panel.components.get("rebuild-enabled")
                                        .setForeground(
                                                i18n.getColor("sheet-cache-enabled-color-false"));
                                // Shown for false, hidden for true: a value of false makes the
                                // disabled warning and its label appear.
                                panel.components.get("rebuild-enabled")
                                        .setVisible(!(Boolean) value);
                                // The label follows the field so a hidden value never leaves an
                                // orphan caption.
                                panel.components.get("rebuild-enabled-label")
                                        .setVisible(!(Boolean) value);

                                ((JTextField)panel.components
                                        .get("rebuild-rebalance-rebuild-enabled"))
                                        .setText(i18n
                                                .x("sheet-enabled-" + value));

                                // The resource key ends with the Boolean's text, so true looks up
                                // "sheet-cache-enabled-color-true" and false the "-false" colour.
                                panel.components.get(
                                        "rebuild-rebalance-rebuild-enabled")
                                        .setForeground(
                                                i18n.getColor("sheet-cache-enabled-color-" + value));
                            }
                        };
                    }
                });
        // Mirrors rebuildEnabled for rebalance: the warning field and label appear only when
        // rebalance is off, and the combined rebuild/rebalance field always shows the state.
        propList.put("rebalanceEnabled",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // Same ordering as the rebuild case: text and colour first, then
                        // visibility, then the combined field.
                        return new Runnable() {
                            @Override
                            public void run() {
                                ((JTextField)panel.components
                                        .get("rebalance-enabled"))
                                        .setText(i18n
                                                .x("sheet-rebalance-disabled"));
                                // Fixed "false" colour because this field is only visible when
                                // rebalance is disabled.
                                panel.components.get("rebalance-enabled")
                                        .setForeground(
                                                i18n.getColor("sheet-cache-enabled-color-false"));
                                // Inverted visibility, so a value of true hides the disabled
                                // warning.
                                panel.components.get("rebalance-enabled")
                                        .setVisible(!(Boolean) value);
                                // Keeps the label in step with its field.
                                panel.components.get("rebalance-enabled-label")
                                        .setVisible(!(Boolean) value);
                                ((JTextField)panel.components
                                        .get("rebuild-rebalance-rebalance-enabled"))
                                        .setText(i18n
                                                .x("sheet-enabled-" + value));

                                // Colour key built from the value, e.g.
                                // "sheet-cache-enabled-color-true" when rebalance is enabled.
                                panel.components.get(
                                        "rebuild-rebalance-rebalance-enabled")
                                        .setForeground(
                                                i18n.getColor("sheet-cache-enabled-color-" + value));
                            }
                        };
                    }
                });
        // Writes the same localized text to the main and misc fields, but only the main field and
        // its label are hidden when zero padding is off.
        propList.put("zeroPadEnabled",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    // The value must be a Boolean; it is both appended to the resource key and
                    // cast for visibility.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // For value true the key is "sheet-zero-padding-true".
                        return new Runnable() {
                            @Override
                            public void run() {
                                ((JTextField)panel.components
                                        .get("zero-padding"))
                                        .setText(i18n
                                                .x("sheet-zero-padding-"
                                                        + value));
                                // Visible only when zero padding is enabled, the reverse of the
                                // rebuild and rebalance warnings.
                                panel.components.get("zero-padding").setVisible(
                                        (Boolean) value);
                                // The label follows the field's visibility.
                                panel.components.get("zero-padding-label")
                                        .setVisible((Boolean) value);
                                ((JTextField)panel.components
                                        .get("zero-padding-misc"))
                                        .setText(i18n
                                                .x("sheet-zero-padding-"
                                                        + value));
                            }
                        };
                    }
                });

        // Only the text changes: the resource key is "sheet-di-scanner-mode-" plus the value's
        // string form.
        propList.put("dataIntegrityScannerMode",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    // Any value is accepted, since it is only concatenated into the key.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // No visibility change is made, so the mode field stays as laid out.
                        return new Runnable() {
                            @Override
                            public void run() {
                                ((JTextField)panel.components
                                        .get("di-scanner-mode"))
                                        .setText(i18n
                                                .x("sheet-di-scanner-mode-"
                                                        + value));
                            }
                        };
                    }
                });

        // The value is a kilobytes-per-second Integer; the scaled figure and unit go into the
        // localized "bandwidth" pattern.
        propList.put("dataIntegrityScannerBWLimitKBps",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    // A non-Integer value fails the cast inside the Runnable.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // The Runnable scales and formats each time it runs, so the text always
                        // matches the latest value.
                        return new Runnable() {
                            @Override
                            public void run() {
                                // The same ScaledValue is used for both the text and the
                                // visibility test.
                                ScaledValue bw = ScaledValue
                                        .scaleBinary((Integer) value);
                                ((JTextField)panel.components
                                        .get("di-scanner-bwLimit"))
                                        .setText(i18n
                                                .x("bandwidth",
                                                        bw.getValue(),
                                                        i18n.x(bw
                                                                .getScaleBinary())));
                                // A limit whose scaled value is not above zero, such as 0, hides
                                // both field and label.
                                panel.components.get("di-scanner-bwLimit")
                                        .setVisible(bw.getValue() > 0);
                                // The label is hidden under the same test as the field.
                                panel.components.get(
                                        "di-scanner-bwLimit-label")
                                        .setVisible(bw.getValue() > 0);
                            }
                        };
                    }
                });

        // Fast-changing counter: stores the value in oldValues, shows it as plain text and clears
        // the field's AGED flag, while setAged lets the controller mark it stale later.
        propList.put(Property.FIXED_READ_ERROR_COUNT.toString(),
                new FastChangingCommand() {
                    // oldValues is final so the Runnable can write to it when it runs.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // Both the oldValues write and the field update happen inside the
                        // Runnable, so they run together.
                        return new Runnable() {
                            @Override
                            public void run() {
                                // Recorded before the field check, so oldValues is updated even
                                // when the panel has no such field.
                                oldValues.put(
                                        Property.FIXED_READ_ERROR_COUNT.toString(),
                                        value);
                                // The field is looked up by the property's own name.
                                JTextField textField = (JTextField) panel.components
                                        .get(Property.FIXED_READ_ERROR_COUNT
                                                .toString());
                                // A panel without this field is skipped rather than failing.
                                if (textField != null) {
                                    // String.valueOf writes "null" for a null value instead of
                                    // throwing.
                                    textField.setText(String.valueOf(value));
                                    // A fresh value marks the field as not aged.
                                    textField.putClientProperty("AGED", false);
                                }
                            }
                        };
                    }

                    // Recomputes only the AGED client property from now and delta via
                    // isPropertyAged; text is left alone.
                    @Override
                    public void setAged(PropSheetPanel panel, long now, long delta) {
                        // Looks up the same field that actualCommand writes.
                        JTextField textField = (JTextField) panel.components
                                .get(Property.FIXED_READ_ERROR_COUNT.toString());
                        // A missing field is skipped.
                        if (textField != null) {
                            // Stores the Boolean from isPropertyAged as the AGED flag.
                            textField.putClientProperty("AGED",
                                    isPropertyAged(now, delta));
                        }
                    }
                });
        // Scanned amount in megabytes, shown as a scaled capacity. Like the other counters it
        // records oldValues and clears AGED on each update.
        propList.put(Property.DI_SCANNED_IN_MB.toString(),
                new FastChangingCommand() {

                    // The value must be a Long; the cast below fails on other types.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // All steps, including the oldValues write, run when the Runnable runs.
                        return new Runnable() {
                            @Override
                            public void run() {
                                // Stored unscaled, as received.
                                oldValues.put(
                                        Property.DI_SCANNED_IN_MB.toString(),
                                        value);
                                // The Long is unboxed, so a null value throws here.
                                long longValue = (Long) value;
                                // Zero takes ZERO_BINARY directly; any other value is shifted left
                                // 10 bits, i.e. multiplied by 1024, so 5 becomes 5120, the
                                // kilobyte unit the bandwidth fields also pass to scaleBinary.
                                ScaledValue calcValue = (longValue == 0 ? ScaledValue.ZERO_BINARY
                                        : ScaledValue
                                                .scaleBinary(longValue << 10));
                                // The field carries the property's name as its key.
                                JTextField textField = (JTextField) panel.components
                                        .get(Property.DI_SCANNED_IN_MB
                                                .toString());
                                // Skipped when the panel lacks the field.
                                if (textField != null) {
                                    // Formats value and unit through the localized "capacity"
                                    // pattern.
                                    textField.setText(i18n.x(
                                            "capacity",
                                            calcValue.getValue(),
                                            i18n.x(calcValue.getScaleBinary())));
                                    // A new reading clears the aged mark.
                                    textField.putClientProperty("AGED", false);
                                }

                            }
                        };
                    }

                    // Same aging logic as the other counters, applied to this field.
                    @Override
                    public void setAged(PropSheetPanel panel, long now, long delta) {
                        // Looks up the field by the property's name.
                        JTextField textField = (JTextField) panel.components
                                .get(Property.DI_SCANNED_IN_MB.toString());
                        // No field, nothing to mark.
                        if (textField != null) {
                            // The flag comes from isPropertyAged(now, delta).
                            textField.putClientProperty("AGED",
                                    isPropertyAged(now, delta));
                        }
                    }
                });

        // Compare-error counter handled exactly like the fixed-read-error counter: raw text,
        // oldValues entry and AGED flag.
        propList.put(Property.DI_SCAN_COMPARE_ERROR_COUNT.toString(),
                new FastChangingCommand() {

                    // oldValues is final so the Runnable can record into it.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // The oldValues write and the field update run together when the Runnable
                        // runs.
                        return new Runnable() {
                            @Override
                            public void run() {
                                // Recorded even if the field is absent.
                                oldValues.put(
                                        Property.DI_SCAN_COMPARE_ERROR_COUNT
                                                .toString(), value);
                                // The field is keyed by the property's own name.
                                JTextField textField = (JTextField) panel.components
                                        .get(Property.DI_SCAN_COMPARE_ERROR_COUNT
                                                .toString());
                                // A panel without the field is left untouched.
                                if (textField != null) {
                                    // String.valueOf avoids an exception on null.
                                    textField.setText(String.valueOf(value));
                                    // Fresh data resets the aged state.
                                    textField.putClientProperty("AGED", false);
                                }
                            }
                        };
                    }

                    // Only the AGED flag is refreshed.
                    @Override
                    public void setAged(PropSheetPanel panel, long now, long delta) {
                        // Same field as written by actualCommand.
                        JTextField textField = (JTextField) panel.components
                                .get(Property.DI_SCAN_COMPARE_ERROR_COUNT
                                        .toString());
                        // Skipped when missing.
                        if (textField != null) {
                            // The flag value comes from isPropertyAged.
                            textField.putClientProperty("AGED",
                                    isPropertyAged(now, delta));
                        }
                    }
                });

        //throttling
        createThrottlingPropsList(propList);
        // The shared builders below add their commands to the same propList, before it is
        // converted to the returned map.
        CommonControllerConfigurator.createSummaryCapacityPropsList(propList);
        // Adds the shared health commands.
        CommonControllerConfigurator.createHealthPropsList(propList);
        // Adds the shared workload commands.
        CommonControllerConfigurator.createWorkloadPropsList(propList);
        // Adds the shared data-movement commands.
        CommonControllerConfigurator.createDataMovementPropsList(propList);
        
        // Dashboard bagel commands from the shared configurator.
        CommonControllerConfigurator.createDashboardBagelPropsList(propList);
        // The true argument is passed to the shared capacity bagel builder.
        CommonControllerConfigurator.createCapacityBagelPropsList(propList,true);
        // The false argument is passed to the shared health bar builder.
        CommonControllerConfigurator.createHealthBarPropsList(propList,false);
        // Adds the summary workload commands.
        CommonControllerConfigurator.createSummaryWorkloadPropsList(propList);
        // Adds the activity commands.
        CommonControllerConfigurator.createActivityPropsList(propList);

        //cache
        createCachePropsList(propList);
        // The shared cache commands are added after the pool-specific ones above.
        CommonControllerConfigurator.createCachePropsList(propList);
        
        // Job commands are the last added before the map is returned.
        CommonControllerConfigurator.createDataMovementJobsPropsList(propList);
        
        // Turns the builder into the plain key-to-command-list map stored in nonSimpleProps.
        return propList.getCommandsListMap();
    }

    /**
     * Adds the rebuild and rebalance throttling commands; the same factories serve both by using a
     * component-name prefix.
     */
    private static void createThrottlingPropsList(
            CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        // Each policy field renders into components named with its prefix, e.g.
        // "rebuild-throttling-policy".
        propList.put("rebuildPolicyParams",
                commandForThrottling("rebuild-throttling-"));
        // Same renderer with the rebalance prefix.
        propList.put("rebalancePolicyParams",
                commandForThrottling("rebalance-throttling-"));

        // Shows the job count as plain text via toString.
        propList.put("numOfParallelRebuildRebalanceJobsPerDevice",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    // A null value throws inside the Runnable.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // Writes the text when the Runnable runs.
                        return new Runnable() {
                            @Override
                            public void run() {
                                ((JTextField)panel.components
                                        .get("numOfParallelRebuildRebalanceJobsPerDevice")).setText(value
                                        .toString());
                            }
                        };

                    }
                });

        // Second command for rebuildEnabled, alongside the one added earlier in
        // createNonSimplePropsList; this one drives the throttling title and panel.
        propList.put("rebuildEnabled",
                commandForThrottlingEnabled("rebuild-throttling-"));
        // Likewise a second command for rebalanceEnabled.
        propList.put("rebalanceEnabled",
                commandForThrottlingEnabled("rebalance-throttling-"));
    }

    /**
     * Builds a command that shows the throttling title for an enabled flag and shows the whole
     * throttling panel only when the flag is true.
     */
    private static GuiChangingCommand<Object, PropSheetPanel> commandForThrottlingEnabled(
            final String type) {
        // The type prefix is captured, so one factory serves rebuild and rebalance.
        return new GuiChangingCommand<Object, PropSheetPanel>() {
            // The value must be a Boolean for the visibility cast.
            @Override
            protected Runnable actualCommand(final Object value,
                    HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                // Title and panel change together when the Runnable runs.
                return new Runnable() {
                    @Override
                    public void run() {
                    	((JTextField)panel.components.get(type + "title")).setText(i18n
                                    .x("sheet-throttling-title-" + value)); 
                        // Colour key ends in the value's text, e.g.
                        // "sheet-throttling-title-color-false".
                        panel.components.get(type + "title").setForeground(
                                        (i18n.getColor("sheet-throttling-title-color-" + value)));
                        // A false flag hides the "<prefix>panel" component that holds the policy
                        // details.
                        panel.components.get(type + "panel").setVisible(
                                (Boolean) value);
                    }
                };
            }
        };
    }

    /**
     * Builds a command that renders an IoPriorityPolicyParams value into components named
     * "<prefix>policy", "<prefix>quiet-period" and so on. One switch shows the fields a policy
     * uses and a second hides those it does not; both are needed because visibility stays set from
     * the previous value.
     */
    private static GuiChangingCommand<Object, PropSheetPanel> commandForThrottling(
            final String type) {
        // The same type prefix is used for every component name below.
        return new GuiChangingCommand<Object, PropSheetPanel>() {
            // The value must be an IoPriorityPolicyParams; the cast throws otherwise.
            @Override
            protected Runnable actualCommand(final Object value,
                    HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                // All text and visibility changes happen inside the Runnable.
                return new Runnable() {
                    @Override
                    public void run() {
                        // Cast once and reused by both switches.
                        IoPriorityPolicyParams params = (IoPriorityPolicyParams) value;

                        ((JTextField)panel.components.get(type + "policy")).setText(i18n
                                .x("sheet-throttling-policy-"
                                        + params.getPolicy().toString()));

                        // Cases fall through on purpose: each policy shows its own fields and
                        // those of every case below it, stopping at the break.
                        switch (params.getPolicy()) {
                        // Shows quiet period, application bandwidth and application IOPS, then
                        // falls into the bandwidth-limit and concurrent-IO cases, so this policy
                        // shows all six fields.
                        case DYNAMIC_BW_THROTTLE:

                            ((JTextField)panel.components.get(type + "quiet-period"))
                                    .setText(i18n.x("time-in-mili",
                                            params.getQuietPeriodInMsec()));
                            // Label and field are shown as a pair.
                            panel.components.get(type + "quiet-period-label")
                                    .setVisible(true);
                            // Made visible here because the second switch has no case for this
                            // policy.
                            panel.components.get(type + "quiet-period")
                                    .setVisible(true);

                            // The kbps threshold is narrowed to int and scaled for display.
                            ScaledValue appBw = ScaledValue
                                    .scaleBinary(params
                                            .getAppBwPerDeviceThresholdInKbps().intValue());
                            ((JTextField)panel.components.get(type + "app-bw")).setText(i18n
                                    .x("bandwidth", appBw.getValue(),
                                            i18n.x(appBw
                                                    .getScaleBinary())));
                            // The label is shown with its field.
                            panel.components.get(type + "app-bw-label")
                                    .setVisible(true);
                            // The field itself is shown.
                            panel.components.get(type + "app-bw").setVisible(
                                    true);

                            ((JTextField)panel.components.get(type + "app-iops"))
                                    .setText(i18n.x("throttling-app-iops",
                                            params.getAppIopsPerDeviceThreshold()));
                            // The label is shown with its field.
                            panel.components.get(type + "app-iops-label")
                                    .setVisible(true);
                            // The field itself is shown.
                            panel.components.get(type + "app-iops")
                                    .setVisible(true);

                        // Reached directly or by fall-through; shows the bandwidth limit and, by
                        // falling into the next case, the concurrent-IO count.
                        case FAVOR_APP_IO:

                            // The per-device limit is narrowed to int before scaling, as with the
                            // application bandwidth.
                            ScaledValue bw = ScaledValue
                                    .scaleBinary(params
                                            .getBwLimitPerDeviceInKbps().intValue());
                            ((JTextField)panel.components.get(type + "bw-limit")).setText(i18n
                                    .x("bandwidth", bw.getValue(),
                                            i18n.x(bw.getScaleBinary())));
                            // The label is shown with its field.
                            panel.components.get(type + "bw-limit-label")
                                    .setVisible(true);
                            // The field itself is shown.
                            panel.components.get(type + "bw-limit").setVisible(
                                    true);

                        // Last showing case: the concurrent-IO count as plain text. This is where
                        // the fall-through from the two cases above ends.
                        case LIMIT_NUM_OF_CONCURRENT_IOS:
                        	((JTextField)panel.components.get(type + "concurrent-ios")).setText(params
                                    .getNumOfConcurrentIosPerDevice().toString());
                            // The label is shown with its field.
                            panel.components.get(type + "concurrent-ios-label")
                                    .setVisible(true);
                            // The field itself is shown.
                            panel.components.get(type + "concurrent-ios")
                                    .setVisible(true);
                            // Ends the show pass.
                            break;

                        // Other policies, including IO_UNLIMITED, show nothing beyond the policy
                        // text.
                        default:
                            // Leaves the show pass without changing visibility.
                            break;
                        }

                        // Hide pass, cascading the other way: IO_UNLIMITED hides all six fields,
                        // LIMIT_NUM_OF_CONCURRENT_IOS hides all but the concurrent-IO count, and
                        // FAVOR_APP_IO hides only the quiet-period and application fields. For
                        // example FAVOR_APP_IO ends with bw-limit and concurrent-ios visible and
                        // the rest hidden.
                        switch (params.getPolicy()) {
                        // Hides the concurrent-IO count, then falls through to hide everything
                        // below.
                        case IO_UNLIMITED:
                            // Label first, then its field.
                            panel.components.get(type + "concurrent-ios-label")
                                    .setVisible(false);
                            // The concurrent-IO field is hidden.
                            panel.components.get(type + "concurrent-ios")
                                    .setVisible(false);
                        // Hides the bandwidth limit, then falls through.
                        case LIMIT_NUM_OF_CONCURRENT_IOS:
                            // Label and field of the bandwidth limit are hidden.
                            panel.components.get(type + "bw-limit-label")
                                    .setVisible(false);
                            // The bandwidth-limit field is hidden.
                            panel.components.get(type + "bw-limit").setVisible(
                                    false);
                        // Hides the application bandwidth, application IOPS and quiet-period
                        // fields.
                        case FAVOR_APP_IO:
                            // Application bandwidth label is hidden.
                            panel.components.get(type + "app-bw-label")
                                    .setVisible(false);
                            // Application bandwidth field is hidden.
                            panel.components.get(type + "app-bw").setVisible(
                                    false);
                            // Application IOPS label is hidden.
                            panel.components.get(type + "app-iops-label")
                                    .setVisible(false);
                            // Application IOPS field is hidden.
                            panel.components.get(type + "app-iops").setVisible(
                                    false);
                            // Quiet-period label is hidden.
                            panel.components.get(type + "quiet-period-label")
                                    .setVisible(false);
                            // Quiet-period field is hidden.
                            panel.components.get(type + "quiet-period")
                                    .setVisible(false);
                            // Ends the hide pass.
                            break;
                        // DYNAMIC_BW_THROTTLE and other policies hide nothing.
                        default:
                            // Leaves the hide pass without changes.
                            break;
                        }
                    }
                };
            }
        };
    }

    /**
     * Adds pool-level cache commands; the shared cache commands are added by
     * CommonControllerConfigurator right after this call.
     */
    private static void createCachePropsList(
            CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        // Shows the cache on/off text and colour keyed by the value's text, e.g.
        // "sheet-cache-enabled-true".
        propList.put("useRmcache",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    // The value is only turned into text, so any type works.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // The try block sits inside the Runnable, so a failure is caught when it
                        // runs.
                        return new Runnable() {
                            @Override
                            public void run() {
                                // A null value or a missing "use-cache" component throws
                                // NullPointerException, which is caught so the update is skipped
                                // and logged.
                                try {
                                    ((JTextField)panel.components.get("use-cache")).setText(i18n
                                               .x("sheet-cache-enabled-" + value.toString()));
                                    // Colour is looked up with the same suffix as the text.
                                    panel.components.get("use-cache").setForeground(
                                    i18n.getColor("sheet-cache-enabled-color-" + value.toString()));
                                }catch(NullPointerException e){
                                    // The exception is logged with its stack trace and not
                                    // rethrown.
                                    log.error("rmcacheSizeInKb is probably null",e);
                                }
                            }
                        };
                    }
                });
        // Shows the write-handling mode as localized text keyed by "sheet-cache-handling-" plus
        // the value.
        propList.put("rmcacheWriteHandlingMode",
                new GuiChangingCommand<Object, PropSheetPanel>() {
                    // toString below throws on a null value; nothing catches it here.
                    @Override
                    protected Runnable actualCommand(final Object value,
                            HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                        // Only the text is updated when the Runnable runs.
                        return new Runnable() {
                            @Override
                            public void run() {
                            	((JTextField)panel.components.get("cache-write-mode")).setText(i18n
                                        .x("sheet-cache-handling-"
                                                + value.toString()));
                            }
                        };
                    }
                });
    }

    /**
     * Returns a new, mutable set with two entries.
     */
    private static Set<Class> createIntersetsList() {
        // A fresh set each call; the static field keeps the one made at class load.
        Set<Class> intersets = new HashSet<Class>();
        // Device is one of the two classes.
        intersets.add(Device.class);
        // Volume is the other.
        intersets.add(Volume.class);
        // Returned for the static intersets field.
        return intersets;
    }

    /**
     * Builds the getter lookup from StoragePool through PropSheetController.getFieldValue.
     */
    private static HashMap<String, Method> createFieldToGetterMapping() {
        // Called once during static initialization.
        return PropSheetController.getFieldValue(StoragePool.class);
    }

    /**
     * Must run before any command executes, since the commands read the statics set here. It also
     * sets the shared i18n in CommonControllerConfigurator, so the commands added from there use
     * the same localizer, then passes the four prebuilt lookups to the controller.
     */
    public static void configure(PropSheetController controller,
            I18Ner i18,IDataModel modelParam) {
        // Overwrites the static localizer for every sheet using this class.
        i18n = i18;
        // Needed by the protectionDomainId command to resolve names.
        model = modelParam;
        // Shared commands read their own static localizer, so it is set here too.
        CommonControllerConfigurator.i18n = i18;
        // The lookups were built at class load and are passed by reference to the controller.
        controller.setFastChangingProps(fastChangingProps);
        // Passes the StoragePool getter map.
        controller.setFieldToGetter(fieldToGetter);
        // Passes the property-to-command map.
        controller.setNonSimpleProps(nonSimpleProps);
        // Passes the Device and Volume class set.
        controller.setInterSets(intersets);
    }
}
