package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.gen.ClusterMode;
import com.emc.ecs.api.model.gen.ClusterState;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.util.i18n.I18Ner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of a specific {@link PropSheetController}
 * which supports the "summary" tab in the main frame. 
 * 
 * It is a reflective properties sheet. The only thing that needs 
 * to be specified are customizations (and the "fast changing properties" list, which 
 * is a performance enhancer).
 */
public class SystemControllerConfigurator
{
	// Fast changing properties - These are updated much more often
	private static final Set<Property> fastChangingProps = createFastChangingList();

	// Non-simple values
	private static final HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps = createNonSimplePropsList();

	// Field to getter mapping (most fields are reflected in the getter's name)
	private static final HashMap<String, Method> fieldToGetter = createFieldToGetterMapping();

	// Interest sets
	private static final Set<Class> intersets = createIntersetsList();

	//
	private static I18Ner i18n;
	//
	private static IDataModel model;
	//
	protected final static Logger log = LoggerFactory.getLogger(SystemControllerConfigurator.class);

	/**
	 * Initiates list of properties which change often 
	 * (that is, will be referred to in the controller's "tick" method).
	 */
	private static Set<Property> createFastChangingList()
	{
		// Starts from the shared summary set and adds only what this sheet also ticks, so the
		// shared properties stay fast here too.
		Set<Property> propList = CommonControllerConfigurator.createSummaryFastChangingList();

		// put all fast (auto-ticked) properties here
		propList.add(Property.RMCACHE_SIZE_IN_KB);

		return propList;
	}

