/*
 * Builds, once at class load, the static tables a PropSheetController needs to show a protection
 * domain's property sheet, and hands them over in configure. The fast-changing property set, the
 * field-to-command map, the field-to-getter map read from ProtectionDomain by reflection, and the
 * set of related classes are static finals shared by every controller configured here. The
 * commands reach i18n only inside their Runnables, and that field is set only by configure, so
 * configure must run before any command's Runnable executes. The throttling commands cooperate
 * through the oldValues map: the enable command records a flag that the limit command reads.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.Property;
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

public class PdControllerConfigurator {
    private static final Set<Property> fastChangingProps = createFastChangingList();
    private static final HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps = createNonSimplePropsList();
    private static final HashMap<String, Method> fieldToGetter = createFieldToGetterMapping();
    private static final Set<Class> intersets = createIntersetsList();

    /**
     * Assigned only in configure; the commands dereference it only when their Runnables run, so
     * the static tables can be built before it is set.
     */
    private static I18Ner i18n;
    protected final static Logger log = LoggerFactory.getLogger(PdControllerConfigurator.class);

    private static Set<Property> createFastChangingList() {
        // Extends the common summary set with RMCACHE_SIZE_IN_KB.
        Set<Property> propList = CommonControllerConfigurator.createSummaryFastChangingList();
        propList.add(Property.RMCACHE_SIZE_IN_KB);
        return propList;
    }

    private static HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> createNonSimplePropsList() {
        // Each put adds one command under a field name, and getCommandsListMap at the end yields
        // the map of command lists the controller takes.
        CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList = new CommonControllerConfigurator.CommandsListHashMap<>();

        propList.put("protectionDomainState", new GuiChangingCommand<Object, PropSheetPanel>() {
            @Override
            protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        ((JTextField) panel.components.get("pd-state")).setText(i18n.x(value.toString()));
                        panel.components.get("pd-state").setForeground(i18n.getColor(value.toString() + "-color"));
                    }
                };
            }
        });

        CommonControllerConfigurator.createSummaryCapacityPropsList(propList);
        CommonControllerConfigurator.createHealthPropsList(propList);
        CommonControllerConfigurator.createWorkloadPropsList(propList);
        CommonControllerConfigurator.createDataMovementPropsList(propList);
        CommonControllerConfigurator.createDashboardBagelPropsList(propList);
        CommonControllerConfigurator.createCapacityBagelPropsList(propList, true);
        CommonControllerConfigurator.createHealthBarPropsList(propList, false);
        CommonControllerConfigurator.createSummaryWorkloadPropsList(propList);
        CommonControllerConfigurator.createActivityPropsList(propList);
        // The throttling commands are defined in this class while the others come from the shared
        // configurator; all register into the same map.
        createThrottlingPropsList(propList);
        CommonControllerConfigurator.createCachePropsList(propList);
        CommonControllerConfigurator.createDataMovementJobsPropsList(propList);

        return propList.getCommandsListMap();
    }

    /**
     * Gives each of the three throttling kinds an enable command and a limit command that share
     * one component key, e.g. rebuild uses "throttling-rebuild" both for the text field and for
     * the "throttling-rebuild-enabled" flag.
     */
    public static void createThrottlingPropsList(CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
        propList.put("rebuildNetworkThrottlingEnabled", commandForEnableThrottling("throttling-rebuild"));
        propList.put("rebalanceNetworkThrottlingEnabled", commandForEnableThrottling("throttling-rebalance"));
        propList.put("overallIoNetworkThrottlingEnabled", commandForEnableThrottling("throttling-overall"));
        propList.put("rebuildNetworkThrottlingInKbps", commandForThrottlinglimit("throttling-rebuild"));
        propList.put("rebalanceNetworkThrottlingInKbps", commandForThrottlinglimit("throttling-rebalance"));
        propList.put("overallIoNetworkThrottlingInKbps", commandForThrottlinglimit("throttling-overall"));
    }

    private static GuiChangingCommand<Object, PropSheetPanel> commandForEnableThrottling(final String property) {
        return new GuiChangingCommand<Object, PropSheetPanel>() {
            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues,
                                             final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // The flag is stored under property + "-enabled" so the limit command for
                        // the same property can skip its update while throttling is off.
                        oldValues.put(property + "-enabled", value);
                        // When disabled, the field shows the unlimited text instead of a number;
                        // the cast expects value to be a Boolean.
                        if (!(Boolean) value) {
                            ((JTextField) panel.components.get(property)).setText(i18n.x("sheet-throttling-unlimited"));
                        }
                    }
                };
            }
        };
    }

    private static GuiChangingCommand<Object, PropSheetPanel> commandForThrottlinglimit(final String property) {
        return new GuiChangingCommand<Object, PropSheetPanel>() {
            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues,
                                             final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Writes the limit only if no enable flag has been recorded yet or the
                        // last one was true, so a limit arriving after a disable does not
                        // overwrite the unlimited text. If a limit arrives before any enable flag,
                        // it is shown.
                        if (!oldValues.containsKey(property + "-enabled") || (Boolean) oldValues.get(property + "-enabled")) {
                            // The Integer is widened to long and scaled with binary units, then
                            // formatted through the "bandwidth" message with the scaled number and
                            // the translated unit name.
                            ScaledValue scaledValue = ScaledValue.scaleBinary(((Integer) value).longValue());
                            ((JTextField) panel.components.get(property)).setText(i18n.x("bandwidth", scaledValue.getValue(),
                                    i18n.x(scaledValue.getScaleBinary())));
                        }
                    }
                };
            }
        };
    }

    /**
     * Related classes handed to the controller as intersets: Sds, StoragePool and FaultSet.
     */
    private static Set<Class> createIntersetsList() {
        Set<Class> intersets = new HashSet<>();
        intersets.add(Sds.class);
        intersets.add(StoragePool.class);
        intersets.add(FaultSet.class);
        return intersets;
    }

    private static HashMap<String, Method> createFieldToGetterMapping() {
        // Reflects over ProtectionDomain to map field names to getter Methods.
        return PropSheetController.getFieldValue(ProtectionDomain.class);
    }

    /**
     * Because i18n is static, calling this again with another I18Ner replaces the translator for
     * every command already built, including CommonControllerConfigurator's; the same shared
     * tables are installed on each controller passed in.
     */
    public static void configure(PropSheetController controller, I18Ner i18) {
        i18n = i18;
        CommonControllerConfigurator.i18n = i18;
        controller.setFastChangingProps(fastChangingProps);
        controller.setFieldToGetter(fieldToGetter);
        controller.setNonSimpleProps(nonSimpleProps);
        controller.setInterSets(intersets);
    }


}
