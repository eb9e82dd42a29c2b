/*
 * Configures the property sheet for a device. At class load it builds four collections: the set of
 * properties treated as fast-changing, a map from property name to the GUI commands that render
 * values needing more than a plain copy, a field-to-getter map taken from Device, and an empty set
 * of related classes. configure() stores the translator and data model in static fields and hands
 * all four collections to a PropSheetController. The command runnables read those statics, so
 * configure must run before any command fires. Commands share an oldValues map, where paired
 * commands keep the latest read and write values and the device and error states so that one field
 * can show both; updateTestResults separately fills two blocks of device test results on the Swing
 * event thread.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DeviceState;
import com.emc.ecs.api.model.gen.ErrorState;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.DevTestResults;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.api.net.gen.SingleDevTestResults;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.util.i18n.I18Ner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceControllerConfigurator {
	
	/**
	 * The common non-summary fast-changing properties plus the seven device properties added
	 * below.
	 */
	private static final Set<Property> fastChangingProps = createFastChangingList();
	/**
	 * Built at class load, before configure has set i18n and model; the commands read those only
	 * when their runnables run, so configure must have been called by then.
	 */
	private static final HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps = createNonSimplePropsList();
	/**
	 * Getter per Device field, as produced by PropSheetController.getFieldValue; passed to the
	 * controller unchanged.
	 */
	private static final HashMap<String, Method> fieldToGetter = createFieldToGetterMapping();
	/**
	 * No classes are registered, so the controller receives an empty set.
	 */
	private static final Set<Class> intersets = createIntersetsList();
	/**
	 * Set by configure and read by every runnable that formats text, including the runnables of
	 * commands created at class load.
	 */
	private static I18Ner i18n;
	private static IDataModel model;
	/**
	 * Keys under which the two state commands keep their last value in oldValues; the enum names,
	 * not the property names, are the keys.
	 */
	private enum StatusType {DEVICE_STATE, ERROR_STATE}
	
	/**
	 * Coordinates into the "latency" table: within this class LATENCY_READ (0) is the first
	 * coordinate for both latency cells, which differ in the second coordinate (1 for read, 2 for
	 * write).
	 */
	enum LatencyTableColumns {
	    LATENCY_READ(0), LATENCY_WRITE(1);
	    
        private final int number;
	    
	    LatencyTableColumns(int number) {
            this.number = number;
        }
        
	    public int i() {
            return this.number;
        }
	}


	@SuppressWarnings("hiding")
    protected final static Logger log = LoggerFactory.getLogger(DeviceControllerConfigurator.class);
	
	/**
	 * Starts from the common set so that devices also get the shared fast-changing properties;
	 * each of the seven properties added here has its own FastChangingCommand in the non-simple
	 * map.
	 */
	private static Set<Property> createFastChangingList() {
    	Set<Property> propList = CommonControllerConfigurator.createNonSummaryFastChangingList();
		propList.add(Property.AVG_READ_LATENCY_IN_MICROSEC); 
		propList.add(Property.AVG_WRITE_LATENCY_IN_MICROSEC);
		propList.add(Property.AVG_READ_SIZE_IN_BYTES);
		propList.add(Property.AVG_WRITE_SIZE_IN_BYTES);
		propList.add(Property.FIXED_READ_ERROR_COUNT);
        propList.add(Property.DI_SCAN_COMPARE_ERROR_COUNT);
        propList.add(Property.DI_SCANNED_IN_MB);
		return propList;
	}

	/**
	 * Registers the device-specific commands first and then the shared groups from
	 * CommonControllerConfigurator in the same map, and returns the map as key to list of
	 * commands.
	 */
	private static HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> createNonSimplePropsList() {
		@SuppressWarnings("rawtypes")
        CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList = 
		            new CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>>();
		// Replaces the raw Sds id with that Sds's name in both the detail field and the summary
		// field; the value must be a Long id that the model can resolve.
		propList.put("sdsId", new GuiChangingCommand<Object, PropSheetPanel>() {
			@Override
			protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
				return new Runnable() {
					@Override
					public void run() {
						((JTextField)panel.components.get("sdsId")).setText(model.getObject(Sds.class, (Long)value).getName());
						((JTextField)panel.components.get("summarySdsId")).setText(model.getObject(Sds.class, (Long)value).getName());
					}
				};
			}
		});
		// The read latency fills cell (0,1). If a write latency has already been stored, this
		// command also redraws cell (0,2) from the stored value, so both cells appear together
		// whichever value arrives first.
		propList.put(Property.AVG_READ_LATENCY_IN_MICROSEC.toString(), new FastChangingCommand() {
		    @Override
		    protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
		        return new Runnable() {
		            @Override
		            public void run() {
		                // Stored before drawing so that a later write-latency command sees that a
		                // read value exists.
		                oldValues.put(Property.AVG_READ_LATENCY_IN_MICROSEC.toString(), value);

		                ECSTable<String> table = (ECSTable<String>) panel.components.get("latency");
		                JLabel label = (JLabel)table.getComponent(LatencyTableColumns.LATENCY_READ.i(), 1);
		                label.setText(i18n.x("microsec", value));
                        label.setForeground(CommonControllerConfigurator.calcValueColor(((Long)value).doubleValue(), 
                                CommonControllerConfigurator.ValueType.GENERAL));
                        // Clearing AGED marks the cell fresh until setAged later finds that more
                        // than delta has passed since the last execute.
                        label.putClientProperty(AGED, false);
                        
		                if (oldValues.containsKey(Property.AVG_WRITE_LATENCY_IN_MICROSEC.toString())) {
		                    //Update write latency immediately.
		                    Long writeValue = (Long)oldValues.get(Property.AVG_WRITE_LATENCY_IN_MICROSEC.toString());
		                    JLabel labelWrite = (JLabel)table.getComponent(LatencyTableColumns.LATENCY_READ.i(), 2);
		                    labelWrite.setText(i18n.x("microsec", writeValue));
		                    labelWrite.setForeground(CommonControllerConfigurator.calcValueColor(writeValue.doubleValue(), 
		                            CommonControllerConfigurator.ValueType.GENERAL));
		                    labelWrite.putClientProperty(AGED, false);
		                }
		            }
		        };
		    }
		    
            // Only the read cell's age is tracked here; the write cell's age is tracked by the
            // write command.
            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("latency");
                if (table != null) {
                    table.getComponent(LatencyTableColumns.LATENCY_READ.i(), 1).putClientProperty(AGED, isPropertyAged(now, delta));
                }
            }
		});
       // The write latency is always stored but is drawn only once a read latency is known.
       // Example: write 300 arrives first and is only stored; when read 120 then arrives, the read
       // command shows 120 and 300 in the two cells.
       propList.put(Property.AVG_WRITE_LATENCY_IN_MICROSEC.toString(), new FastChangingCommand() {
            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        oldValues.put(Property.AVG_WRITE_LATENCY_IN_MICROSEC.toString(), value);
                        
                        if (oldValues.containsKey(Property.AVG_READ_LATENCY_IN_MICROSEC.toString())) {
                            ECSTable<String> table = (ECSTable<String>) panel.components.get("latency");
                            JLabel label = (JLabel)table.getComponent(LatencyTableColumns.LATENCY_READ.i(), 2);
                            label.setText(i18n.x("microsec", value));
                            label.setForeground(CommonControllerConfigurator.calcValueColor(((Long)value).doubleValue(), 
                                    CommonControllerConfigurator.ValueType.GENERAL));
                            label.putClientProperty(AGED, false);
                        }
                    }
                };
            }
            
            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("latency");
                if (table != null) {
                    table.getComponent(LatencyTableColumns.LATENCY_READ.i(), 2).putClientProperty(AGED, isPropertyAged(now, delta));
                }
            }
        });
        // Same read-then-write pairing as latency, using cells (1,1) and (1,2) of the "latency"
        // table.
        propList.put(Property.AVG_READ_SIZE_IN_BYTES.toString(), new FastChangingCommand() {
            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        oldValues.put(Property.AVG_READ_SIZE_IN_BYTES.toString(), value);
                        ECSTable<String> table = (ECSTable<String>) panel.components.get("latency");
                        
                        // Sizes arrive in bytes, and >> 10 divides by 1024 before scaling, so 8192
                        // becomes 8. Zero maps to ZERO_BINARY, but 1 to 1023 bytes shift to 0 and
                        // still go through scaleBinary.
                        ScaledValue calcValue = ((((Long)value).longValue() == 0) ? ScaledValue.ZERO_BINARY : ScaledValue.scaleBinary(((Long)value >> 10)));
                        JLabel label = (JLabel)table.getComponent(1, 1);
                        label.setText(i18n.x("capacity", calcValue.getValue(), i18n.x(calcValue.getScaleBinary())));
                        label.setForeground(CommonControllerConfigurator.calcValueColor(calcValue.getValue(), 
                                CommonControllerConfigurator.ValueType.GENERAL));
                        label.putClientProperty(AGED, false);

                        // Redraws the stored write size with the same byte-to-KB conversion, so
                        // the write cell appears as soon as both sizes are known.
                        if (oldValues.containsKey(Property.AVG_WRITE_SIZE_IN_BYTES.toString())) {
                            long writeValue = (Long)oldValues.get(Property.AVG_WRITE_SIZE_IN_BYTES.toString());
                            ScaledValue calcWriteValue = (writeValue == 0) ? ScaledValue.ZERO_BINARY : ScaledValue.scaleBinary((Long.valueOf(writeValue) >> 10));
                            JLabel labelWrite = (JLabel)table.getComponent(1, 2);
                            labelWrite.setText(i18n.x("capacity", calcWriteValue.getValue(), i18n.x(calcWriteValue.getScaleBinary())));
                            labelWrite.setForeground(CommonControllerConfigurator.calcValueColor(calcWriteValue.getValue(), 
                                    CommonControllerConfigurator.ValueType.GENERAL));
                            labelWrite.putClientProperty(AGED, false);
                        }
                    }
                };
            }
            
            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("latency");
                if (table != null) {
                    table.getComponent(1, 1).putClientProperty(AGED, isPropertyAged(now, delta));
                }
            }
        });
       // Same rule as write latency: the value is always stored but drawn only after a read size
       // is stored.
       propList.put(Property.AVG_WRITE_SIZE_IN_BYTES.toString(), new FastChangingCommand() {
            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        oldValues.put(Property.AVG_WRITE_SIZE_IN_BYTES.toString(), value);
                        if (oldValues.containsKey(Property.AVG_READ_SIZE_IN_BYTES.toString())) {
                            ECSTable<String> table = (ECSTable<String>) panel.components.get("latency");
                            ScaledValue calcValue = ((((Long)value).longValue() == 0) ? ScaledValue.ZERO_BINARY : ScaledValue.scaleBinary(((Long)value >> 10)));
                            JLabel label = (JLabel)table.getComponent(1, 2);
                            label.setText(i18n.x("capacity", calcValue.getValue(), i18n.x(calcValue.getScaleBinary())));
                            label.setForeground(CommonControllerConfigurator.calcValueColor(calcValue.getValue(), 
                                    CommonControllerConfigurator.ValueType.GENERAL));
                            label.putClientProperty(AGED, false);
                        }
                    }
                };
            }
            
            @Override
            public void setAged(PropSheetPanel panel, long now, long delta) {
                ECSTable<String> table = (ECSTable<String>) panel.components.get("latency");
                // Also checks that the cell itself exists before marking it.
                if (table != null && table.getComponent(1, 2) != null) {
                    table.getComponent(1, 2).putClientProperty(AGED, isPropertyAged(now, delta));
                }
            }
        });
       // A plain count written as text. The field may be absent from the panel, so both the update
       // and the aging step do nothing when it is null.
       propList.put(Property.FIXED_READ_ERROR_COUNT.toString(), new FastChangingCommand() {
               @Override
               protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                   return new Runnable() {
                       @Override
                       public void run() {
                           oldValues.put(Property.FIXED_READ_ERROR_COUNT.toString(), value);
                           JTextField textField = (JTextField)panel.components.get(Property.FIXED_READ_ERROR_COUNT.toString());
                           if (textField != null) {
                               textField.setText(String.valueOf(value));
                               textField.putClientProperty(AGED, false);
                           }
                       }
                   };
               }
               
               @Override
               public void setAged(PropSheetPanel panel, long now, long delta) {
                   JTextField textField = (JTextField)panel.components.get(Property.FIXED_READ_ERROR_COUNT.toString());
                   if (textField != null) {
                       textField.putClientProperty(AGED, isPropertyAged(now, delta));
                   }
               }
           });
       // The value is in MB, and << 10 multiplies by 1024 before scaling, so 5 becomes 5120; 0
       // maps directly to ZERO_BINARY.
       propList.put(Property.DI_SCANNED_IN_MB.toString(), new FastChangingCommand() {
               @Override
               protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                   return new Runnable() {
                       @Override
                       public void run() {
                           oldValues.put(Property.DI_SCANNED_IN_MB.toString(), value);
                           final long longValue = (Long)value;
                           final ScaledValue calcValue = (longValue == 0) ? ScaledValue.ZERO_BINARY : ScaledValue.scaleBinary((longValue << 10));
                           JTextField textField = (JTextField)panel.components.get(Property.DI_SCANNED_IN_MB.toString());
                           if (textField != null) {
                               textField.setText(i18n.x("capacity", calcValue.getValue(), i18n.x(calcValue.getScaleBinary())));
                               textField.putClientProperty(AGED, false);
                           }
                       }
                   };
               }
               
               @Override
               public void setAged(PropSheetPanel panel, long now, long delta) {
                   JTextField textField = (JTextField)panel.components.get(Property.DI_SCANNED_IN_MB.toString());
                   if (textField != null) {
                       textField.putClientProperty(AGED, isPropertyAged(now, delta));
                   }
               }
           });
       // Same pattern as the fixed read error count: the value is shown as text, AGED is cleared,
       // and a missing field is skipped.
       propList.put(Property.DI_SCAN_COMPARE_ERROR_COUNT.toString(), new FastChangingCommand() {
           @Override
           protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
               return new Runnable() {
                   @Override
                   public void run() {
                       oldValues.put(Property.DI_SCAN_COMPARE_ERROR_COUNT.toString(), value);
                       JTextField textField = (JTextField)panel.components.get(Property.DI_SCAN_COMPARE_ERROR_COUNT.toString());
                       if (textField != null) {
                           textField.setText(String.valueOf(value));
                           textField.putClientProperty(AGED, false);
                       }
                   }
               };
           }
           
           @Override
           public void setAged(PropSheetPanel panel, long now, long delta) {
               JTextField textField = (JTextField)panel.components.get(Property.DI_SCAN_COMPARE_ERROR_COUNT.toString());
               if (textField != null) {
                   textField.putClientProperty(AGED, isPropertyAged(now, delta));
               }
           }
       });


        //device state and error state share one text field
        propList.put("deviceState", commandForDeviceState(StatusType.DEVICE_STATE));
        // Both commands rebuild the whole text from oldValues, so the field reflects the latest of
        // both states whichever arrives first.
        propList.put("errorState", commandForDeviceState(StatusType.ERROR_STATE));

        // Shared command groups are added into the same map after the device-specific ones, with
        // the flags passed as given.
        CommonControllerConfigurator.createCapacityPropsList(propList);
        CommonControllerConfigurator.createWorkloadPropsList(propList);
        CommonControllerConfigurator.createCapacityBagelPropsList(propList, false);
        CommonControllerConfigurator.createHealthBarPropsList(propList, true);
        CommonControllerConfigurator.createSummaryWorkloadPropsList(propList);
        CommonControllerConfigurator.createActivityPropsList(propList);
        CommonControllerConfigurator.createRebuildRebalanceDualPropsList(propList);
        CommonControllerConfigurator.createCachePropsList(propList);
        CommonControllerConfigurator.createDataMovementJobsPropsList(propList);
        
            
        return propList.getCommandsListMap();
	}

    /**
     * Each returned command stores its value under state's name and then rebuilds the
     * "device-state" field. It adds one line when the error state equals ErrorState.ERROR and one
     * line with the translated device state unless that state is DEVICE_NORMAL. Example: ERROR
     * plus a non-normal device state gives two lines, while a non-ERROR error state with
     * DEVICE_NORMAL gives the "state-normal" text.
     */
    private static GuiChangingCommand<Object, PropSheetPanel> commandForDeviceState(final StatusType state) {
        return new GuiChangingCommand<Object, PropSheetPanel>() {
            @Override
            protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
                return new Runnable() {
                    @Override
                    public void run() {
                        oldValues.put(state.toString(), value);
                        final JTextField field = (JTextField)panel.components.get("device-state");
                        final StringBuilder sb = new StringBuilder();
                        // The containsKey check means a state never received adds no line.
                        if (oldValues.containsKey(StatusType.ERROR_STATE.toString())  && oldValues.get(StatusType.ERROR_STATE.toString()).equals(ErrorState.ERROR)) {
                            sb.append(i18n.x("device-error-state"));
                            sb.append("\n");
                        }
                        if (oldValues.containsKey(StatusType.DEVICE_STATE.toString())  && !oldValues.get(StatusType.DEVICE_STATE.toString()).equals(DeviceState.DEVICE_NORMAL)) {
                            sb.append(i18n.x(oldValues.get(StatusType.DEVICE_STATE.toString()).toString()));
                            sb.append("\n");
                        }
                        final String text;
                        if (sb.length() > 0) {
                            //delete last "\n"
                            sb.deleteCharAt(sb.length() - 1);
                            text = sb.toString();
                        } else {
                            text = i18n.x("state-normal");
                        }
                        field.setText(text);
                    }
                };
            }
        };
    }

    /**
     * Both result blocks are written on the Swing event thread. Component names end in 1 or 2,
     * matching getResults1 and getResults2, and a block is shown only if its test count is above
     * zero.
     */
    public static void updateTestResults(final SingleDevTestResults singleDevResults, final PropSheetPanel panel) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                List<DevTestResults> resutls = new ArrayList<DevTestResults>(2);
                resutls.add(singleDevResults.getResults1());
                resutls.add(singleDevResults.getResults2());
                int i = 1;
                for (DevTestResults result : resutls) {
                    panel.components.get("dev-test-res-panel" + i).setVisible(result.getTestNum().intValue() > 0);
                    
                    ((JTextField)panel.components.get("dev-test-res-test-num" + i)).setText(result.getTestNum().toString());
                    // The test time is in seconds; multiplying by 1000 gives the milliseconds Date
                    // expects, so 60 becomes 60000.
                    Date date = new Date(result.getTestTime().longValue() * 1000L);
                    ((JTextField)panel.components.get("dev-test-res-test-time" + i)).setText(date.toString());
                    ((JTextField)panel.components.get("dev-test-res-rc" + i)).setText(i18n.x(ResultCode.getByCode(result.getRc().intValue())));
                    ((JTextField)panel.components.get("dev-test-res-pattern" + i)).setText(i18n.x("dev-test-res-pattern-" + result.getPattern()));
                    ((JTextField)panel.components.get("dev-test-res-millis" + i)).setText(i18n.x("time-in-sec", result.getMillis().intValue() / 1000));
                    // Bandwidth is total KB divided by the duration in seconds, rounded: 2048 KB
                    // over 4000 ms gives 512. A zero duration yields 0 instead of dividing by
                    // zero, and the IOPS text below uses the same rule, so 1000 I/Os in 2000 ms
                    // gives 500.0. The duration text above uses integer division, so 1500 ms shows
                    // as 1 second.
                    final ScaledValue scaledValue = new ScaledValue((result.getMillis().intValue() > 0 ? Math.round(result.getTotalKbs().longValue() / (result.getMillis().intValue() / 1000.0)) : 0L), ScaledValue.ScaleBinary.KB);
                    ((JTextField)panel.components.get("dev-test-res-kbs" + i)).setText(i18n.x("bandwidth", scaledValue.getValue(), scaledValue.getScaleBinary()));
                    ((JTextField)panel.components.get("dev-test-res-ios" + i)).setText(i18n.x("iops", (result.getMillis().intValue() > 0 ? (result.getNumOfIos().intValue() / (result.getMillis().intValue() / 1000.0)) : 0.0)));
                    i++;
                }
            }
        });
        
    }

	/**
	 * Devices register no related classes, so the set stays empty.
	 */
	private static Set<Class> createIntersetsList() {
		Set<Class> intersets = new HashSet<Class>();
        return intersets;
	}
	
	private static HashMap<String, Method> createFieldToGetterMapping() {
		return PropSheetController.getFieldValue(Device.class);
	}

	/**
	 * Must run before any command runnable or updateTestResults uses i18n or model. It also sets
	 * the translator on CommonControllerConfigurator for the shared commands. Every controller
	 * configured here receives the same static collections.
	 */
	public static void configure(PropSheetController controller, I18Ner i18, IDataModel modelParam) {
		i18n = i18;
		model = modelParam;
		CommonControllerConfigurator.i18n = i18;
		controller.setFastChangingProps(fastChangingProps);
		controller.setFieldToGetter(fieldToGetter);
		controller.setNonSimpleProps(nonSimpleProps);
		controller.setInterSets(intersets);

	}
}