	/**
	 * Initiates list of non-simple properties that require
	 * special handling. That is, those that are not represented by
	 * simple text boxes as the "default" would provide.
	 */
	private static HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> createNonSimplePropsList()
	{
		CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList = new CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>>();

		// MDM IP addresses come as a list and are shown one per line.
		propList.put("primaryMdmActorIps" , commandForMdmIps("primaryMdmActorIps"));
		propList.put("secondaryMdmActorIps" , commandForMdmIps("secondaryMdmActorIps"));
		propList.put("tiebreakerMdmActorIps" , commandForMdmIps("tiebreakerMdmActorIps"));
		propList.put("mdmManagementIps" , commandForMdmIps("mdmManagementIps"));

		// MDM mode "j18n"
		propList.put("mdmMode", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValues, final PropSheetPanel panel)
			{
				return new Runnable()
				{
					@Override
					public void run()
					{
						// A null or any other mode compares false, so the secondary and tiebreaker
						// rows, with their labels, show only in CLUSTER_MODE.
						boolean b = (ClusterMode) value == ClusterMode.CLUSTER_MODE;
						panel.components.get("secondaryMdmActorIps").setVisible(b);
						panel.components.get("secondaryMdmActorIps-label").setVisible(b);
						panel.components.get("secondaryMdmActorPort").setVisible(b);
						panel.components.get("secondaryMdmActorPort-label").setVisible(b);
						panel.components.get("tiebreakerMdmActorIps").setVisible(b);
						panel.components.get("tiebreakerMdmActorIps-label").setVisible(b);
						panel.components.get("tiebreakerMdmActorPort").setVisible(b);
						panel.components.get("tiebreakerMdmActorPort-label").setVisible(b);
						((JTextField) panel.components.get("mdmMode")).setText(i18n.x("sheet-mdmMode-" + value));
					}
				};
			}
		});

		// MDM cluster state "j18n.color", and add system state if the cluster is not normal
		propList.put("mdmClusterState", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValues, final PropSheetPanel panel)
			{
				return new Runnable()
				{
					@Override
					public void run()
					{
						((JTextField) panel.components.get("mdmClusterState")).setText(i18n.x("sheet-mdmClusterState-" + value));
						// The separate system-state row is shown only when the cluster is not
						// CLUSTERED_NORMAL; it then repeats the state text and colour.
						boolean b = (ClusterState) value == ClusterState.CLUSTERED_NORMAL;
						panel.components.get("mdmClusterState").setForeground(i18n.getColor("sheet-mdmClusterState-color-" + value));
						panel.components.get("system-state").setVisible(!b);
						panel.components.get("system-state-label").setVisible(!b);
						if (!b)
						{
							((JTextField) panel.components.get("system-state")).setText(i18n.x("sheet-mdmClusterState-" + value));
							panel.components.get("system-state").setForeground(i18n.getColor("sheet-mdmClusterState-color-" + value));
						}
					}
				};
			}
		});

		// system version name is handled specially
		propList.put("systemVersionName", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValues, final PropSheetPanel panel)
			{
				// Shows only the text after the first ": ", so "Name: 1.2" displays "1.2"; a value
				// without that separator throws here.
				return new Runnable()
				{
					@Override
					public void run()
					{
						((JTextField) panel.components.get("systemVersionName")).setText(((String) value).split(": ", 2)[1]);
					}
				};
			}
		});

		propList.put("virtualIp", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValues, final PropSheetPanel panel)
			{
				return new Runnable()
				{
					@Override
					public void run()
					{
						((JTextField) panel.components.get("virtualIp")).setText(value.toString());
						// The value must be a String. An empty string hides every virtual-IP row
						// and label, while the text field is still set first.
						boolean b = ((String) value).length() > 0;
						panel.components.get("virtualIp").setVisible(b);
						panel.components.get("virtualIp-interface-name").setVisible(b);
						panel.components.get("primaryMdmVirtualInterfaceName").setVisible(b);
						panel.components.get("secondaryMdmVirtualInterfaceName").setVisible(b);
						panel.components.get("virtualIp-label").setVisible(b);
						panel.components.get("virtualIp-interface-name-label").setVisible(b);
						panel.components.get("primaryMdmVirtualInterfaceName-label").setVisible(b);
						panel.components.get("secondaryMdmVirtualInterfaceName-label").setVisible(b);
					}
				};
			}
		});

		// The shared summary commands go into the same map, next to the MDM-specific ones above.
		CommonControllerConfigurator.createSummaryCapacityPropsList(propList);
		CommonControllerConfigurator.createHealthPropsList(propList);
		CommonControllerConfigurator.createWorkloadPropsList(propList);
		CommonControllerConfigurator.createDataMovementPropsList(propList);
		CommonControllerConfigurator.createDashboardBagelPropsList(propList);
		CommonControllerConfigurator.createCapacityBagelPropsList(propList, true);
		CommonControllerConfigurator.createHealthBarPropsList(propList, false);
		CommonControllerConfigurator.createSummaryWorkloadPropsList(propList);
		CommonControllerConfigurator.createActivityPropsList(propList);
		CommonControllerConfigurator.createCachePropsList(propList);
		CommonControllerConfigurator.createDataMovementJobsPropsList(propList);

		return propList.getCommandsListMap();
	}

	/**
	 * Creates a command for IPs of MDM component. These are represented 
	 * as a list of non-editable components.
	 * 
	 * @param name name of MDM component (parameter in model).
	 */
	private static GuiChangingCommand<Object, PropSheetPanel> commandForMdmIps(final String name)
	{
		return new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValues, final PropSheetPanel panel)
			{
				return new Runnable()
				{
					@Override
					public void run()
					{
						// The component registered under this name must be a JPanel. It is emptied
						// first so that repeated updates replace the rows instead of stacking
						// them. An empty list leaves it blank.
						JPanel listPanel = (JPanel) panel.components.get(name);
						listPanel.removeAll();
						// One column with "wrap" on every field puts each IP on its own row, with
						// no extra insets.
						listPanel.setLayout(new MigLayout("insets 0", "[]", ""));
						for (String ip : (List<String>) value)
						{
							JTextField ipField = new JTextField();
							ipField.setForeground(i18n.getColor("sheet-text-color"));
							ipField.setOpaque(false);
							ipField.setEditable(false);
							ipField.setBorder(null);
							ipField.setText(ip);
							listPanel.add(ipField, "wrap");
						}
					}
				};
			}
		};
	}

	/**
	 * Initiates list of interest sets
	 */
	private static Set<Class> createIntersetsList()
	{
		// Changes to objects of these classes are also of interest to the summary sheet.
		Set<Class> intersets = new HashSet<Class>();
		intersets.add(ProtectionDomain.class);
		intersets.add(Sdc.class);
		return intersets;
	}

	/**
	 * Maps fields which are of the {@link Property} class to 
	 * their getters.
	 */
	private static HashMap<String, Method> createFieldToGetterMapping()
	{
		// Getters are found by reflection on the System model class, so only its properties get
		// default text fields.
		return PropSheetController.getFieldValue(com.emc.ecs.api.model.gen.System.class);
	}

	/**
	 * Return the expiration in days property of the system
	 * @return expiration in days
	 */
	public static long getLicenseExpireDays()
	{
		// Valid only after configure has stored the model; before that, model is null.
		com.emc.ecs.api.model.gen.System root = model.getRoot();
		return root.getLicenseInfo().getCapacityTimeLeftInDays();
	}

	/**
	 * Configures a specific instance of {@link PropSheetController}, to 
	 * support the "summary" tab in the main frame.
	 * 
	 * @param controller Controller which we configure.
	 * @param i18n Translation service.
	 */
	public static void configure(PropSheetController controller, I18Ner i18n)
	{
		// The commands read these static fields when they run, not when they are built, so
		// configure must be called before any command runs. A later call replaces them.
		SystemControllerConfigurator.i18n = i18n;
		// The common configurator's field is shared, so the last configurator to be configured
		// decides the translator it uses.
		CommonControllerConfigurator.i18n = i18n;
		// Sets fast changing properties (performance)
		controller.setFastChangingProps(fastChangingProps);
		// Sets non-simple properties + customizations
		controller.setFieldToGetter(fieldToGetter);
		controller.setNonSimpleProps(nonSimpleProps);
		controller.setInterSets(intersets);
		// Save the model for use in license checking.
		model = controller.getModel();
	}
}
