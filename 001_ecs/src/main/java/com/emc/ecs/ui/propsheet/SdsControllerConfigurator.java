/*
 * Supplies the property-sheet controller with what it needs to display an Sds object: the
 * properties that change quickly, a getter for each Sds field, the classes held in intersets, and,
 * for each non-simple property, a list of commands that build Runnables updating named Swing
 * components on a PropSheetPanel. The four collections are built once during class initialization.
 * The I18Ner, IDataModel and PropSheetController are stored later by configure and read only
 * inside the Runnables, so configure has to run before any Runnable executes. Several Runnables
 * record values in the oldValues map so that related properties can be combined into one display,
 * such as eviction count and size, or the three SDS status values. Fast-changing commands also
 * clear an "AGED" client property on each update and recompute it in setAged.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DrlMode;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.MdmConnectionState;
import com.emc.ecs.api.model.gen.MembershipState;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.RemoveState;
import com.emc.ecs.api.model.gen.RmcacheMemoryAllocationState;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdsControllerConfigurator {
	/**
	 * Starts from the common non-summary set and adds the SDS cache, throttling, read-error and
	 * data-integrity properties; configure passes it to the controller.
	 */
	private static final Set<Property> fastChangingProps = createFastChangingList();
    /**
     * Keys are either Sds field names such as "protectionDomainId" or Property names. Each key
     * maps to the list of commands that turn a new value into a Runnable updating the panel.
     */
    private static final HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps = createNonSimplePropsList();
    private static final HashMap<String, Method> fieldToGetter = createFieldToGetterMapping();
    /**
     * Holds only Device.class and reaches the controller through setInterSets.
     */
    private static final Set<Class> intersets = createIntersetsList();
	/**
	 * Assigned only in configure and read only inside the Runnables, never while the static maps
	 * are built. This is why the maps can be created at class load before these fields have
	 * values.
	 */
	private static I18Ner i18n;
	private static IDataModel model;
	private static PropSheetController controller;
    /**
     * Initialized after the static maps above, but it is referenced only inside Runnable bodies,
     * so it is set by the time those bodies run.
     */
    protected static final Logger log = LoggerFactory.getLogger(SdsControllerConfigurator.class);

	/**
	 * The toString of each constant is the oldValues key under which commandForSdsState stores
	 * that status, for example "MDM_CONNECTION".
	 */
	private static enum StatusType {
		STATE, MEMBERSHIP, MDM_CONNECTION
	}
	
	/**
	 * Maps each cache skip counter to its row in the "cache-skip" table: large IO is row 0,
	 * unaligned 4KB IO is row 1 and all-busy is row 2.
	 */
	enum SkipTableRows {
		LARGE(0), UNALIGNED(1), BUSY(2);
		
		private final int number;
		
		private SkipTableRows(int number) {
			this.number = number;
		}
		
		/**
		 * Row index passed to getComponent when reading or marking a skip-table cell.
		 */
		public int i() {
			return number;
		}
	}

    /**
     * Adds the SDS-only counters to the set returned by the common configurator; because it is a
     * Set, a property already present there is not duplicated.
     */
    private static Set<Property> createFastChangingList()
    {
        Set<Property> propList = CommonControllerConfigurator.createNonSummaryFastChangingList();
        propList.add(Property.RMCACHE_SKIP_COUNT_LARGE_IO);
        propList.add(Property.RMCACHE_SKIP_COUNT_UNALIGNED_4KB_IO);
        propList.add(Property.RMCACHE_SKIP_COUNT_CACHE_ALL_BUSY);
        propList.add(Property.RMCACHE_4KB_ENTRY_COUNT);
        propList.add(Property.RMCACHE_8KB_ENTRY_COUNT);
        propList.add(Property.RMCACHE_16KB_ENTRY_COUNT);
        propList.add(Property.RMCACHE_32KB_ENTRY_COUNT);
        propList.add(Property.RMCACHE_64KB_ENTRY_COUNT);
        propList.add(Property.RMCACHE_128KB_ENTRY_COUNT);
        propList.add(Property.RMCACHE_ENTRY_EVICTION_COUNT);
        propList.add(Property.RMCACHE_ENTRY_EVICTION_SIZE_COUNT_IN_KB);
        propList.add(Property.RMCACHE_BIG_BLOCK_EVICTION_COUNT);
        propList.add(Property.RMCACHE_BIG_BLOCK_EVICTION_SIZE_COUNT_IN_KB);
        propList.add(Property.RMCACHE_NO_EVICTION_COUNT);
        propList.add(Property.REBUILD_PER_RECEIVE_JOB_NET_THROTTLING_IN_KBPS);
        propList.add(Property.REBUILD_WAIT_SEND_Q_LENGTH);
        propList.add(Property.REBALANCE_PER_RECEIVE_JOB_NET_THROTTLING_IN_KBPS);
        propList.add(Property.REBALANCE_WAIT_SEND_Q_LENGTH);
        propList.add(Property.RMCACHE_SIZE_IN_KB);
        propList.add(Property.FIXED_READ_ERROR_COUNT);
        propList.add(Property.DI_SCAN_COMPARE_ERROR_COUNT);
        propList.add(Property.DI_SCANNED_IN_MB);
        return propList;
    }
	
    /**
     * Registers commands on a CommandsListHashMap and returns its key-to-list form. SDS-specific
     * fields come first, then the shared builders of CommonControllerConfigurator and the local
     * cache and throttling builders.
     */
    private static HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> createNonSimplePropsList() {
    	CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList = 
        		new CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>>();
    	
        // The value is a protection domain id cast to Long. It is resolved through the model so
        // the field shows the domain's name rather than the id.
        propList.put("protectionDomainId", new GuiChangingCommand<Object, PropSheetPanel>() {
            protected Runnable actualCommand(
					final Object value,
					final HashMap<String, Object> oldValues,
            		final PropSheetPanel panel) {
                return new Runnable() {
                    public void run() {
                    	((JTextField) panel.components.get("protectionDomainId")).setText(
                    			model.getObject(ProtectionDomain.class, (Long) value).getName());
                }};
            }
        });
        
        // Rebuilds the "ips" table from scratch on every update: the table is cleared, then one
        // row is added per SdsIp, with the address in column 0 and the localized role in column 1.
        propList.put("sdsIps", new GuiChangingCommand<Object, PropSheetPanel>() {
            protected Runnable actualCommand(
					final Object value,
					final HashMap<String, Object> oldValues,
            		final PropSheetPanel panel) {
                return new Runnable() {
                    public void run() {
                    	ECSTable<String> table = (ECSTable<String>) panel.components.get("ips");
                    	table.clear();
	                	int rowNum = 0;
	                	for (SdsIp ip : (List<SdsIp>) value) {
	                		// When addRow returns null, no row is created for that IP and a
	                		// warning with the list size and the first address is logged. rowNum
	                		// still advances, so the later IPs keep their original indexes.
	                		if(table.addRow() != null) {
		                		table.setComponentAt(rowNum, 0, GuiConfigurator.configTextInTable(
		                				new JLabel(ip.getIp()), i18n));
		                		table.setComponentAt(rowNum, 1, GuiConfigurator.configTextInTable(
		                				new JLabel(i18n.x(ip.getRole().toString())), i18n));
	                		} else {
		         				log.warn("Trying to add more than 8 IPs to the IPs table. "
		         						+ "Adding {} IPs where the first one is {}",
		         						((List<SdsIp>) value).size(), ((List<SdsIp>) value).get(0).getIp());
	                		}
	                		rowNum++;
	                	}
                }};
            }
        });
        
        // Shows the localized text whose key is the prefix followed by the value's string form;
        // for example, a Boolean true selects the "-true" message.
        propList.put("isOnVmware", new GuiChangingCommand<Object, PropSheetPanel>() {
            protected Runnable actualCommand(
					final Object value,
					final HashMap<String, Object> oldValues,
            		final PropSheetPanel panel) {
                return new Runnable() {
                    public void run() {
                    	((JTextField) panel.components.get("isOnVmware")).setText(
                    			i18n.x("sheet-isOnVmware-" + value.toString()));
                }};
            }
        });
        
        // A null value means no fault set and shows the "sheet-empty-fs" text. Any other value is
        // a Long id resolved through the model to the fault set's name.
        propList.put("faultSetId", new GuiChangingCommand<Object, PropSheetPanel>() {
            protected Runnable actualCommand(
					final Object value,
					final HashMap<String, Object> oldValues,
            		final PropSheetPanel panel) {
                return new Runnable() {
                    public void run() {
                    	// The controller refreshes parent relations on every fault set change,
                    	// including a change to null, before the field text is set.
                    	controller.updateRelationsForParent();
                    	((JTextField) panel.components.get("faultSetId")).setText(
                    			(value != null) ? model.getObject(FaultSet.class, (Long) value).getName() :
                    				i18n.x("sheet-empty-fs"));
                }};
            }
        });
        
        // Writes the same localized text and colour into both "drl-mode-misc" and "drl-mode". The
        // "drl-mode" field and its label are shown only for DRL_NON_VOLATILE, so every other mode
        // hides them.
        propList.put("drlMode", new GuiChangingCommand<Object, PropSheetPanel>() {
            protected Runnable actualCommand(
            		final Object value,
            		final HashMap<String, Object> oldValues,
            		final PropSheetPanel panel) {
                return new Runnable() {
                    public void run() {
                    	((JTextField) panel.components.get("drl-mode-misc")).setText(
					    		i18n.x("sheet-drl-mode-" 
					    				+ value.toString()));
                    	panel.components.get("drl-mode-misc").setForeground(
                    			i18n.getColor("sheet-drl-mode-color-" + value.toString()));
                    	((JTextField) panel.components.get("drl-mode")).setText(
					    		i18n.x("sheet-drl-mode-" 
					    				+ value.toString()));
                    	panel.components.get("drl-mode").setForeground(
                    			i18n.getColor("sheet-drl-mode-color-" + value.toString()));
                    	panel.components.get("drl-mode").setVisible(
                    			value == DrlMode.DRL_NON_VOLATILE);
                    	panel.components.get("drl-mode-label").setVisible(
                    			value == DrlMode.DRL_NON_VOLATILE);
                }};
            }
        });

        // Stores the count in oldValues under its property name and shows it as plain text. A
        // missing field is ignored, both here and in setAged.
        propList.put(Property.FIXED_READ_ERROR_COUNT.toString(), new FastChangingCommand() {
            protected Runnable actualCommand(
            		final Object value,
            		final HashMap<String, Object> oldValues,
            		final PropSheetPanel panel) {
                return new Runnable() {
                    public void run() {
                    	oldValues.put(Property.FIXED_READ_ERROR_COUNT.toString(), value);
                    	JTextField textField = ((JTextField) panel.components.get(
                    			Property.FIXED_READ_ERROR_COUNT.toString())); 
                    	if (textField != null) {
                    		textField.setText(String.valueOf(value));
                    		// A fresh value resets the aged flag; setAged later recomputes it from
                    		// isPropertyAged(now, delta).
                    		textField.putClientProperty("AGED", false);
                    	}
                }};
        	}
            
            public void setAged(PropSheetPanel panel, long now, long delta) {
            	JTextField textField = ((JTextField) panel.components.get(
            			Property.FIXED_READ_ERROR_COUNT.toString())); 
            	if (textField != null) {
            		textField.putClientProperty("AGED", isPropertyAged(now, delta));
            	}
        	}
        });

        // Same store-then-show pattern as the read error count, but the value is a Long amount in
        // MB and is formatted with the "capacity" message.
        propList.put(Property.DI_SCANNED_IN_MB.toString(), new FastChangingCommand() {
            protected Runnable actualCommand(
            		final Object value,
            		final HashMap<String, Object> oldValues,
            		final PropSheetPanel panel) {
                return new Runnable() {
                    public void run() {
                    	oldValues.put(Property.DI_SCANNED_IN_MB.toString(), value);
                    	long longValue = (Long) value; 
                    	// Zero goes straight to ZERO_BINARY. Otherwise, shifting left by 10
                    	// multiplies by 1024 and turns MB into KB before scaling; for example, 3
                    	// MB becomes 3072.
                    	final ScaledValue calcValue = (longValue == 0) ? ScaledValue.ZERO_BINARY : 
                    		ScaledValue.scaleBinary(longValue << 10);
                    	JTextField textField = ((JTextField) panel.components.get(
                    			Property.DI_SCANNED_IN_MB.toString())); 
                    	if (textField != null) {
                    		textField.setText(i18n.x("capacity", calcValue.getValue(), 
                    				i18n.x(calcValue.getScaleBinary())));
                    		textField.putClientProperty("AGED", false);
                    	}
                }};
        	}
            
            public void setAged(PropSheetPanel panel, long now, long delta) {
            	JTextField textField = ((JTextField) panel.components.get(
            			Property.DI_SCANNED_IN_MB.toString())); 
            	if (textField != null) {
            		textField.putClientProperty("AGED", isPropertyAged(now, delta));
            	}
        	}
        });

        // Same pattern as FIXED_READ_ERROR_COUNT, applied to the data-integrity compare error
        // count.
        propList.put(Property.DI_SCAN_COMPARE_ERROR_COUNT.toString(), new FastChangingCommand() {
            protected Runnable actualCommand(
            		final Object value,
            		final HashMap<String, Object> oldValues,
            		final PropSheetPanel panel) {
                return new Runnable() {
                    public void run() {
                    	oldValues.put(Property.DI_SCAN_COMPARE_ERROR_COUNT.toString(), value);
                    	JTextField textField = ((JTextField) panel.components.get(
                    			Property.DI_SCAN_COMPARE_ERROR_COUNT.toString())); 
                    	if (textField != null) {
                    		textField.setText(String.valueOf(value));
                    		textField.putClientProperty("AGED", false);
                    	}
                }};
        	}
            
            public void setAged(PropSheetPanel panel, long now, long delta) {
            	JTextField textField = ((JTextField) panel.components.get(
            			Property.DI_SCAN_COMPARE_ERROR_COUNT.toString())); 
            	if (textField != null) {
            		textField.putClientProperty("AGED", isPropertyAged(now, delta));
            	}
        	}
        });
        
        
    	    // All three status keys write to the single "sds-state" field; each gets its own
    	    // command bound to its StatusType.
    	    propList.put("sdsState", commandForSdsState(StatusType.STATE));
	        propList.put("membershipState", commandForSdsState(StatusType.MEMBERSHIP));
	        propList.put("mdmConnectionState", commandForSdsState(StatusType.MDM_CONNECTION));
	        
	        // The local createCachePropsList and the CommonControllerConfigurator method of the
	        // same name are separate methods, and both add commands to propList.
	        createCachePropsList(propList);
	        CommonControllerConfigurator.createCapacityPropsList(propList);
	        CommonControllerConfigurator.createWorkloadPropsList(propList);
	        CommonControllerConfigurator.createCapacityBagelPropsList(propList, false);
	        CommonControllerConfigurator.createHealthBarPropsList(propList, true);
	        CommonControllerConfigurator.createSummaryWorkloadPropsList(propList);
	        CommonControllerConfigurator.createActivityPropsList(propList);
	        CommonControllerConfigurator.createRebuildRebalanceDualPropsList(propList);
	        

	        CommonControllerConfigurator.createCachePropsList(propList);
	        createThrottlingPropsList(propList);

	        CommonControllerConfigurator.createDataMovementJobsPropsList(propList);
	        
        // Converted to the HashMap of command lists that setNonSimpleProps takes in configure.
        return propList.getCommandsListMap();
    }
    
    /**
     * The returned command records its value under the StatusType name, then rebuilds the whole
     * "sds-state" text from all three statuses found in oldValues. An update of one status
     * therefore shows the combined state, not just its own.
     */
    private static GuiChangingCommand<Object, PropSheetPanel> commandForSdsState(final StatusType state) {

    	return new GuiChangingCommand<Object, PropSheetPanel>() {
    		protected Runnable actualCommand(
    				final Object value,
    				final HashMap<String, Object> oldValues,
    				final PropSheetPanel panel) {
    			return new Runnable() {
    				public void run() {
    					oldValues.put(state.toString(), value);
    					JTextField field = ((JTextField) panel.components.get("sds-state"));
    					String text;
    					StringBuilder sb = new StringBuilder();
    					
    					// Each abnormal condition adds one localized line ending in a newline. The
    					// checks run in a fixed order: MDM disconnection, then remove pending,
    					// then join pending.
    					if (oldValues.containsKey(StatusType.MDM_CONNECTION.toString()) && 
    							oldValues.get(StatusType.MDM_CONNECTION.toString()).equals(MdmConnectionState.MDM_DISCONNECTED)) {
    						sb.append(i18n.x("sds-mdm-connection"));
    						sb.append("\n");
    					}
    					
    					if (oldValues.containsKey(StatusType.STATE.toString()) && 
    							oldValues.get(StatusType.STATE.toString()).equals(RemoveState.REMOVE_PENDING)) {
    						sb.append(i18n.x("sds-remove-pending"));
    						sb.append("\n");
    					}

    					if (oldValues.containsKey(StatusType.MEMBERSHIP.toString()) && 
    							oldValues.get(StatusType.MEMBERSHIP.toString()).equals(MembershipState.JOIN_PENDING)) {
    						sb.append(i18n.x("sds-membership-join-pending"));
    						sb.append("\n");
    					}
    					
    					// For example, MDM_DISCONNECTED plus JOIN_PENDING build the connection
    					// line, a newline, the join line and a newline; the trailing newline is
    					// then removed. If no abnormal state is recorded, the text is
    					// "state-normal".
    					if (sb.length() > 0) {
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
     * Registers the cache state fields and three cache tables: skip counters, entry counts by
     * size, and eviction counts with their sizes.
     */
    private static void createCachePropsList(
			final CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList)
	{
	    propList.put("rmcacheEnabled", new GuiChangingCommand<Object, PropSheetPanel>() {
	        protected Runnable actualCommand(
	        		final Object value,
	        		final HashMap<String, Object> oldValues,
	        		final PropSheetPanel panel) {
	            return new Runnable() {
	                public void run() {
		                // A null value or a missing component throws NullPointerException. It is
		                // caught and logged, so the Runnable ends with the fields only partly
		                // updated instead of propagating the error.
		                try {
	                	   	((JTextField) panel.components.get("cache-enabled")).setText(
	                    			i18n.x("sheet-cache-enabled-" + value.toString()));
	                    	panel.components.get("cache-enabled").setForeground(
	                    			i18n.getColor("sheet-cache-enabled-color-" + value.toString()));
	                    	
	                    	// The read bandwidth fields, the hit-rate field and their labels are
	                    	// visible only when value is Boolean.TRUE; false or any other value
	                    	// hides them.
	                    	panel.components.get("cache-" + Property.PRIMARY_READ_FROM_DEV_BWC.toString()).
	                    		setVisible(Boolean.TRUE.equals(value));
	                    	panel.components.get("cache-" + Property.PRIMARY_READ_BWC.toString()).
	                    		setVisible(Boolean.TRUE.equals(value));
	                    	panel.components.get("cache-hit-rate").setVisible(Boolean.TRUE.equals(value));
	                    	panel.components.get("cache-" + Property.PRIMARY_READ_FROM_DEV_BWC.toString() + "-label").
	                    		setVisible(Boolean.TRUE.equals(value));
	                    	panel.components.get("cache-" + Property.PRIMARY_READ_BWC.toString() + "-label").
	                    		setVisible(Boolean.TRUE.equals(value));
	                    	panel.components.get("cache-hit-rate-label").setVisible(Boolean.TRUE.equals(value));
		                } catch (NullPointerException e) {
		                	log.error("rmcacheSizeInKb is probably null", e);
		                }
	            }};
	        }
	    });

	    propList.put("rmcacheFrozen", new GuiChangingCommand<Object, PropSheetPanel>() {
	        protected Runnable actualCommand(
	        		final Object value,
	        		final HashMap<String, Object> oldValues,
	        		final PropSheetPanel panel) {
	            return new Runnable() {
	                public void run() {
	                	   ((JTextField) panel.components.get("cache-freeze")).setText(
	                			   i18n.x("sheet-cache-freeze-" + value.toString()));
	                	   // Only a frozen cache (Boolean.TRUE) gets the highlight colour;
	                	   // anything else uses the normal text colour.
	                	   panel.components.get("cache-freeze").setForeground(
	                			   i18n.getColor(value.equals(Boolean.TRUE) ? 
	                					   "sheet-cache-freeze-color-true" : "sheet-text-color"));
	            }};
	        }
	    });

	    propList.put("rmcacheMemoryAllocationState", new GuiChangingCommand<Object, PropSheetPanel>() {
	        protected Runnable actualCommand(
	        		final Object value,
	        		final HashMap<String, Object> oldValues,
	        		final PropSheetPanel panel) {
	            return new Runnable() {
	                public void run() {
	                	// A null state leaves the field unchanged. ALLOCATION_FAILED is shown in
	                	// the error colour, and every other state in the normal text colour.
	                	if (value != null) {
		                	   ((JTextField) panel.components.get("cache-allocation")).setText(
		                			   i18n.x("sheet-cache-allocation-" + value.toString()));
		                	   panel.components.get("cache-allocation").setForeground(
		                			   i18n.getColor(value.equals(RmcacheMemoryAllocationState.ALLOCATION_FAILED) ? 
		                					   "sheet-cache-allocation-color-error" : "sheet-text-color"));
	                	}
	            }};
	        }
	    });

	    // Each skip counter property gets its own command, bound to its row in the "cache-skip"
	    // table.
	    propList.put(Property.RMCACHE_SKIP_COUNT_LARGE_IO.toString(), 
	    		commandForSkipTable(SkipTableRows.LARGE));
	    
	    propList.put(Property.RMCACHE_SKIP_COUNT_UNALIGNED_4KB_IO.toString(), 
	    		commandForSkipTable(SkipTableRows.UNALIGNED));
	    
	    propList.put(Property.RMCACHE_SKIP_COUNT_CACHE_ALL_BUSY.toString(), 
	    		commandForSkipTable(SkipTableRows.BUSY));
	    
	    // The argument is the row in "cache-entry", in ascending entry size from 4KB at row 0 to
	    // 128KB at row 5.
	    propList.put(Property.RMCACHE_4KB_ENTRY_COUNT.toString(), commandForEntryTable(0));
	    propList.put(Property.RMCACHE_8KB_ENTRY_COUNT.toString(), commandForEntryTable(1));
	    propList.put(Property.RMCACHE_16KB_ENTRY_COUNT.toString(), commandForEntryTable(2));
	    propList.put(Property.RMCACHE_32KB_ENTRY_COUNT.toString(), commandForEntryTable(3));
	    propList.put(Property.RMCACHE_64KB_ENTRY_COUNT.toString(), commandForEntryTable(4));
	    propList.put(Property.RMCACHE_128KB_ENTRY_COUNT.toString(), commandForEntryTable(5));
	    
	    // Eviction rows are entry evictions at row 0, big block evictions at row 1 and no
	    // evictions at row 2. Each count command and size command names the other as its peer, so
	    // either update can redraw the whole row. The no-eviction row has no size peer.
	    propList.put(Property.RMCACHE_ENTRY_EVICTION_COUNT.toString(), 
	    		commandForEvictionCount(0, Property.RMCACHE_ENTRY_EVICTION_COUNT.toString(),
	    				Property.RMCACHE_ENTRY_EVICTION_SIZE_COUNT_IN_KB.toString()));
	    propList.put(Property.RMCACHE_BIG_BLOCK_EVICTION_COUNT.toString(), 
	    		commandForEvictionCount(1, Property.RMCACHE_BIG_BLOCK_EVICTION_COUNT.toString(),
	    				Property.RMCACHE_BIG_BLOCK_EVICTION_SIZE_COUNT_IN_KB.toString()));
	    propList.put(Property.RMCACHE_NO_EVICTION_COUNT.toString(), 
	    		commandForEvictionCount(2, Property.RMCACHE_NO_EVICTION_COUNT.toString(), null));
	    
	    propList.put(Property.RMCACHE_ENTRY_EVICTION_SIZE_COUNT_IN_KB.toString(), 
	    		commandForEvictionSize(0, Property.RMCACHE_ENTRY_EVICTION_SIZE_COUNT_IN_KB.toString(),
	    				Property.RMCACHE_ENTRY_EVICTION_COUNT.toString()));
	    propList.put(Property.RMCACHE_BIG_BLOCK_EVICTION_SIZE_COUNT_IN_KB.toString(), 
	    		commandForEvictionSize(1, Property.RMCACHE_BIG_BLOCK_EVICTION_SIZE_COUNT_IN_KB.toString(),
	    				Property.RMCACHE_BIG_BLOCK_EVICTION_COUNT.toString()));
	}
	
	/**
	 * Stores the count, then redraws its row with this count in column 1 and the peer size, when
	 * known, in column 2.
	 */
	private static FastChangingCommand commandForEvictionCount(final int row, 
			final String valueType, final String peerType) {
		return new FastChangingCommand() {
			protected Runnable actualCommand(
					final Object value,
					final HashMap<String, Object> oldValues,
					final PropSheetPanel panel) {
				return new Runnable() {
				public void run() {
	    			oldValues.put(valueType, value);
                	updateValuesForEvictionTable(row, valueType, peerType, oldValues, panel);
			}};
		}
		
			// Marks both columns of the row with the same aged state, because count and size share
			// the row.
			public void setAged(PropSheetPanel panel, long now, long delta) {
				ECSTable<String> table = ((ECSTable<String>) panel.components.get("cache-eviction")); 
		    	if (table != null) {
		    		table.getComponent(row, 1).putClientProperty("AGED", isPropertyAged(now, delta));
		    		table.getComponent(row, 2).putClientProperty("AGED", isPropertyAged(now, delta));
		    	}
			}
		};
	}

	/**
	 * Stores the size under valueType, then passes peerType and valueType in swapped order, so the
	 * peer count still lands in column 1 and this size in column 2.
	 */
	private static FastChangingCommand commandForEvictionSize(final int row, 
			final String valueType, final String peerType) {
		return new FastChangingCommand() {
			protected Runnable actualCommand(
					final Object value,
					final HashMap<String, Object> oldValues,
					final PropSheetPanel panel) {
				return new Runnable() {
				public void run() {
	    			oldValues.put(valueType, value);
	    			updateValuesForEvictionTable(row, peerType, valueType, oldValues, panel);
			}};
		}
		
			public void setAged(PropSheetPanel panel, long now, long delta) {
				ECSTable<String> table = ((ECSTable<String>) panel.components.get("cache-eviction")); 
		    	if ((table != null) && (table.getComponent(row, 1) != null)) {
		    		table.getComponent(row, 1).putClientProperty("AGED", isPropertyAged(now, delta));
		    		table.getComponent(row, 2).putClientProperty("AGED", isPropertyAged(now, delta));
		    	}
			}
		};
	}
	
	/**
	 * Nothing is drawn until the count (col1Type) is in oldValues. A size that arrives first is
	 * only stored; when its count arrives, both columns are filled. A null col2Type, as for the
	 * no-eviction row, leaves column 2 untouched. The column 2 value is read as a Long amount in
	 * KB.
	 */
	@SuppressWarnings("unchecked")
	private static void updateValuesForEvictionTable(int row, String col1Type, String col2Type,
			HashMap<String, Object> oldValues, PropSheetPanel panel) {
		ECSTable<String> table = ((ECSTable<String>) panel.components.get("cache-eviction"));
		if (oldValues.containsKey(col1Type)) {
			JLabel label = ((JLabel) table.getComponent(row, 1));
			if (label != null) {
				label.setText(oldValues.get(col1Type).toString());
			}
			if (col2Type != null) {
				if (oldValues.containsKey(col2Type)) {
					ScaledValue scaledValue = new ScaledValue((Long) oldValues.get(col2Type), ScaledValue.ScaleBinary.KB);
					label = ((JLabel) table.getComponent(row, 2));
					if (label != null) {
						label.setText(i18n.x("capacity", scaledValue.getValue(), 
								i18n.x(scaledValue.getScaleBinary())));
					}
				}
			}
		}
	}
	
	
	/**
	 * Writes the counter as text into column 1 of the row given by the SkipTableRows constant and
	 * clears its aged flag. Unlike setAged, run does not check that the table exists.
	 */
	private static FastChangingCommand commandForSkipTable(final SkipTableRows row) {
		return new FastChangingCommand() {
			protected Runnable actualCommand(
					final Object value,
					final HashMap<String, Object> oldValues,
					final PropSheetPanel panel) {
				return new Runnable() {
				public void run() {
                	ECSTable<String> table = ((ECSTable<String>) panel.components.get("cache-skip")); 
                	JLabel label = (JLabel) table.getComponent(row.i(), 1);
                	label.setText(value.toString());
                	label.putClientProperty("AGED", false);
			}};
		}
		
			public void setAged(PropSheetPanel panel, long now, long delta) {
				ECSTable<String> table = ((ECSTable<String>) panel.components.get("cache-skip")); 
		    	if (table != null) {
		    		table.getComponent(row.i(), 1).putClientProperty("AGED", isPropertyAged(now, delta));
		    	}
			}
		};
	}

	/**
	 * Same as the skip table, but writes to column 1 of the "cache-entry" table at a plain int row
	 * from 0 to 5.
	 */
	private static FastChangingCommand commandForEntryTable(final int row) {
		return new FastChangingCommand() {
			protected Runnable actualCommand(
					final Object value,
					final HashMap<String, Object> oldValues,
					final PropSheetPanel panel) {
				return new Runnable() {
                public void run() {
                	ECSTable<String> table = ((ECSTable<String>) panel.components.get("cache-entry")); 
                	JLabel label = (JLabel) table.getComponent(row, 1);
                	label.setText(value.toString());
                	label.putClientProperty("AGED", false);
                }};
        	}
		
			public void setAged(PropSheetPanel panel, long now, long delta) {
				ECSTable<String> table = ((ECSTable<String>) panel.components.get("cache-entry")); 
		    	if (table != null) {
		    		table.getComponent(row, 1).putClientProperty("AGED", isPropertyAged(now, delta));
		    	}
			}
		};
	}

	/**
	 * Registers four throttling fields. Per-job network throttling for rebuild and for rebalance
	 * is a KB-per-second value, scaled and shown with the "bandwidth" message. The rebuild and
	 * rebalance send-queue lengths are shown with the "throttling-waiting-ios" message.
	 */
	private static void createThrottlingPropsList(
			final CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList)
	{
		propList.put(Property.REBUILD_PER_RECEIVE_JOB_NET_THROTTLING_IN_KBPS.toString(),
				new FastChangingCommand() {
				    protected Runnable actualCommand(
				    		final Object value,
				    		final HashMap<String, Object> oldValues,
				    		final PropSheetPanel panel) {
				        return new Runnable() {
				            public void run() {
				        		ScaledValue size = ScaledValue.scaleBinary((Long) value);
				        		((JTextField) panel.components.get("rebuild-job-throttling")).setText(
				        				i18n.x("bandwidth", size.getValue(), 
				        						i18n.x(size.getScaleBinary())));
				        		panel.components.get("rebuild-job-throttling").putClientProperty("AGED", false);
				            }
				        };
				    }
				    
				    public void setAged(PropSheetPanel panel, long now, long delta) {
			        	// Skips the update when the panel has no such component, unlike run, which
			        	// assumes the component exists.
			        	if (panel.components.containsKey("rebuild-job-throttling")) {
			        		panel.components.get("rebuild-job-throttling").putClientProperty("AGED", 
			        				isPropertyAged(now, delta));
				       	}
					}
		});

		propList.put(Property.REBALANCE_PER_RECEIVE_JOB_NET_THROTTLING_IN_KBPS.toString(), 
				new FastChangingCommand() {
				    protected Runnable actualCommand(
				    		final Object value,
				    		final HashMap<String, Object> oldValues,
				    		final PropSheetPanel panel) {
				        return new Runnable() {
				            public void run() {
				        		ScaledValue size = ScaledValue.scaleBinary((Long) value);
				            	((JTextField) panel.components.get("rebalance-job-throttling")).setText(
				        				i18n.x("bandwidth", size.getValue(), 
				        						i18n.x(size.getScaleBinary())));
				            	panel.components.get("rebalance-job-throttling").putClientProperty("AGED", false);
				            }
				        };
				    }
				    
				    public void setAged(PropSheetPanel panel, long now, long delta) {
			        	if (panel.components.containsKey("rebalance-job-throttling")) {
			        		panel.components.get("rebalance-job-throttling").putClientProperty("AGED", 
			        				isPropertyAged(now, delta));
				       	}
					}
		});
		
		propList.put(Property.REBUILD_WAIT_SEND_Q_LENGTH.toString(), 
				new FastChangingCommand() {
				    protected Runnable actualCommand(
				    		final Object value,
				    		final HashMap<String, Object> oldValues,
				    		final PropSheetPanel panel) {
				        return new Runnable() {
				            public void run() {
				        		((JTextField) panel.components.get("rebuild-wait-q")).setText(
				        				i18n.x("throttling-waiting-ios", value));
				        		panel.components.get("rebuild-wait-q").putClientProperty("AGED", false);
				            }
				        };
				    }
				    
				    public void setAged(PropSheetPanel panel, long now, long delta) {
			        	if (panel.components.containsKey("rebuild-wait-q")) {
			        		panel.components.get("rebuild-wait-q").putClientProperty("AGED", 
			        				isPropertyAged(now, delta));
				       	}
					}
		});
		
		propList.put(Property.REBALANCE_WAIT_SEND_Q_LENGTH.toString(), 
				new FastChangingCommand() {
				    protected Runnable actualCommand(
				    		final Object value,
				    		final HashMap<String, Object> oldValues,
				    		final PropSheetPanel panel) {
				        return new Runnable() {
				            public void run() {
				        		((JTextField) panel.components.get("rebalance-wait-q")).setText(
				        				i18n.x("throttling-waiting-ios", value));
				        		panel.components.get("rebalance-wait-q").putClientProperty("AGED", false);
				            }
				        };
				    }
				    public void setAged(PropSheetPanel panel, long now, long delta) {
			        	if (panel.components.containsKey("rebalance-wait-q")) {
			        		panel.components.get("rebalance-wait-q").putClientProperty("AGED", 
			        				isPropertyAged(now, delta));
				       	}
					}
		});
	}
    
	/**
	 * Holds Device.class as its only entry.
	 */
	private static Set<Class> createIntersetsList() {
		Set<Class> intersets = new HashSet<Class>();
		intersets.add(Device.class);
 		return intersets;
	}

	/**
	 * Map from Sds field names to getter methods, built by PropSheetController.getFieldValue.
	 */
	private static HashMap<String, Method> createFieldToGetterMapping() {
		return PropSheetController.getFieldValue(Sds.class);
	}
    
    /**
     * Must run before any command Runnable executes, because those Runnables read i18n, model and
     * controller. It also gives CommonControllerConfigurator the same I18Ner, so the shared
     * commands localize with it. The fields are static, so a second call replaces these references
     * for every panel.
     */
    public static void configure(PropSheetController controllerParam, I18Ner i18nParam, IDataModel modelParam) {
        i18n = i18nParam;
        model = modelParam;
        CommonControllerConfigurator.i18n = i18nParam;
        controller = controllerParam;
        controller.setFastChangingProps(fastChangingProps);
        controller.setFieldToGetter(fieldToGetter);
        controller.setNonSimpleProps(nonSimpleProps);
        controller.setInterSets(intersets);
    }

}
